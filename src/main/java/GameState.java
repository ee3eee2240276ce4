/*
 * Holds the shared state of a two-player game: fixed-point tuning tables built with MathUtil,
 * loaded images and sprite streams, the two players with their roles, the best-score record and
 * scheduling and dialog objects. Static helpers cover approaching a target value, distances,
 * segment-against-circle and rectangle overlap tests, used with the same fixed-point arithmetic.
 * Sprite recolouring runs through buildPalettedStream, which finds template colours in a palette
 * chunk and overwrites them with fixed shades and 80% copies of the palettes rows. Its two static
 * scratch arrays are shared by every call. The player lookups assume players holds two filled
 * entries whose flags are set before they are called.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances are created empty; the fields are filled by other code before the lookups and the
 * drawing are used.
 */
public final class GameState {
    public static final int sideLength = MathUtil.toFixed(5);
    public static final int midOffset = (MathUtil.toFixed(13) + MathUtil.toFixed(6)) >> 1;
    public static final int halfSum = (MathUtil.toFixed(20) + MathUtil.toFixed(13)) >> 1;
    public static final int lineGap = MathUtil.toFixed(18);
    public static final int spacing = midOffset;
    public static final int depthLimit = MathUtil.toFixed(3);
    /**
     * Rows and columns both run 0 to 2, so every table here is indexed [row][column] with values
     * in range 0..2.
     */
    public static final int[][] speedTable = {{MathUtil.toFixed(6), MathUtil.toFixed(13), MathUtil.toFixed(20)}, {MathUtil.toFixedFraction(5, 54), MathUtil.toFixedFraction(12, 1), MathUtil.toFixedFraction(18, 48)}, {MathUtil.toFixedFraction(4, 24), MathUtil.toFixedFraction(9, 19), MathUtil.toFixedFraction(14, 14)}};
    public static final int[][] dashTable = {{MathUtil.toFixed(5), MathUtil.toFixed(5), MathUtil.toFixed(5)}, {MathUtil.toFixedFraction(7, 30), MathUtil.toFixedFraction(9, 97), MathUtil.toFixedFraction(12, 65)}, {MathUtil.toFixedFraction(9, 24), MathUtil.toFixedFraction(14, 19), MathUtil.toFixedFraction(19, 14)}};
    /**
     * The middle row is all zero and the last row is the first row negated, so row 1 gives no
     * drift and rows 0 and 2 drift by equal amounts in opposite directions.
     */
    public static final int[][] driftTable = {{MathUtil.toFixedFraction(2, 29), MathUtil.toFixedFraction(4, 97), MathUtil.toFixedFraction(7, 65)}, new int[3], {-MathUtil.toFixedFraction(2, 29), -MathUtil.toFixedFraction(4, 97), -MathUtil.toFixedFraction(7, 65)}};
    /**
     * The first and last rows are equal, so only the middle row differs.
     */
    public static final int[][] widthTable = {{MathUtil.toFixedFraction(10, 54), MathUtil.toFixedFraction(17, 1), MathUtil.toFixedFraction(23, 48)}, {MathUtil.toFixed(11), MathUtil.toFixed(18), MathUtil.toFixed(25)}, {MathUtil.toFixedFraction(10, 54), MathUtil.toFixedFraction(17, 1), MathUtil.toFixedFraction(23, 48)}};
    public static final int unitA = MathUtil.toFixed(1), unitB = MathUtil.toFixed(5), unitC = MathUtil.toFixed(6);
    /**
     * Each entry is a fixed-point amount multiplied by 3 and mostly negated; shiftC below is
     * symmetric about its middle zero.
     */
    public static final int[] shiftA = {-(MathUtil.toFixed(1) * 3), -(MathUtil.toFixedFraction(0, 92) * 3), -(MathUtil.toFixedFraction(0, 71) * 3)};
    public static final int[] shiftB = {0, -(MathUtil.toFixedFraction(0, 38) * 3), -(MathUtil.toFixedFraction(0, 71) * 3)};
    public static final int[] shiftC = {-(MathUtil.toFixedFraction(0, 38) * 3), 0, MathUtil.toFixedFraction(0, 38) * 3};
    public static final int[] shiftD = {-(MathUtil.toFixedFraction(0, 92) * 3), -(MathUtil.toFixed(1) * 3), -(MathUtil.toFixedFraction(0, 92) * 3)};

    public static final int startDelay = MathUtil.toFixed(20);
    public static final int maxScore = MathUtil.toFixed(1000);
    public static final int minOffset = -MathUtil.toFixed(60);
    public static final int minPenalty = -MathUtil.toFixed(40);
    public static final int startLevel = MathUtil.toFixed(20);
    public static final int maxLevel = MathUtil.toFixed(19);
    public static final int extraLives = MathUtil.toFixed(4);
    public static final int spawnChance = MathUtil.toFixed(21);
    public static final int initialSpeed = MathUtil.toFixedFraction(1, 25);
    public static final int spawnRange = MathUtil.toFixedFraction(8, 50);
    public static final int resetTime = MathUtil.toFixed(8);
    public static final int pauseTicks = MathUtil.toFixed(12);
    public static final int fadeTicks = MathUtil.toFixed(12);

    // template colours looked up in a sprite's palette before recolouring
    private static final byte[][] templateColors = {
        {0, 0, 0}, {-123, -125, -125}, {-1, -1, -1}, {-66, -64, 0}, {-4, -1, 1},
        {-31, -31, -128}, {-2, -1, -77}, {87, 63, 43}, {-125, 90, 57}, {-92, 105, 58},
        {-69, 113, 53}, {-78, 0, 0}, {-16, 0, 0}, {-1, 0, 0}, {-1, 111, 111}
    };

    /**
     * Each palette is four RGB rows; buildPalettedStream copies all four rows of one palette into
     * four template slots, scaled to 80%.
     */
    public static final int[][][] palettes = {
        {{165, 165, 165}, {240, 240, 240}, {255, 255, 255}, {255, 255, 255}},
        {{120, 120, 120}, {160, 160, 160}, {190, 190, 190}, {230, 230, 230}},
        {{190, 192, 0}, {236, 239, 1}, {252, 255, 1}, {225, 225, 128}},
        {{201, 144, 21}, {241, 183, 57}, {244, 188, 68}, {248, 204, 98}},
        {{178, 0, 0}, {240, 0, 0}, {255, 0, 0}, {255, 73, 73}},
        {{106, 0, 0}, {138, 0, 0}, {158, 0, 0}, {190, 2, 2}},
        {{0, 131, 150}, {0, 172, 198}, {0, 188, 222}, {0, 214, 246}},
        {{1, 15, 149}, {2, 21, 200}, {3, 25, 233}, {67, 85, 255}},
        {{26, 33, 100}, {30, 40, 138}, {30, 43, 168}, {30, 47, 206}},
        {{108, 3, 117}, {155, 4, 164}, {172, 4, 178}, {217, 6, 230}},
        {{198, 98, 0}, {255, 139, 25}, {255, 153, 53}, {255, 179, 105}},
        {{1, 101, 1}, {1, 129, 1}, {0, 144, 0}, {3, 175, 3}},
        {{14, 20, 60}, {20, 27, 80}, {26, 33, 100}, {30, 40, 138}},
        {{0, 0, 0}, {20, 20, 20}, {40, 40, 40}, {65, 65, 65}},
        {{44, 0, 58}, {90, 0, 110}, {96, 0, 130}, {127, 0, 182}},
        {{66, 0, 0}, {106, 0, 0}, {138, 0, 0}, {158, 0, 0}},
        {{82, 57, 52}, {111, 78, 71}, {129, 87, 77}, {169, 101, 87}}
    };

    public int tickCount;

    public int cursorX = 3;

    public int shotClock;

    public int gameClock;

    public boolean active = true;
    public Random random = new Random();
    public SoundPlayer soundPlayer = new SoundPlayer();
    public SoundPlayer soundManager;
    public ScoreMenu hallOfFame;
    public MenuScreen menuScreen;
    public EventScheduler scheduler = new EventScheduler();

    public SaveStore saveStore = new SaveStore();
    public Image[] frontImages = new Image[4];
    public Image[] backImages = new Image[4];
    public Image logoImage;
    public Image bannerImage;
    public Image iconImage;
    public Image cursorImage;
    public Image buttonImage;
    public Image panelImage;
    public Image frameImage;
    public Image courtImage;
    /**
     * The 28-slot arrays run in parallel: slot i of streams, rawBytes, spriteImages and maskImages
     * belong to the same sprite.
     */
    public DataInputStream[] streams = new DataInputStream[28];
    public byte[][] rawBytes = new byte[28][];
    public Image[] spriteImages = new Image[28];
    public Image[] maskImages = new Image[28];
    public Image[] ballImages = new Image[1];
    public Image[] netImages = new Image[1];

    public Image hudImage;
    public Image shadowImage;
    public Image glowImage;
    public Image highlightImage;
    public Image overlayImage;

    public FrameTable leftSprite;
    public FrameTable rightSprite;
    public FrameTable ballFrames;
    public FrameTable netFrames;
    public Animator ballAnimator;
    public Animator netAnimator;

    public OutlinedFont outlinedFont;

    public Player[] players = new Player[2];
    public Player player;
    public Player opponent;

    public int roundCounter;

    public ItemRecord[] teams;
    public int teamCount;
    public int homePrimary;
    public int homeSecondary;
    public int awayPrimary;
    public int awaySecondary;
    public int activePreset;
    public int loadProgress;
    public boolean bonusFlag;

    public SaveData saveData = new SaveData();
    public SaveState bestScore = new SaveState();
    public boolean scoreChanged;

    public Ball ball;
    public TurnState turn;
    public MoveSelector cpu;
    public Dialogs dialog = new Dialogs();
    public ScoreBanner banner = null;
    public HillLayer court = null;
    public Net net = null;

    public int lapCount;

    public int lapLimit;
    public int timeLeft;
    public int bonus;
    public int penalty;
    /**
     * Scratch results of findPaletteEntry for the 15 template colours, shared across all calls.
     */
    private static int[] bucketCounts = new int[15];
    /**
     * Scratch copy of the palette chunk; the stream returned by buildPalettedStream reads this
     * array, so the next call rewrites what an earlier stream reads.
     */
    private static byte[] packedBytes = new byte[128];
    /**
     * Loaded when each instance is constructed, not on first use.
     */
    public Image backdrop = ResourceManager.loadImage(0x80000002);

    /**
     * The bottom 18 pixels are left for the bar painted by drawBackdropBar.
     */
    public static final int viewHeight = GameMIDlet.screenHeight - 18;
    public GameState() {}

    /**
     * teamIndex of the chosen player must be a valid index into teams.
     */
    public final ItemRecord getTeamRecord(int p) {
        // The player's teamIndex selects the team record, so p must be 0 or 1.
        return teams[players[p].teamIndex];
    }

    /**
     * A bound of zero or below yields 0 instead of letting % divide by zero.
     */
    public final int randomBelow(int bound) {
        if (bound <= 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Steps current toward target by rate scaled by step through MathUtil.mul, with the sign
     * chosen from the direction, and clamps to target so it never overshoots. For example, from 8
     * toward 10 a move that would land on 12 returns 10. A zero rate leaves current unchanged.
     */
    public static final int approach(int current, int target, int rate, int step) {
        int move;
        int signed;
        if (current == target) {
            return target;
        }
        if (rate == 0) {
            return current;
        }
        signed = (current > target) ? -rate : rate;
        move = current + MathUtil.mul(signed, step);
        if ((current > target && move < target) || (current < target && move > target)) {
            move = target;
        }
        return move;
    }

    public static final int distance(int x0, int y0, int x1, int y1) {
        return MathUtil.sqrt(MathUtil.square(x0 - x1) + MathUtil.square(y0 - y1));
    }

    /**
     * Skips the square root, for comparisons against a squared radius or distance.
     */
    public static final int distanceSquared(int x0, int y0, int x1, int y1) {
        return MathUtil.square(x0 - x1) + MathUtil.square(y0 - y1);
    }

    /**
     * Tests the segment from (x0,y0) to (x1,y1) against the circle of the given centre and radius.
     * After a bounding-box rejection it moves both endpoints so the centre is the origin; an
     * endpoint within the radius is a hit, otherwise the infinite line is intersected with the
     * circle and a hit needs one intersection inside the segment's box.
     */
    public static final boolean segmentHitsCircle(int x0, int y0, int x1, int y1, int cx, int cy, int radius) {
        int left = (x0 < x1) ? x0 : x1;
        int top = (y0 < y1) ? y0 : y1;
        int widthBox = MathUtil.abs(x1 - x0);
        int heightBox = MathUtil.abs(y1 - y0);

        // quick bounding-box rejection before the exact test
        if (!rectsOverlap(left, top, widthBox, heightBox, cx - radius, cy - radius, radius << 1, radius << 1)) {
            return false;
        }
        // Endpoints relative to the circle centre, so the line-circle formulas can assume a circle
        // at the origin.
        int ax = x0 - cx;
        int ay = y0 - cy;
        int bx = x1 - cx;
        int by = y1 - cy;
        int radiusSq = MathUtil.square(radius);

        // an endpoint inside the circle is a hit; otherwise intersect the line with the circle
        if (MathUtil.square(ax) + MathUtil.square(ay) > radiusSq && MathUtil.square(bx) + MathUtil.square(by) > radiusSq) {
            int runX = bx - ax;
            int runY = by - ay;
            // denom is the squared segment length and crossTerm the cross product of the
            // endpoints; r squared times denom minus crossTerm squared is the discriminant of the
            // line-circle intersection.
            int denom = MathUtil.square(runX) + MathUtil.square(runY);
            int crossTerm = MathUtil.mul(ax, by) - MathUtil.mul(bx, ay);
            int discriminant = MathUtil.mul(radiusSq, denom) - MathUtil.square(crossTerm);

            // Coincident endpoints give a zero length and no line; this is checked before dividing
            // by denom.
            if (denom == 0) {
                return false;
            }
            // A negative discriminant means the infinite line passes outside the circle.
            if (discriminant < 0) {
                return false;
            }
            int crossRunY = MathUtil.mul(crossTerm, runY);
            int crossRunX = MathUtil.mul(crossTerm, runX);
            // The sign of the y run picks which root pairs with which x offset, keeping each hit
            // point on the circle.
            byte sign = (byte) (runY >= 0 ? 1 : -1);
            int root = MathUtil.sqrt(discriminant);
            int hitX1 = MathUtil.div(crossRunY + sign * MathUtil.mul(runX, root), denom);
            int hitY1 = MathUtil.div(-crossRunX + MathUtil.mul(MathUtil.abs(runY), root), denom);
            int hitX2 = MathUtil.div(crossRunY - sign * MathUtil.mul(runX, root), denom);
            int hitY2 = MathUtil.div(-crossRunX - MathUtil.mul(MathUtil.abs(runY), root), denom);
            // An intersection on the line only counts when it lies within the box spanned by the
            // two endpoints, which for points on the line means on the segment.
            int minX = (ax >= bx) ? bx : ax;
            int maxX = (ax >= bx) ? ax : bx;
            int minY = (ay >= by) ? by : ay;
            int maxY = (ay >= by) ? ay : by;
            if ((hitX1 >= minX && hitX1 <= maxX && hitY1 >= minY && hitY1 <= maxY)
                    || (hitX2 >= minX && hitX2 <= maxX && hitY2 >= minY && hitY2 <= maxY)) {
                return true;
            }
            return false;
        }
        // Reached when either endpoint lies inside or on the circle.
        return true;
    }

    /**
     * Edges that only touch do not overlap: a box at x 0 with width 10 and one at x 10 give 0 + 10
     * <= 10, so the result is false.
     */
    public static final boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax + aw <= bx || ay + ah <= by || bx + bw <= ax || by + bh <= ay) {
            return false;
        }
        return true;
    }

    public static final Image loadImage(int id) {
        // The id 0xffffffff yields null without touching ResourceManager.
        if (id != 0xffffffff) {
            return ResourceManager.loadImage(id);
        }
        return null;
    }

    // copies a palette chunk and recolours its template entries for the given palettes and variant
    public static final DataInputStream buildPalettedStream(byte[] source, int firstPalette, int secondPalette, int variant) {
        for (int i = 0; i < source.length; i++) {
            packedBytes[i] = source[i];
        }
        // Records, for each of the 15 template colours, its entry index in the chunk or -1 when
        // absent.
        for (int i = 0; i < 15; i++) {
            bucketCounts[i] = findPaletteEntry(packedBytes, templateColors[i][0], templateColors[i][1], templateColors[i][2]);
        }
        // Template slots 7 to 10 get one of four fixed colour sets chosen by variant; any variant
        // other than 0, 3 or 1 takes the last set.
        if (variant == 0) {
            setPaletteEntry(packedBytes, bucketCounts[7], (byte) -72, (byte) 125, (byte) 78);
            setPaletteEntry(packedBytes, bucketCounts[8], (byte) -49, (byte) -123, (byte) 73);
            setPaletteEntry(packedBytes, bucketCounts[9], (byte) -28, (byte) -107, (byte) 86);
            setPaletteEntry(packedBytes, bucketCounts[10], (byte) -11, (byte) -96, (byte) 103);
        } else if (variant == 3) {
            setPaletteEntry(packedBytes, bucketCounts[7], (byte) -120, (byte) 95, (byte) 62);
            setPaletteEntry(packedBytes, bucketCounts[8], (byte) -87, (byte) 110, (byte) 63);
            setPaletteEntry(packedBytes, bucketCounts[9], (byte) -65, (byte) 117, (byte) 57);
            setPaletteEntry(packedBytes, bucketCounts[10], (byte) -43, (byte) -112, (byte) 71);
        } else if (variant == 1) {
            setPaletteEntry(packedBytes, bucketCounts[7], (byte) 82, (byte) 58, (byte) 38);
            setPaletteEntry(packedBytes, bucketCounts[8], (byte) 126, (byte) 85, (byte) 52);
            setPaletteEntry(packedBytes, bucketCounts[9], (byte) -97, (byte) 100, (byte) 53);
            setPaletteEntry(packedBytes, bucketCounts[10], (byte) -74, (byte) 108, (byte) 48);
        } else {
            setPaletteEntry(packedBytes, bucketCounts[7], (byte) 44, (byte) 34, (byte) 26);
            setPaletteEntry(packedBytes, bucketCounts[8], (byte) 67, (byte) 43, (byte) 23);
            setPaletteEntry(packedBytes, bucketCounts[9], (byte) 111, (byte) 70, (byte) 37);
            setPaletteEntry(packedBytes, bucketCounts[10], (byte) -112, (byte) 85, (byte) 38);
        }

        // Slots 11 to 14 take firstPalette's four rows and slots 3 to 6 take secondPalette's, each
        // channel scaled by 80 / 100 before the byte cast; for example 255 becomes 204, stored as
        // the byte -52. Slots 0 to 2 are located but never rewritten.
        setPaletteEntry(packedBytes, bucketCounts[11], (byte) (palettes[firstPalette][0][0] * 80 / 100), (byte) (palettes[firstPalette][0][1] * 80 / 100), (byte) (palettes[firstPalette][0][2] * 80 / 100));
        setPaletteEntry(packedBytes, bucketCounts[12], (byte) (palettes[firstPalette][1][0] * 80 / 100), (byte) (palettes[firstPalette][1][1] * 80 / 100), (byte) (palettes[firstPalette][1][2] * 80 / 100));
        setPaletteEntry(packedBytes, bucketCounts[13], (byte) (palettes[firstPalette][2][0] * 80 / 100), (byte) (palettes[firstPalette][2][1] * 80 / 100), (byte) (palettes[firstPalette][2][2] * 80 / 100));
        setPaletteEntry(packedBytes, bucketCounts[14], (byte) (palettes[firstPalette][3][0] * 80 / 100), (byte) (palettes[firstPalette][3][1] * 80 / 100), (byte) (palettes[firstPalette][3][2] * 80 / 100));
        setPaletteEntry(packedBytes, bucketCounts[3], (byte) (palettes[secondPalette][0][0] * 80 / 100), (byte) (palettes[secondPalette][0][1] * 80 / 100), (byte) (palettes[secondPalette][0][2] * 80 / 100));
        setPaletteEntry(packedBytes, bucketCounts[4], (byte) (palettes[secondPalette][1][0] * 80 / 100), (byte) (palettes[secondPalette][1][1] * 80 / 100), (byte) (palettes[secondPalette][1][2] * 80 / 100));
        setPaletteEntry(packedBytes, bucketCounts[5], (byte) (palettes[secondPalette][2][0] * 80 / 100), (byte) (palettes[secondPalette][2][1] * 80 / 100), (byte) (palettes[secondPalette][2][2] * 80 / 100));
        setPaletteEntry(packedBytes, bucketCounts[6], (byte) (palettes[secondPalette][3][0] * 80 / 100), (byte) (palettes[secondPalette][3][1] * 80 / 100), (byte) (palettes[secondPalette][3][2] * 80 / 100));
        return new DataInputStream(new ByteArrayInputStream(packedBytes));
    }

    /**
     * Entry index i starts at byte 3i + 1 because byte 0 holds the entry count; an index of -1
     * means the colour was not found, and the entry is left alone.
     */
    private static final void setPaletteEntry(byte[] packed, int index, byte r, byte g, byte b) {
        if (index == -1) {
            return;
        }
        packed[index * 3 + 1] = r;
        packed[index * 3 + 2] = g;
        packed[index * 3 + 3] = b;
    }

    // byte 0 holds the entry count, followed by RGB triples
    private static final int findPaletteEntry(byte[] packed, byte r, byte g, byte b) {
        // Masking with 0xff reads the count as 0..255, so counts above 127 are not negative.
        int count = packed[0] & 0xff;
        for (int i = 0; i < count; i++) {
            if (packed[i * 3 + 1] == r && packed[i * 3 + 2] == g && packed[i * 3 + 3] == b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Raises each best-record field to the first player's value when that is higher; only score,
     * level, lives and coins set scoreChanged, while hits, misses, combo and bestCombo follow the
     * same four values without setting it.
     */
    public final void updateBest() {
        if (players[0].score > bestScore.score) {
            bestScore.score = players[0].score;
            scoreChanged = true;
        }
        if (players[0].level > bestScore.level) {
            bestScore.level = players[0].level;
            scoreChanged = true;
        }
        if (players[0].lives > bestScore.lives) {
            bestScore.lives = players[0].lives;
            scoreChanged = true;
        }
        if (players[0].coins > bestScore.coins) {
            bestScore.coins = players[0].coins;
            scoreChanged = true;
        }
        if (players[0].score > bestScore.hits) {
            bestScore.hits = players[0].score;
        }
        if (players[0].level > bestScore.misses) {
            bestScore.misses = players[0].level;
        }
        if (players[0].lives > bestScore.combo) {
            bestScore.combo = players[0].lives;
        }
        if (players[0].coins > bestScore.bestCombo) {
            bestScore.bestCombo = players[0].coins;
        }
    }

    /**
     * Keys 0 to 13 map to string ids 139 to 152 in order, keys 14 and 15 reuse ids 148 and 144,
     * and any other key gets id 153.
     */
    public static final String getLabel(int key) {
        switch (key) {
            case 0:
                return ResourceManager.getString(139);
            case 1:
                return ResourceManager.getString(140);
            case 2:
                return ResourceManager.getString(141);
            case 3:
                return ResourceManager.getString(142);
            case 4:
                return ResourceManager.getString(143);
            case 5:
                return ResourceManager.getString(144);
            case 6:
                return ResourceManager.getString(145);
            case 7:
                return ResourceManager.getString(146);
            case 8:
                return ResourceManager.getString(147);
            case 9:
                return ResourceManager.getString(148);
            case 10:
                return ResourceManager.getString(149);
            case 11:
                return ResourceManager.getString(150);
            case 12:
                return ResourceManager.getString(151);
            case 13:
                return ResourceManager.getString(152);
            case 14:
                return ResourceManager.getString(148);
            case 15:
                return ResourceManager.getString(144);
        }
        return ResourceManager.getString(153);
    }

    public static final boolean isEnabledFlag() {
        // True only when slot 9 holds 0.
        if (Settings.getSlot(9) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Writes slot 9 as 0, the value isEnabledFlag tests for; slot 7 is written twice and the last
     * write leaves 1.
     */
    public static final void resetFlags() {
        Settings.setSlot(7, 0);
        Settings.setSlot(8, 1);
        Settings.setSlot(5, 1);
        Settings.setSlot(9, 0);
        Settings.setSlot(7, 1);
        Settings.setSlot(10, 1);
    }

    /**
     * Only players[0].leading is read; when it is false players[1] is returned without checking
     * its own flag. getTrailPlayer returns the other player.
     */
    public final Player getLeadPlayer() {
        if (players[0].leading) {
            return players[0];
        }
        return players[1];
    }

    /**
     * Decided from players[0].isUser alone, so getUserPlayer and getCpuPlayer always return
     * different players.
     */
    public final Player getUserPlayer() {
        if (players[0].isUser) {
            return players[0];
        }
        return players[1];
    }

    public final Player getCpuPlayer() {
        if (players[0].isUser) {
            return players[1];
        }
        return players[0];
    }

    public final Player getTrailPlayer() {
        if (players[0].leading) {
            return players[1];
        }
        return players[0];
    }

    public final boolean anyPlayerFinished() {
        // Needs one player to be both finished and leading; a finished player who is not leading
        // does not count.
        if ((players[0].finished && players[0].leading) || (players[1].finished && players[1].leading)) {
            return true;
        }
        return false;
    }

    /**
     * Decided from players[0].finished alone, mirrored by getRunningPlayer.
     */
    public final Player getFinishedPlayer() {
        if (players[0].finished) {
            return players[0];
        }
        return players[1];
    }

    public final Player getRunningPlayer() {
        if (players[0].finished) {
            return players[1];
        }
        return players[0];
    }

    /**
     * Paints nine 2-pixel bands from the screen bottom upward, adding 0x111111 per band, so the
     * bottom band is 0x111111 and the top one, at y 16, is 0x999999. The clip is reset to the full
     * screen afterwards.
     */
    public static final void drawBackdropBar(Graphics g) {
        g.setClip(0, viewHeight, GameMIDlet.screenWidth, 18);
        int color = 0x111111;
        int step = 0x111111;
        for (int y = 0; y < 18; y += 2) {
            g.setColor(color);
            g.fillRect(0, (GameMIDlet.screenHeight - y) - 2, GameMIDlet.screenWidth, 2);
            color += step;
        }
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }
}
