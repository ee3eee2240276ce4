import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * CityHoops — Main MIDlet entry point.
 *
 * Runs the intro sequence, the menus, the season schedule and the
 * staged loading of match assets, and routes commands and keys.
 */
public class CityHoops extends GameMIDlet implements GameListener, EventListener {
    // Intro sequence fields
    private Image logoImage;             // logo animation strip (20 frames)
    private int frameIndex;              // current logo animation frame
    private int loadState;               // -1=start, 0=splash, 1=logo animation, 2=title + loading bar
    private int stateTimer;              // absolute time at which the current intro phase ends
    private boolean skipRequested;       // set when the current intro phase should end early
    private int frameAccum;              // time accumulator for the logo animation
    private boolean introDrawn;          // title phase has been drawn at least once
    private Image vsImage;               // title art sliding in from the right
    private int lastScreen;              // menu state seen on the previous paint
    private boolean sessionInitialized;  // true after initSession() has run
    private HintScreen hintScreen;       // builds the hint text

    static int[][] ARCHIVE_FIELDS = {{274, 220, 220, 220, 220}};
    /** String ids of the stat labels used by isLongNameText. */
    private static final int[][] STAT_LABEL_IDS = {{74, 74, 75, 76}};

    // Menu-state fields
    private int nextScreen;              // target screen ID for state transitions
    private int commandState;            // pending action handled in update()

    // Canvas command references (set in initSession)
    public Command backCommand;
    public Command okCommand;
    private Command[] singleCommands;
    private Command[] playerCommands;
    private Command[] teamCommands;
    private Command[] statsCommands;

    private int courtLeft;               // x of the left team badge
    private int courtRight;              // x of the right team badge
    public boolean soundOn;
    private boolean introRunning;        // while set, renderState draws nothing
    private FrontView renderer;
    private byte screenMode;             // -1=none, 0=match, 1=match loading, 2=intro, 3=menu
    private byte pendingScreen;          // deferred screen mode switch (-1 = none)
    private GameState state;
    private boolean repaintNeeded;
    private int[] commandTargets;        // maps dialog rows to menu action IDs

    // Time scaling of the match (debug keys)
    private int timeScaleMode;
    private boolean timeScaleEnabled;

    // Flashing color of the rating marks
    public int rgbBlue;
    public int rgbGreen;
    private int rgbStep;                 // direction of the color change (+1 or -1)

    private boolean paused;
    private int lastTickTime;

    public static Font bodyFont = null;
    private static Font titleFont = null;

    private int statColumnWidth;         // width of one stat column (label text + 4px padding)
    private int lineHeight;              // font height

    public boolean seasonMode;
    private int returnScreen;            // screen to return to from the roster menu
    private int rosterMenuMode;          // last entry of the roster menu

    // Menu key flags (set in handleKey, consumed in handleMenuKey)
    private boolean selectPressed;
    private boolean backPressed;
    private boolean actionPressed;
    private boolean leftPressed;
    private boolean rightPressed;

    private Image splashImage;           // intro splash screen art
    private Image progressImage;         // title art sliding in from the left
    private int loadStep;                // pacing counter for paced asset loading
    private boolean loadComplete;        // true when all assets are loaded
    private int progressX;
    private int vsX;
    private int progressY;
    private int vsY;
    private int vsTargetX;
    private int progressTargetX;
    private int idleTicks;               // time spent after match loading has finished
    int[] rosterBuffer;

    /**
     * Paint an outlined (dark shadow) text string for readability over gradients.
     * @param g      graphics context
     * @param text   the string to draw
     * @param x      X coordinate
     * @param y      Y coordinate
     * @param anchor Graphics anchor flags
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        // Four copies offset by 1 px in the outline color, then the text on top: five drawString
        // calls per text. The color is left at white.
        g.setColor(2117632); // dark outline
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(16777215); // white fill
        g.drawString(text, x, y, anchor);
    }

    /** Plain drawString, used for the soft key labels. */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /** One-time initialization during the splash screen. Creates
     *  command buttons, team data, fonts and layout constants. */
    private void initSession() {
        backCommand = new Command(ResourceManager.getString(136), Command.BACK, 1);
        new Command(ResourceManager.getString(5), Command.BACK, 1);
        okCommand = new Command(ResourceManager.getString(25), Command.BACK, 1);
        singleCommands[0] = new Command(ResourceManager.getString(5), Command.BACK, 1);
        playerCommands[0] = new Command(ResourceManager.getString(5), Command.BACK, 1);
        playerCommands[1] = new Command(ResourceManager.getString(4), Command.OK, 1);
        teamCommands[0] = new Command(ResourceManager.getString(5), Command.BACK, 1);
        teamCommands[1] = new Command(ResourceManager.getString(3), Command.OK, 1);
        statsCommands[0] = new Command(ResourceManager.getString(8), Command.BACK, 1);
        statsCommands[1] = new Command(ResourceManager.getString(7), Command.OK, 1);
        // teamCount is known only after loadPlayerData, so the progress count is set after it.
        state.saveStore.setCount(state.teamCount);
        rgbBlue = 255;
        rgbGreen = 255;
        rgbStep = -1;
        paused = false;
        lastTickTime = 0;
        bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Stat column width is the width of string 128 in the body font plus 4 px. Example: 30 px
        // of text gives 34 px columns.
        statColumnWidth = bodyFont.stringWidth(ResourceManager.getString(128)) + 4;
        lineHeight = bodyFont.getHeight();
        // While introRunning is set renderState draws nothing; unloadImages clears it when the intro
        // ends.
        introRunning = true;
        sessionInitialized = true;
        hintScreen = new HintScreen();
    }

    /** Releases the game state and the renderer. */
    protected final void releaseAssets() {
        releaseSubsystems();
    }

    /** Sets the default values of settings 7, 8 and 9. */
    protected final void initGame() {
        Settings.setRegister(7, 1);
        Settings.setRegister(8, 0);
        Settings.setRegister(9, 1);
    }

    /** Resume from pause: clears the pause flag. */
    protected final void onResumed() {
        if (!paused) {
            return;
        }
        paused = false;
    }

    /** Called when the app is paused (e.g., background, incoming call).
     *  Saves state and stops sounds. */
    protected final void onPaused() {
        // The paused flag makes this run once per pause; onResumed clears it.
        if (paused) {
            return;
        }
        paused = true;
        saveAll();
        repaintNeeded = true;
        switch (screenMode) {
            case 0:
                // In match mode, leaving the match is deferred to update() through commandState 2.
                commandState = 2;
                break;
            default:
                break;
        }
        state.soundManager.stopPlayback();
        state.soundPlayer.stopPlayback();
    }

    public final int findTeam(String n) {
        // The first exact, case-sensitive match wins; -1 when there is none.
        for (int i = 0; i < state.teamCount; i++) {
            if (state.teams[i].name.equals(n)) {
                return i;
            }
        }
        return -1;
    }

    // ==================== Persistence (Settings & Scores) ====================

    /** Load player-configurable settings from RMS. Handles corruption by
     *  deleting and re-creating the store. */
    private void loadSettings() {
        DataInputStream ds = null;
        try {
            if ((ds = Settings.openInput("game_settings")) != null) {
                SaveData td;
                (td = this.state.saveData).readState(ds);
                Settings.setSlot(18, td.presetMode);
                // shotMeterOn true is stored as setting 0 and false as 1, and shotClockOn the same
                // way; applySettings converts back with the same mapping.
                if (td.shotMeterOn) {
                    Settings.setSlot(20, 0);
                } else {
                    Settings.setSlot(20, 1);
                }
                if (td.shotClockOn) {
                    Settings.setSlot(19, 0);
                } else {
                    Settings.setSlot(19, 1);
                }
                Settings.setSlot(15, td.gameTo);
                Settings.setSlot(16, td.gameSpeed);
                Settings.setSlot(17, td.vibration);
                Settings.setSlot(12, td.level);
                Settings.setSlot(13, td.matchLength);
                Settings.setSlot(14, td.shotClockTime);
                // ds is nulled after closing so the catch block does not close it a second time.
                ds.close();
                ds = null;
                Settings.closeStreams();
            }
            return;
        } catch (Throwable t) {
            // On any read error the store is deleted and the current saveData is written back by
            // saveSettings.
            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (Throwable ignored) {
            }
            try {
                RecordStore.deleteRecordStore("game_settings");
                saveSettings();
                return;
            } catch (Throwable t2) {
                return;
            }
        }
    }

    /** Save current settings to RMS. */
    private void saveSettings() {
        try {
            DataOutputStream ds;
            if ((ds = Settings.openOutput("game_settings")) != null) {
                state.saveData.writeState(ds);
                ds.close();
            }
            Settings.closeStreams();
        } catch (Exception ignored) {
        }
    }

    /** Load scores from RMS. Handles corruption
     *  by deleting and re-creating the store. */
    private void loadScores() {
        DataInputStream ds = null;
        try {
            if ((ds = Settings.openInput("game_scores")) != null) {
                state.saveStore.read(ds);
                state.bestScore.readState(ds);
                ds.close();
                ds = null;
                Settings.closeStreams();
            }
            return;
        } catch (Throwable t) {
            // Same recovery for the scores store: delete, then write the current progress and
            // stats.
            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (Throwable ignored) {
            }
            try {
                RecordStore.deleteRecordStore("game_scores");
                saveScores();
                return;
            } catch (Throwable t2) {
                return;
            }
        }
    }

    /** Save scores to RMS. The career stats are only written
     *  when the progress data was written. */
    private void saveScores() {
        try {
            DataOutputStream ds;
            if ((ds = Settings.openOutput("game_scores")) != null) {
                System.out.println("Saving scores!");
                if (state.saveStore.write(ds)) {
                    state.bestScore.writeState(ds);
                }
                ds.close();
            }
            Settings.closeStreams();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /** Loads saved settings and scores from RMS and fills in default teams. */
    protected final void onStarted() {
        // Load team configuration; the teams are looked up by name below.
        loadPlayerData();
        loadSettings();
        loadScores();
        // findTeam returns -1 when no team has that name, so the slot can stay -1.
        if (state.saveData.homeTeam == -1) {
            state.saveData.homeTeam = findTeam(ResourceManager.getString(116));
        }
        if (state.saveData.awayTeam == -1) {
            state.saveData.awayTeam = findTeam(ResourceManager.getString(117));
        }
        if (state.saveData.careerTeam == -1) {
            state.saveData.careerTeam = findTeam(ResourceManager.getString(116));
        }
        if (state.saveData.seasonOver) {
            Settings.setSlot(8, 1);
        } else {
            Settings.setSlot(8, 0);
        }
    }

    /** Called when leaving the app. Saves both settings and scores. */
    protected final void saveAll() {
        saveSettings();
        saveScores();
        hintScreen.reset();
    }

    /** Starts the intro: loads its images and switches to the intro mode. */
    protected final void onIntroStart() {
        screenMode = 2;
        loadImages();
        repaintNeeded = true;
    }

    /** Release intro images when leaving the intro. */
    protected final void onIntroEnd() {
        unloadImages();
        screenMode = -1;
        pendingScreen = -1;
    }

    // ==================== Intro sequence ====================

    /** Advances the intro (splash, logo animation, title with loading bar).
     *  Returns false once the intro is finished.
     *  @param deltaMs elapsed milliseconds since last frame
     *  @param elapsed current time in milliseconds */
    protected final boolean updateIntro(int deltaMs, int elapsed) {
        // The phase blocks are separate ifs, not else-ifs, so after a phase change the next
        // phase's block runs in the same call.
        boolean consumeEvent = true;
        if (loadState == -1) {
            // The splash lasts 3000 ms. Because loadState becomes 0 in the same call, initSession
            // runs on the very first call.
            stateTimer = elapsed + 3000;
            loadState = 0;
            consumeEvent = true;
        }
        if (loadState == 0) {
            if (stateTimer >= elapsed && !skipRequested) {
                // initSession runs only while sessionInitialized is false; initFields clears the flag and
                // initSession sets it.
                if (!sessionInitialized) {
                    initSession();
                }
            } else {
                stateTimer = elapsed + 3000;
                loadState = 1;
                skipRequested = false;
                frameAccum = 0;
            }
            consumeEvent = true;
        }
        if (loadState == 1) {
            if (stateTimer >= elapsed && !skipRequested) {
                frameAccum += deltaMs;
                // A new logo frame after more than 100 ms; the 20 frames wrap around, matching the
                // 20-frame strip drawn in paintLoading.
                if (frameAccum > 100) {
                    frameIndex++;
                    frameAccum = 0;
                    if (frameIndex >= 20) {
                        frameIndex = 0;
                    }
                }
            } else {
                // The title phase lasts at least 5000 ms and also waits for loadComplete, so a
                // skip only takes effect once loading is done.
                stateTimer = elapsed + 5000;
                loadState = 2;
                skipRequested = false;
                introDrawn = false;
                // The target x centers each image; vsImage starts just off the right edge and
                // progressImage just off the left.
                vsTargetX = (screenWidth - vsImage.getWidth()) / 2;
                progressTargetX = (screenWidth - progressImage.getWidth()) / 2;
                progressY = (GameState.viewHeight - progressImage.getHeight()) / 2;
                // vsImage sits 1/32 of the progress image height lower. Example: a height of 160
                // gives 5 px.
                vsY = progressY + (progressImage.getHeight() >> 5);
                vsX = screenWidth;
                progressX = 0 - progressImage.getWidth();
                if (Settings.getSlot(3) == 0) {
                    super.soundManager.play(99, 1);
                }
            }
            consumeEvent = true;
        }
        if (loadState == 2) {
            // Ending the intro asks drawScreen() for menu mode 3 and returns false. loadState goes
            // back to -1, so a later intro starts again from the splash.
            if (loadComplete && (stateTimer < elapsed || skipRequested)) {
                loadState = -1;
                skipRequested = false;
                pendingScreen = 3;
                consumeEvent = false;
            } else {
                // Nothing moves until paintLoading has drawn the title once (introDrawn). Assets
                // load only after both images reach their targets, one loadNextAsset call per
                // frame.
                if (introDrawn && !loadComplete) {
                    // slide the title art in, then load assets step by step
                    if (vsX <= vsTargetX && progressX >= progressTargetX) {
                        loadNextAsset(deltaMs);
                    } else {
                        if (vsX > vsTargetX) {
                            // 4 px per call, so an image can pass its target by up to 3 px.
                            vsX -= 4;
                        }
                        if (progressX < progressTargetX) {
                            progressX += 4;
                        }
                    }
                }
                consumeEvent = true;
            }
        }
        return consumeEvent;
    }

    /** Entry point for the engine's paint callback. Delegates to
     *  paintLoading with the repaint flag.
     *  @param g the Graphics context */
    protected final void drawIntro(Graphics g) {
        paintLoading(g, repaintNeeded);
    }

    /** Copies the settings into the sound system and the saved options,
     *  and relabels the dialog rows when the preset setting changed. */
    protected final void applySettings() {
        if (Settings.getSlot(3) == 0) {
            soundOn = true;
        } else {
            soundOn = false;
        }
        super.soundManager.setEnabled(soundOn);
        state.soundPlayer.setEnabled(soundOn);
        state.saveData.gameTo = (byte) Settings.getSlot(15);
        state.saveData.gameSpeed = (byte) Settings.getSlot(16);
        state.saveData.vibration = (byte) Settings.getSlot(17);
        state.saveData.level = (byte) Settings.getSlot(12);
        state.saveData.matchLength = (byte) Settings.getSlot(13);
        state.saveData.shotClockTime = (byte) Settings.getSlot(14);
        // When the preset changes, settings 19 and 20 are forced to match it (0 for preset 0, 1
        // otherwise) and dialog rows 2 and 3 are relabelled. The new preset is then stored, so
        // this happens once per change.
        if (state.saveData.presetMode != Settings.getSlot(18)) {
            if (Settings.getSlot(18) == 0) {
                Settings.setSlot(20, 0);
                Dialogs.setItem(3, null, ResourceManager.getString(118) + " ["
                                + ResourceManager.getString(11) + "]",
                        0);
                Settings.setSlot(19, 0);
                Dialogs.setItem(2, null, ResourceManager.getString(121) + " ["
                                + ResourceManager.getString(11) + "]",
                        0);
            } else {
                Settings.setSlot(20, 1);
                Dialogs.setItem(3, null, ResourceManager.getString(118) + " ["
                                + ResourceManager.getString(12) + "]",
                        0);
                Settings.setSlot(19, 1);
                Dialogs.setItem(2, null, ResourceManager.getString(121) + " ["
                                + ResourceManager.getString(12) + "]",
                        0);
            }
            Dialogs.select(0);
            state.saveData.presetMode = Settings.getSlot(18);
        }
        // Setting value 0 means on, as in loadSettings.
        if (Settings.getSlot(20) == 0) {
            state.saveData.shotMeterOn = true;
        } else {
            state.saveData.shotMeterOn = false;
        }
        if (Settings.getSlot(19) == 0) {
            state.saveData.shotClockOn = true;
            return;
        }
        state.saveData.shotClockOn = false;
    }

    /** Check whether a team name is wider than 66px in the outlined font
     *  and is not the filler string.
     *  @param name the team name to measure
     *  @return true if the short name should be shown instead */
    private final boolean isLongName(String name) {
        // String 221 is never replaced by a short name, whatever its width.
        if (name.equals(ResourceManager.getString(221))) {
            return false;
        }
        if (state.outlinedFont.measureWidth(name) > 66) {
            return true;
        }
        return false;
    }

    /** Draw the matchup: team names under the badges, the VS image
     *  and the rating marks.
     *  @param g the Graphics context */
    private final void paintMatchup(Graphics g) {
        // State 5 shows only the user's badge; comp stays null and is read only in the two-badge
        // branch.
        boolean isSinglePlayer = Settings.getPage() == 5;
        ItemRecord player;
        ItemRecord comp;
        if (seasonMode) {
            player = state.teams[state.saveData.careerTeam];
            if (!isSinglePlayer) {
                comp = state.teams[getPlayerSlot(state.saveData.round)];
            } else {
                comp = null;
            }
        } else {
            player = state.teams[state.player.teamIndex];
            comp = state.teams[state.opponent.teamIndex];
        }
        // Names are centered on a 39 px badge: x = badge + 19 - width / 2 + 1. Example: a 40 px
        // name at courtLeft 14 starts at x 14.
        String pTxt = player.name;
        if (isLongName(pTxt)) {
            pTxt = player.shortName;
        }
        // left badge: player team name
        state.outlinedFont.drawText(g, pTxt,
                courtLeft + 19 - (state.outlinedFont.measureWidth(pTxt) >> 1) + 1, 155);
        if (!isSinglePlayer) {
            String cTxt = comp.name;
            if (isLongName(cTxt)) {
                cTxt = comp.shortName;
            }
            // right badge: opponent team name
            state.outlinedFont.drawText(g, cTxt,
                    courtRight + 19 - (state.outlinedFont.measureWidth(cTxt) >> 1) + 1, 155);
            // Anchor 3 (HCENTER | VCENTER) centers the highlight image between the badges at y
            // 165.
            g.drawImage(state.highlightImage, screenWidth >> 1, 165, 3);
        }
        paintRatings(g);
    }

    /** Advance the flashing color of the rating marks by 25 per call,
     *  reversing direction at 64 and 255. */
    public final void advanceFlash() {
        // Green and blue move together, so setColor(255, g, b) moves between white and (255, 64,
        // 64). Going down from 255: 230, 205, ..., 80, then 55 is clamped to 64 and the direction
        // flips. A full cycle takes 16 calls, one per paintRatings.
        rgbGreen += rgbStep * 25;
        rgbBlue += rgbStep * 25;
        if (rgbGreen <= 64) {
            rgbStep *= -1;
            rgbGreen = 64;
            rgbBlue = 64;
            return;
        }
        if (rgbGreen >= 255) {
            rgbStep *= -1;
            rgbGreen = 255;
            rgbBlue = 255;
        }
    }

    /** Draw the rating marks below each team badge.
     *  In single-player mode only the player's rating is shown.
     *  @param g the Graphics context */
    private final void paintRatings(Graphics g) {
        boolean isSinglePlayer = Settings.getPage() == 5;
        advanceFlash();
        g.setColor(255, rgbGreen, rgbBlue);
        int numPlayers;
        if (isSinglePlayer) {
            numPlayers = 1;
        } else {
            numPlayers = 2;
        }
        for (int i = 0; i < numPlayers; i++) {
            // The marks start 3 px inside each badge; the second set is courtRight - courtLeft
            // further right.
            int x = courtLeft + 3 + (courtRight - courtLeft) * i;
            int ratingLevel;
            if (isSinglePlayer) {
                ratingLevel = getRatingLevel(state.saveData.careerTeam);
            } else if (seasonMode) {
                if (i == 0) {
                    ratingLevel = getRatingLevel(state.saveData.careerTeam);
                } else {
                    ratingLevel = getRatingLevel(getPlayerSlot(state.saveData.round));
                }
            } else {
                ratingLevel = getRatingLevel(state.players[i].teamIndex);
            }
            // Levels below 2 are drawn as 2, so at least one full circle shows.
            if (ratingLevel < 2) {
                ratingLevel = 2;
            }
            // one full circle per two levels, a half circle for an odd level
            for (int j = 0; j < ratingLevel >> 1; j++) {
                g.fillArc(x, 174, 6, 6, 0, 360);
                x += 7;
            }
            if (ratingLevel % 2 != 0) {
                g.fillArc(x, 174, 6, 6, 90, 180);
            }
        }
    }

    // ==================== Season Operations ====================

    /** Submit the player's score and its three parts to the score screen. */
    private void submitMatchScore() {
        int[] scores;
        (scores = new int[4])[0] = state.players[0].score + state.players[0].extraPoints + state.players[0].bonusPoints;
        scores[1] = state.players[0].score;
        scores[2] = state.players[0].extraPoints;
        scores[3] = state.players[0].bonusPoints;
        super.hallOfFame.submitScore(0, scores, null);
    }

    /** Show the three-entry season menu and switch to season mode. */
    private final void showSeasonMenu() {
        Dialogs.openMenu(3, null, ResourceManager.getString(90), 0, 0, 0, -1, -1, null);
        Dialogs.setItem(0, null, ResourceManager.getString(92), 0);
        commandTargets[0] = 7;
        Dialogs.setItem(1, null, ResourceManager.getString(52), 0);
        commandTargets[1] = 9;
        Dialogs.setItem(2, null, ResourceManager.getString(91), 0);
        commandTargets[2] = 8;
        super.menuScreen.setCommands(0, 3, teamCommands);
        seasonMode = true;
    }

    /** Returns the id of the last roster menu entry (16 when setting 10 is 1). */
    private final int getRosterLastEntry() {
        // The roster menu's last entry is 16 while setting 10 is 1. Otherwise it is 14 or 15, set
        // by the entry that opened the menu; showRosterMenu labels these 28, 92 or 13, and
        // anything else 15.
        if (Settings.getSlot(10) == 1) {
            return 16;
        }
        return rosterMenuMode;
    }

    /** Show the five-entry roster menu; the last entry depends on where it was opened from. */
    private final void showRosterMenu() {
        int lastEntry = getRosterLastEntry();
        int labelId;
        switch (lastEntry) {
            case 14:
                labelId = 28;
                break;
            case 15:
                labelId = 92;
                break;
            case 16:
                labelId = 13;
                break;
            default:
                labelId = 15;
                break;
        }
        Dialogs.openMenu(5, null, ResourceManager.getString(31), 0, 0, 0, -1, -1, null);
        Dialogs.setItem(0, null, ResourceManager.getString(34), 0);
        commandTargets[0] = 10;
        Dialogs.setItem(1, null, ResourceManager.getString(35), 0);
        commandTargets[1] = 11;
        Dialogs.setItem(2, null, ResourceManager.getString(66), 0);
        commandTargets[2] = 12;
        Dialogs.setItem(3, null, ResourceManager.getString(67), 0);
        commandTargets[3] = 13;
        Dialogs.setItem(4, null, ResourceManager.getString(labelId), 0);
        commandTargets[4] = lastEntry;
        super.menuScreen.setCommands(0, 5, teamCommands);
    }

    /** Show the season team selection menu. */
    private final void showPlayerMenu() {
        Dialogs.setFooter(ResourceManager.getString(138), screenWidth, bodyFont);
        // Default to the home team if no season team is selected
        if (state.saveData.careerTeam == -1) {
            state.saveData.careerTeam = state.saveData.homeTeam;
        }
        Dialogs.openMenu(2, null, ResourceManager.getString(94), 0, 0, 0, -1, -1, null);
        Dialogs.setItem(0, null, ResourceManager.getFormattedString(30, new String[]{state.teams[state.saveData.careerTeam].name}), 0);
        commandTargets[0] = 5;
        Dialogs.setItem(1, null, ResourceManager.getString(93), 0);
        commandTargets[1] = 6;
        super.menuScreen.setCommands(0, 2, teamCommands);
        seasonMode = true;
    }

    /** Show the text screen for the current play-off round. */
    private final void showPlayoffRound() {
        // The player soft keys are installed and the first one is removed again, leaving only
        // playerCommands[1].
        super.menuScreen.setCommands(1, 0, playerCommands);
        super.gameCanvas.removeSoftCommand(playerCommands[0]);
        // The text id follows the play-off round: round 15 uses 111, round 16 uses 112, and so on.
        String[] args = new String[]{ResourceManager.getString(111 + (state.saveData.round - 15))};
        Dialogs.openText(null, ResourceManager.getString(108), 1, 0, 0, -1, -1, null);
        Dialogs.showText(ResourceManager.getFormattedString(109, args));
    }

    /** Returns the rank label for a season rank (-1 = none). */
    private final String getRankLabel(int i) {
        if (i == -1) {
            return ResourceManager.getString(122);
        }
        if (i >= 13) {
            return ResourceManager.getString(123);
        }
        if (i >= 6) {
            return ResourceManager.getString(124);
        }
        return ResourceManager.getString(125);
    }

    /** Show the screen with the season rank. */
    private final void showRank() {
        super.menuScreen.setCommands(1, 0, playerCommands);
        super.gameCanvas.removeSoftCommand(playerCommands[0]);
        Dialogs.openText(null, ResourceManager.getString(98), 1, 0, 0, -1, -1, null);
        Dialogs.showText(ResourceManager.getFormattedString(99, new String[]{String.valueOf(state.saveData.rank)}));
    }

    /** Show a fixed notice text. */
    private final void showNotice() {
        super.menuScreen.setCommands(1, 0, playerCommands);
        super.gameCanvas.removeSoftCommand(playerCommands[0]);
        Dialogs.openText(null, ResourceManager.getString(100), 1, 0, 0, -1, -1, null);
        Dialogs.showText(ResourceManager.getString(101));
    }

    /** Show the four play-off teams in random order. */
    private final void showPlayoffTeams() {
        super.menuScreen.setCommands(1, 0, playerCommands);
        super.gameCanvas.removeSoftCommand(playerCommands[0]);
        Dialogs.openText(null, ResourceManager.getString(102), 1, 0, 0, -1, -1, null);
        String[] names = new String[]{state.teams[state.saveData.schedule[18]].name,
                state.teams[state.saveData.schedule[17]].name, state.teams[state.saveData.schedule[19]].name,
                state.teams[state.saveData.schedule[20]].name};
        // While the season is running, the user's team takes the place of slot 20's team in the
        // list.
        if (!state.saveData.seasonOver) {
            names[3] = state.teams[state.saveData.careerTeam].name;
        }
        // Four swaps of two random positions; a swap may pick the same position twice.
        for (int i = 0; i < 4; i++) {
            // shuffle by random swaps
            int first = state.randomBelow(4);
            int second = state.randomBelow(4);
            String tn = names[first];
            names[first] = names[second];
            names[second] = tn;
        }
        Dialogs.showText(ResourceManager.getFormattedString(103, names));
    }

    /** Show the season winner: the user's team if it won the final, else the top seed. */
    private final void showSeasonWinner() {
        super.menuScreen.setCommands(1, 0, playerCommands);
        super.gameCanvas.removeSoftCommand(playerCommands[0]);
        Dialogs.openText(null, ResourceManager.getString(104), 1, 0, 0, -1, -1, null);
        String[] args;
        // The user's team is named winner only after round 18 with a strictly higher score;
        // otherwise slot 18, the strongest play-off team, is named.
        if (state.saveData.round > 18
                && (state.players[0].isUser && state.players[0].score > state.players[1].score
                || state.players[1].isUser && state.players[1].score > state.players[0].score)) {
            args = new String[]{state.teams[state.saveData.careerTeam].name};
        } else {
            args = new String[]{state.teams[state.saveData.schedule[18]].name};
        }
        Dialogs.showText(ResourceManager.getFormattedString(105, args));
    }

    /** Show a fixed help text. */
    private final void showHelp() {
        super.menuScreen.setCommands(1, 0, playerCommands);
        super.gameCanvas.removeSoftCommand(playerCommands[0]);
        Dialogs.openText(null, ResourceManager.getString(106), 1, 0, 0, -1, -1, null);
        Dialogs.showText(ResourceManager.getString(107));
    }

    /** Show the season record (wins and losses), plus the rank from round 10 on. */
    private final void showResultSummary() {
        super.menuScreen.setCommands(1, 0, playerCommands);
        super.gameCanvas.removeSoftCommand(playerCommands[0]);
        Dialogs.openText(null, ResourceManager.getString(95), 1, 0, 0, -1, -1, null);
        String[] args = new String[]{state.teams[state.saveData.careerTeam].name,
                String.valueOf(state.saveData.wins),
                String.valueOf(state.saveData.round - state.saveData.wins)};
        // The rank line appears from round 10 on, when seasonTick starts computing ranks.
        if (state.saveData.round >= 10) {
            String rank = getRankLabel(state.saveData.rank);
            // After the 15th match with 8 to 10 wins, the text uses the label for 13 instead of
            // the stored rank.
            if (state.saveData.round == 15 && state.saveData.wins > 7 && state.saveData.wins < 11) {
                rank = getRankLabel(13);
            }
            String[] rankArgs = new String[]{rank};
            Dialogs.showText(ResourceManager.getFormattedString(96, args) + ResourceManager.getFormattedString(97, rankArgs));
            return;
        }
        Dialogs.showText(ResourceManager.getFormattedString(96, args));
    }

    /** Show the match win/loss screen with the final score. */
    private void showMatchResult() {
        state.updateBest();
        submitMatchScore();
        super.menuScreen.setCommands(1, 0, statsCommands);
        Dialogs.openText(null, ResourceManager.getString(62), 1, 0, 0, -1, -1, null);
        String s;
        if (state.bonusFlag) {
            s = ResourceManager.getString(226);
        } else {
            s = "";
        }
        String result;
        int side;
        // A tie counts as a loss. side picks whose score comes first: players[0] after a win,
        // players[1] otherwise.
        if (state.player.score > state.opponent.score) {
            result = ResourceManager.getString(227);
            side = 0;
            hintScreen.showHint(state.player.teamIndex);
        } else {
            result = ResourceManager.getString(228);
            side = 1;
            hintScreen.hideHint(state.player.teamIndex);
        }
        Dialogs.showText(ResourceManager.getFormattedString(63, new String[]{result, String.valueOf(state.players[side].score),
                String.valueOf(state.players[1 - side].score), s}));
    }

    /** Show the career stats: the best record keeps games played in level, won in lives, lost
     *  in coins and the high score in score. */
    private void showStats() {
        super.menuScreen.setCommands(1, 0, statsCommands);
        Dialogs.openText(null, ResourceManager.getString(64), 0, 0, 0, -1, -1, null);
        Dialogs.showText(ResourceManager.getFormattedString(65, new String[]{String.valueOf(state.bestScore.level),
                String.valueOf(state.bestScore.lives), String.valueOf(state.bestScore.coins),
                String.valueOf(state.bestScore.score)}));
    }

    /** Show the how-to-play instructions screen. */
    private final void showHowToPlay() {
        super.menuScreen.setCommands(1, 0, statsCommands);
        Dialogs.openText(null, ResourceManager.getString(60), 0, 0, 0, -1, -1, null);
        Dialogs.showText(ResourceManager.getString(61));
    }

    /** Same layout as showHowToPlay with text 115. */
    private final void showTutorial() {
        super.menuScreen.setCommands(1, 0, statsCommands);
        Dialogs.openText(null, ResourceManager.getString(60), 0, 0, 0, -1, -1, null);
        Dialogs.showText(ResourceManager.getString(115));
    }

    /** Show the exhibition match setup menu. */
    private void showSetup() {
        Dialogs.openMenu(5, null, ResourceManager.getString(29), 0, 0, 0, -1, -1, null);
        Dialogs.setItem(0, null, ResourceManager.getString(28), 0);
        commandTargets[0] = 0;
        Dialogs.setItem(1, null, ResourceManager
                        .getFormattedString(30, new String[]{state.teams[state.saveData.homeTeam].name}),
                0);
        commandTargets[1] = 1;
        Dialogs.setItem(2, null, ResourceManager
                        .getFormattedString(32, new String[]{state.teams[state.saveData.awayTeam].name}),
                0);
        commandTargets[2] = 2;
        Dialogs.setItem(3, null, ResourceManager.getString(31), 0);
        commandTargets[3] = 3;
        Dialogs.setItem(4,
                null, ResourceManager.getFormattedString(71,
                        new String[]{
                                ResourceManager.getString(72 + state.saveData.courtType)}),
                0);
        commandTargets[4] = 4;
        super.menuScreen.setCommands(0, 5, teamCommands);
        // The cursor saved for state 9 (history index state - 1) is restored when it differs, then
        // row 0 is selected.
        if (Settings.lastResult != Settings.history[Settings.getPage() - 1]) {
            Settings.lastResult = Settings.history[Settings.getPage() - 1];
            Dialogs.select(0);
        }
        // The exhibition teams become the match teams again and season mode ends.
        state.player.teamIndex = state.saveData.homeTeam;
        state.opponent.teamIndex = state.saveData.awayTeam;
        seasonMode = false;
    }

    /** Paint the stat card of a team: title, 4 x 3 stat grid with
     *  column and row labels, then the position and role lines. */
    private final void paintPlayerCard(Graphics g) {
        ItemRecord rec;
        // In a season opened from the season menu (returnScreen 4) the card shows the career team
        // in state 11 and the current opponent in state 12. Otherwise it shows team record 0 or 1.
        if (Settings.getSlot(10) == 0 && returnScreen == 4) {
            if (Settings.getPage() == 11) {
                rec = state.teams[state.saveData.careerTeam];
            } else {
                rec = state.teams[getPlayerSlot(state.saveData.round)];
            }
        } else {
            int idx;
            if (Settings.getPage() == 11) {
                idx = 0;
            } else {
                idx = 1;
            }
            rec = state.getTeamRecord(idx);
        }
        String[] titleArgs = new String[]{rec.name};
        g.setColor(16777215);
        g.setFont(titleFont);
        // A shift binds weaker than a minus, so y is (30 - font height) / 2, which centers the
        // title in the 30 px header. Anchor 17 is TOP | HCENTER.
        drawOutlinedText(g, ResourceManager.getFormattedString(68, titleArgs), screenWidth >> 1,
                30 - bodyFont.getHeight() >> 1, 17);
        g.setFont(bodyFont);
        bodyFont.stringWidth("PASS");
        // column labels
        for (int labelId = 126; labelId <= 129; labelId++) {
            String label = ResourceManager.getString(labelId);
            drawOutlinedText(g, label,
                    (labelId + 1 - 126) * statColumnWidth + (statColumnWidth - bodyFont.stringWidth(label) >> 1),
                    30, 20);
        }
        int lineY = 30 + bodyFont.getHeight();
        g.drawLine(0, lineY, screenWidth, lineY);
        int labelY;
        int gridTop = labelY = lineY + (bodyFont.getHeight() >> 1);
        // row labels
        for (int labelId = 130; labelId <= 132; labelId++) {
            drawOutlinedText(g, ResourceManager.getString(labelId), 4, labelY, 20);
            // Rows are lineHeight + 1 apart; the value rows below use the same spacing, so labels
            // and values line up.
            labelY += lineHeight + 1 + 0;
        }
        int rowY = gridTop;
        // stat values
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                // stats is row-major with 4 values per row, the same 3x4 order loadPlayerData
                // reads.
                String value = String.valueOf(rec.stats[row * 4 + col]);
                drawOutlinedText(g, value, statColumnWidth * (col + 1) + (statColumnWidth - bodyFont.stringWidth(value) >> 1),
                        rowY, 20);
            }
            rowY += lineHeight + 1 + 0;
        }
        // The position line sits two row heights below the grid, and the role line one row below
        // that.
        int footerY = rowY + (lineHeight + 1 << 1);
        drawOutlinedText(g, ResourceManager.getString(83) + " " + getPositionName(rec.position), 4, footerY, 20);
        int roleY = footerY + (lineHeight + 1);
        drawOutlinedText(g, ResourceManager.getString(69) + " " + getRoleName(rec.role), 4, roleY, 20);
    }

    /** Show the text screen 220 below the stat card. */
    private final void showStatCard(boolean initial) {
        super.menuScreen.setCommands(1, 0, singleCommands);
        Dialogs.openText(null, "", 0, 0, 0, -1, -1, null);
        Dialogs.showText(ResourceManager.getString(220));
    }

    /** Map the position code to a label string. */
    private final String getPositionName(int i) {
        // Codes outside 0-2 return null, which the concatenation in paintPlayerCard prints as
        // "null"; getRoleName behaves the same.
        switch (i) {
            case 0:
                return ResourceManager.getString(84);
            case 1:
                return ResourceManager.getString(85);
            case 2:
                return ResourceManager.getString(86);
            default:
                return null;
        }
    }

    /** Map the role code to a label string. */
    private final String getRoleName(int i) {
        switch (i) {
            case 0:
                return ResourceManager.getString(87);
            case 1:
                return ResourceManager.getString(85);
            case 2:
                return ResourceManager.getString(88);
            default:
                return null;
        }
    }

    /** Reset the settings 5 and 7 to 10 to their defaults. */
    private void resetRoster() {
        state.updateBest();
        Settings.setRegister(7, 1);
        Settings.setRegister(8, 0);
        Settings.setRegister(5, 0);
        Settings.setRegister(9, 1);
        Settings.setSlot(7, 0);
        Settings.setRegister(10, 0);
    }

    /** Reset both players and assign their team records to all slots. */
    private void resetPlayerTeams() {
        // All three slots of a side take that side's team record.
        for (int p = 0; p < 2; p++) {
            state.players[p].reset();
            for (int i = 0; i < 3; i++) {
                state.players[p].pieces[i].assign(state.getTeamRecord(p));
            }
        }
        state.bonusFlag = false;
    }

    // ==================== Dialog/Menu UI ====================

    /** Opens the screen for the current menu state, or starts the match. */
    public final void onEnter() {
        // While setting 9 is 1, the dialog still on screen is reopened with its saved geometry and
        // focus before the new state's screen opens.
        if (Settings.getSlot(9) == 1 && Dialogs.visible) {
            Dialogs.reopen(Dialogs.titleText, Dialogs.bodyText, Dialogs.cursorRow, Dialogs.cursorCol,
                    Dialogs.widthHint, Dialogs.heightHint, Dialogs.shadow);
            Dialogs.select(Dialogs.focusValue);
        }
        switch (Settings.getPage()) {
            case 4:
                enterMenuState();
                showSeasonMenu();
                return;
            case 5:
                // history is indexed by state - 1, so this clears the saved cursor of state 4.
                Settings.history[3] = 0;
                enterMenuState();
                showPlayerMenu();
                return;
            case 6:
                enterMenuState();
                showTutorial();
                return;
            case 7:
                enterMenuState();
                showHowToPlay();
                return;
            case 8:
                enterMenuState();
                showHelpMenu();
                return;
            case 9:
                enterMenuState();
                showSetup();
                return;
            case 10:
                enterMenuState();
                showRosterMenu();
                return;
            case 11:
                enterMenuState();
                showStatCard(true);
                return;
            case 12:
                enterMenuState();
                showStatCard(false);
                return;
            case 21:
                enterMenuState();
                showMatchResult();
                return;
            case 22:
                enterMenuState();
                showResultSummary();
                return;
            case 23:
                enterMenuState();
                showPlayoffRound();
                return;
            case 24:
                enterMenuState();
                showRank();
                return;
            case 25:
                enterMenuState();
                showNotice();
                return;
            case 26:
                enterMenuState();
                showPlayoffTeams();
                return;
            case 27:
                enterMenuState();
                showSeasonWinner();
                return;
            case 28:
                enterMenuState();
                showHelp();
                return;
            case 29:
                enterMenuState();
                showStats();
                return;
            case 31:
                commandState = 6;
                return;
            default:
                // Every other state starts or resumes a match; this line clears the saved cursor
                // of state 3.
                Settings.history[2] = 0;
                // activePreset never stays above the saved preset.
                if (state.saveData.presetMode < state.activePreset) {
                    state.activePreset = state.saveData.presetMode;
                }
                // A new match: teams and the starting side are set, then match assets are reloaded
                // from scratch.
                if (GameState.isEnabledFlag()) {
                    state.activePreset = state.saveData.presetMode;
                    if (seasonMode) {
                        advanceSeason();
                    } else if (state.saveData.courtType == 0) {
                        state.player.startsWithBall = true;
                        state.opponent.startsWithBall = false;
                    } else {
                        state.player.startsWithBall = false;
                        state.opponent.startsWithBall = true;
                    }
                    resetPlayerTeams();
                    state.loadProgress = 0;
                    screenMode = 1;
                    pendingScreen = -1;
                    repaintNeeded = true;
                    resetPlayers();
                    return;
                }
                // Match assets from an earlier load are still complete (loadProgress past 100), so
                // the match resumes without reloading.
                if (state.loadProgress > 100) {
                    screenMode = 0;
                    pendingScreen = -1;
                    repaintNeeded = true;
                    renderer.start();
                    return;
                }
                // Otherwise the match assets are reloaded.
                screenMode = 1;
                pendingScreen = -1;
                repaintNeeded = true;
                resetPlayers();
                return;
        }
    }

    /** Runs the action stored in commandState, then clears it. */
    public final void update() {
        // Each pending action runs once; commandState is cleared at the end whatever its value.
        switch (commandState) {
            case 1:
                super.gameCanvas.removeSoftCommand(backCommand);
                super.gameCanvas.removeSoftCommand(okCommand);
                super.menuScreen.refresh(1);
                break;
            // Leaves the current screen mode the same way drawScreen() does for a pending switch, then
            // sets the mode to -1.
            case 2:
                switch (screenMode) {
                    case 0:
                        renderer.stop();
                        break;
                    case 1:
                        clearMatchImages();
                        break;
                    case 3:
                        leaveMenuState();
                        break;
                    default:
                        break;
                }
                screenMode = -1;
                super.gameCanvas.removeSoftCommand(backCommand);
                super.gameCanvas.removeSoftCommand(okCommand);
                super.menuScreen.refresh(2);
                break;
            case 3:
                renderer.stop();
                resetRoster();
                repaintNeeded = true;
                Settings.setPage(0);
                super.menuScreen.setScreen(nextScreen);
                break;
            case 4:
                leaveMenuState();
                repaintNeeded = true;
                Settings.setPage(0);
                super.menuScreen.setScreen(nextScreen);
                break;
            // Set by openScoreScreen after the score screen is shown.
            case 5:
                leaveMenuState();
                repaintNeeded = true;
                Settings.setPage(0);
                if (seasonMode) {
                    super.menuScreen.setScreen(34);
                    break;
                }
                super.menuScreen.setScreen(33);
                break;
            case 6:
                // State 31 only schedules this through update(), so the state change happens here
                // and not while onEnter() is dispatching on the state.
                Settings.setPage(4);
                break;
            default:
                break;
        }
        commandState = 0;
    }

    /**
     * Callback for soft-key commands. In menu mode BACK goes back and OK
     * activates the selected entry; elsewhere every command leaves the screen.
     */
    public final void onCommand(Command c) {
        if (screenMode == 3) {
            if (c.getCommandType() == Command.BACK) {
                goBack();
                return;
            }
            if (c.getCommandType() == Command.OK) {
                if (isTextScreen()) {
                    dispatchSoftKey(-1);
                    return;
                }
                // Settings.lastResult indexes commandTargets, which has 5 entries. Every menu opened
                // here must therefore have at most 5 rows and fill commandTargets for each row.
                dispatchSoftKey(commandTargets[Settings.lastResult]);
                return;
            }
        } else {
            // Outside the menu every command, back or not, sets commandState 2, which leaves the
            // current mode on the next update().
            if (c == backCommand) {
                commandState = 2;
                return;
            }
            commandState = 2;
        }
    }

    public final int[][] getLevelData() {
        return ARCHIVE_FIELDS;
    }

    /**
     * Returns a stat line ("\n" + label + ": " + value); empty for stat 0.
     */
    public final String getText(int unused, int statIndex, int value) {
        // statIndex must be 0 to 3. STAT_LABEL_IDS[0] has four entries, and entry 0 is never read.
        if (statIndex == 0) {
            return "";
        }
        // "\\n" in Java source is the two characters backslash and n, not a line break. Stat 3
        // appends one more.
        String line = "\\n" + ResourceManager.getString(STAT_LABEL_IDS[0][statIndex]) + ": "
                + value;
        if (statIndex == 3) {
            line = line + "\\n";
        }
        return line;
    }

    /**
     * Draws the menu background images, the backdrop bar and the menu overlay.
     */
    protected final void drawOverlay(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Anchors 40, 36, 24 and 20 are BOTTOM|RIGHT, BOTTOM|LEFT, TOP|RIGHT and TOP|LEFT, so the
        // four images meet as quarters at the screen center.
        g.drawImage(state.frontImages[0], screenWidth >> 1, screenHeight >> 1, 40);
        g.drawImage(state.frontImages[1], screenWidth >> 1, screenHeight >> 1, 36);
        g.drawImage(state.frontImages[2], screenWidth >> 1, screenHeight >> 1, 24);
        g.drawImage(state.frontImages[3], screenWidth >> 1, screenHeight >> 1, 20);
        GameState.drawBackdropBar(g);
        renderState(g);
    }

    /**
     * Reads the team records from a resource stream: team count, then
     * per team a skipped name, short name, colors, conference, palette,
     * position, role and 12 stat bytes. Names come from the string table.
     */
    private final void loadPlayerData() {
        int resId = -2147483542;
        DataInputStream ds = null;
        try {
            ds = ResourceManager.openStream(resId);
            // The count is an unsigned byte, 0 to 255.
            state.teamCount = ds.readUnsignedByte();
            state.teams = new ItemRecord[state.teamCount];
            // All records are created before reading, so a read error midway leaves no null
            // entries; the remaining teams keep their freshly created records.
            for (int i = 0; i < state.teamCount; i++) {
                state.teams[i] = new ItemRecord();
            }
            for (int i = 0; i < state.teamCount; i++) {
                // The name in the stream is skipped; names come from string 230 + team index.
                ds.readUTF();
                state.teams[i].name = ResourceManager.getString(230 + i);
                state.teams[i].shortName = ds.readUTF();
                state.teams[i].colorA = ds.readByte();
                state.teams[i].colorB = ds.readByte();
                state.teams[i].conference = ds.readByte();
                state.teams[i].paletteId = ds.readByte();
                state.teams[i].position = ds.readByte();
                state.teams[i].role = ds.readByte();
                // 12 stat bytes as a 3x4 grid
                for (int fIdx = 0; fIdx < 3; fIdx++) {
                    for (int tIdx = 0; tIdx < 4; tIdx++) {
                        state.teams[i].stats[fIdx * 4 + tIdx] = ds.readByte();
                    }
                }
            }
            ds.close();
            return;
        } catch (Throwable t) {
            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (Throwable ignored) {
            }
            return;
        }
    }

    /** Per-frame tick. In match mode the frame time is clamped to 5..200 ms
     *  and optionally scaled before it is passed on. */
    public final void handleAction(int delta, int time) {
        // In match mode the incoming delta is ignored and recomputed from time. Example: ticks at
        // 1000 and 1300 give 300, clamped to 200; ticks at 1000 and 1002 give 2, raised to 5.
        // lastTickTime is 0 until the first match tick, so that tick is clamped to 200 unless time
        // is below 200.
        if (screenMode == 0) {
            if ((delta = time - lastTickTime) < 5) {
                delta = 5;
            } else if (delta > 200) {
                delta = 200;
            }
            lastTickTime = time;
        }
        switch (screenMode) {
            case 0:
                if (timeScaleEnabled) {
                    // Mode 1 doubles delta, 2 gives 2/3, 3 a half, 4 3/8, 5 a quarter and 7 three
                    // quarters; other modes leave it unchanged. Example for 40 ms: 80, 26, 20, 15,
                    // 10, 30.
                    switch (timeScaleMode) {
                        case 1:
                            delta <<= 1;
                            break;
                        case 2:
                            delta = (delta << 1) / 3;
                            break;
                        case 3:
                            delta >>= 1;
                            break;
                        case 4:
                            delta = delta * 3 / 8;
                            break;
                        case 5:
                            delta >>= 2;
                            break;
                        case 7:
                            delta = (delta >> 1) + (delta >> 2);
                            break;
                        default:
                            break;
                    }
                }
                state.scheduler.tick(delta);
                renderer.tick(delta, time);
                return;
            case 1:
                advanceMatch(delta);
                return;
            case 3:
                // Menu key flags are acted on here, on the tick, not in the key callbacks.
                handleMenuKey(delta, time);
                break;
            default:
                break;
        }
    }

    /** Paint dispatcher: match (0), match loading (1) or menu (3);
     *  then performs a pending screen mode switch. */
    public final void drawScreen(Graphics g, boolean fullRepaint) {
        // Painting happens in the current mode first. A pending switch takes effect after the
        // frame: the old mode is left (match stopped, unfinished match assets freed, or menu left)
        // before the new one is entered.
        switch (screenMode) {
            case 0:
                renderer.paint(g, fullRepaint | repaintNeeded);
                break;
            case 1:
                paintProgress(g, fullRepaint | repaintNeeded);
                break;
            case 3:
                paintMenu(g);
                break;
            default:
                break;
        }
        repaintNeeded = false;
        if (pendingScreen != -1) {
            switch (screenMode) {
                case 0:
                    renderer.stop();
                    break;
                case 1:
                    clearMatchImages();
                    break;
                case 3:
                    leaveMenuState();
                    break;
                default:
                    break;
            }
            screenMode = pendingScreen;
            pendingScreen = -1;
            switch (screenMode) {
                case 0:
                    renderer.start();
                    break;
                case 1:
                    resetPlayers();
                    break;
                case 3:
                    enterMenuState();
                    break;
                default:
                    break;
            }
            repaintNeeded = true;
        }
        // In match and match-loading modes the backdrop bar is drawn last, over everything; the
        // menu draws it in drawOverlay.
        if (screenMode == 0 || screenMode == 1) {
            GameState.drawBackdropBar(g);
        }
    }

    /** Key press handler. */
    public final void onKeyPressed(int keyCode, int gameAction) {
        int key = mapKey(keyCode, gameAction);
        switch (screenMode) {
            case 0:
                renderer.onKeyPressed(key);
                return;
            case 1:
                // During match loading any key restarts the 1000 ms wait, so the match starts only
                // after a second without key presses.
                resetIdleTimer(key);
                return;
            case 2:
                // Keys are ignored during the intro.
                return;
            case 3:
                handleKey(keyCode, gameAction);
                break;
            default:
                break;
        }
    }

    /** Key release handler. */
    public final void onKeyReleased(int keyCode, int gameAction) {
        int key = mapKey(keyCode, gameAction);
        switch (screenMode) {
            case 0:
                renderer.onKeyReleased(key);
                break;
            case 1:
                return;
            default:
                break;
        }
    }

    /** Handles the time scaling keys; other keys go to the match renderer. */
    public final void onEvent(int keyCode, int gameAction) {
        // Codes 40-44 set a scale mode only while scaling is enabled; when it is disabled they
        // still leave the switch and are not forwarded. 47 turns scaling off and resets the mode,
        // and 48 turns it on. Only other codes reach the match renderer, and only in match mode.
        switch (keyCode) {
            case 40:
                if (timeScaleEnabled) {
                    timeScaleMode = 2;
                    return;
                }
                break;
            case 41:
                if (timeScaleEnabled) {
                    timeScaleMode = 3;
                    return;
                }
                break;
            case 42:
                if (timeScaleEnabled) {
                    timeScaleMode = 4;
                    return;
                }
                break;
            case 43:
                if (timeScaleEnabled) {
                    timeScaleMode = 5;
                    return;
                }
                break;
            case 44:
                if (timeScaleEnabled) {
                    timeScaleMode = 1;
                    return;
                }
                break;
            case 47:
                timeScaleMode = 0;
                timeScaleEnabled = false;
                return;
            case 48:
                timeScaleEnabled = true;
                return;
            default:
                switch (screenMode) {
                    case 0:
                        renderer.onKey(keyCode, gameAction);
                        return;
                    case 1:
                        return;
                    default:
                        return;
                }
        }
    }

    /** Maps number keys 2/4/5/6/8 to the game actions up/left/fire/right/down;
     *  otherwise returns the game action, or the key code if there is none. */
    private final int mapKey(int keyCode, int gameAction) {
        // Key codes 50, 52, 53, 54 and 56 are the MIDP number keys 2, 4, 5, 6 and 8. The results
        // are the Canvas game actions UP=1, LEFT=2, RIGHT=5, DOWN=6 and FIRE=8. Unknown keys
        // return the raw key code, so callers receive a mix of both.
        switch (keyCode) {
            case 50:
                return 1;
            case 52:
                return 2;
            case 53:
                return 8;
            case 54:
                return 5;
            case 56:
                return 6;
            default:
                switch (gameAction) {
                    case 1:
                        return 1;
                    case 2:
                        return 2;
                    case 5:
                        return 5;
                    case 6:
                        return 6;
                    case 8:
                        return 8;
                    default:
                        return keyCode;
                }
        }
    }

    // ==================== Setup and asset loading ====================

    /** Creates the game state and the renderer. */
    private final void createSubsystems() {
        state = new GameState();
        state.hallOfFame = super.hallOfFame;
        state.soundManager = super.soundManager;
        resetIdleTicks();
        renderer = new FrontView(state, this);
        state.scheduler.addListener(this);
        timeScaleMode = 0;
        // Time scaling starts enabled, with mode 0 leaving delta unchanged.
        timeScaleEnabled = true;
    }

    /** Release all gameplay resources. */
    private final void releaseSubsystems() {
        // The listener is removed before the state is dropped.
        state.scheduler.removeListener(this);
        renderer.dispose();
        renderer = null;
        state = null;
    }

    /** Load the intro and menu images and compute the layout that depends on them. */
    private final void loadImages() {
        splashImage = GameState.loadImage(-2147483645);
        progressImage = GameState.loadImage(-2147483554);
        logoImage = ResourceManager.loadImage(-2147483551);
        vsImage = ResourceManager.loadImage(-2147483644);
        state.frontImages[0] = GameState.loadImage(-2147483578);
        state.frontImages[1] = GameState.loadImage(-2147483577);
        state.frontImages[2] = GameState.loadImage(-2147483576);
        state.frontImages[3] = GameState.loadImage(-2147483575);
        state.highlightImage = GameState.loadImage(-2147483560);
        state.shadowImage = GameState.loadImage(-2147483558);
        state.glowImage = GameState.loadImage(-2147483557);
        // cellWidth is the shadow image width plus 3; cellHeight is a third of its height minus 1.
        renderer.cellWidth = state.shadowImage.getWidth() + 3;
        renderer.cellHeight = state.shadowImage.getHeight() / 3 - 1;
        // A shift binds weaker than a minus, so this is 1/4 + 1/16 of (screenWidth - 63 -
        // cellWidth). Example: width 176 and cellWidth 20 give 93, so 23 + 5 = 28.
        renderer.cellGap = (screenWidth - 63 - renderer.cellWidth >> 2)
                + (screenWidth - 63 - renderer.cellWidth >> 4);
        // Team badge positions
        courtLeft = ((screenWidth >> 1) - 39 >> 1)
                - (state.highlightImage.getWidth() >> 2);
        // courtLeft is ((screenWidth / 2) - 39) / 2 minus a quarter of the highlight width, and
        // the 39 px badges are mirrored. Example: width 176 and highlight 40 give courtLeft 24 -
        // 10 = 14 and courtRight 176 - 14 - 39 = 123.
        courtRight = screenWidth - courtLeft - 39;
        loadStep = 0;
        loadComplete = false;
    }

    /** Null out intro image references to free memory. */
    private final void unloadImages() {
        introRunning = false;
        progressImage = null;
        splashImage = null;
    }

    /** Loading pump. Each call loads the assets of the current step
     *  (every 5th value of loadStep does work) and advances loadStep by 5;
     *  step 100 marks loading complete. */
    private final synchronized void loadNextAsset(int delta) {
        // Cases are 5 apart, and 15, 45 and 85 have no case, so those calls only advance the bar.
        // Steps 0 to 100 take 21 calls, and loadStep ends at 105.
        if (!loadComplete) {
            switch (loadStep) {
                // Step 0 creates both players with three slots each; step 75 binds those slots, so
                // this step must stay first.
                case 0:
                    for (int i = 0; i < 2; i++) {
                        state.players[i] = new Player();
                        for (int j = 0; j < 3; j++) {
                            state.players[i].pieces[j] = new PlayerSlot(state, i, j);
                            state.players[i].pieces[j].setAnimator(new Animator());
                        }
                    }
                    state.players[0].isUser = true;
                    state.players[1].isUser = false;
                    state.player = state.players[0];
                    state.opponent = state.players[1];
                    state.player.teamIndex = state.saveData.homeTeam;
                    state.opponent.teamIndex = state.saveData.awayTeam;
                    break;
                case 5:
                    state.turn = new TurnState(state);
                    state.scheduler.addListener(state.turn);
                    state.cpu = new MoveSelector(state);
                    break;
                case 10:
                    try {
                        // Prefetch errors are ignored so loading continues.
                        state.soundPlayer.loadClip(-1);
                        state.soundPlayer.loadClip(-1);
                        state.soundPlayer.loadClip(-1);
                        state.soundPlayer.loadClip(-1);
                        state.soundPlayer.loadClip(-1);
                        state.soundPlayer.loadClip(-1);
                        state.soundPlayer.loadClip(-1);
                        state.soundPlayer.loadClip(-1);
                        break;
                    } catch (Throwable t) {
                        break;
                    }
                case 20:
                    state.court = new HillLayer(state);
                    break;
                case 25:
                    // The HUD image must exist before step 30 builds the outlined font from it,
                    // and the font must exist before step 35 passes it to ScoreBanner.
                    state.hudImage = GameState.loadImage(-2147483561);
                    break;
                case 30: {
                    DataInputStream hudFontStream = ResourceManager.openStream(-2147483559);
                    state.outlinedFont = new OutlinedFont(state.hudImage, hudFontStream);
                    break;
                }
                case 35:
                    state.banner = new ScoreBanner(state, state.outlinedFont);
                    break;
                case 40:
                    state.bannerImage = GameState.loadImage(-2147483579);
                    // banner exists from step 35 on.
                    state.banner.setImage(state.bannerImage);
                    break;
                case 50:
                    state.courtImage = GameState.loadImage(-2147483550);
                    break;
                case 55:
                    state.overlayImage = GameState.loadImage(-2147483552);
                    break;
                case 60:
                    // ballImages (step 60) and netImages (step 65) must be loaded before the
                    // frame tables of steps 75 and 70 use them. Step 70 also creates the net that
                    // step 75 passes to Ball.
                    state.ballImages[0] = GameState.loadImage(-2147483563);
                    break;
                case 65:
                    state.netImages[0] = GameState.loadImage(-2147483562);
                    break;
                case 70: {
                    DataInputStream netStream = ResourceManager.openStream(-2147483555);
                    state.netFrames = new FrameTable(state.netImages, 1, netStream);
                    state.netAnimator = new Animator();
                    state.netAnimator.setTable(state.netFrames);
                    state.netAnimator.setFrame(0);
                    state.net = new Net(state);
                    break;
                }
                case 75: {
                    DataInputStream ballStream = ResourceManager.openStream(-2147483556);
                    state.ballFrames = new FrameTable(state.ballImages, 1, ballStream);
                    state.ballAnimator = new Animator();
                    state.ballAnimator.setTable(state.ballFrames);
                    state.ballAnimator.setFrame(0);
                    state.ball = new Ball(state, state.net);
                    for (int j = 0; j < 2; j++) {
                        for (int k = 0; k < 3; k++) {
                            state.players[j].pieces[k].bindScene(state.ball);
                        }
                    }
                    break;
                }
                case 80:
                    state.iconImage = GameState.loadImage(-2147483568);
                    state.cursorImage = GameState.loadImage(-2147483567);
                    state.buttonImage = GameState.loadImage(-2147483566);
                    state.panelImage = GameState.loadImage(-2147483565);
                    state.frameImage = GameState.loadImage(-2147483564);
                    break;
                case 90:
                    try {
                        byte[] spriteData = ResourceManager.loadBlock(-2147483553);
                        DataInputStream spriteStream = new DataInputStream(
                                new ByteArrayInputStream(spriteData));
                        state.leftSprite = new FrameTable(null, 28, spriteStream);
                        // reset() on a ByteArrayInputStream without a mark returns to the start of
                        // the array, so both frame tables parse the same bytes.
                        spriteStream.reset();
                        state.rightSprite = new FrameTable(null, 28, spriteStream);
                        spriteStream.close();
                        break;
                    } catch (Throwable t) {
                        break;
                    }
                case 95:
                    // 28 decoder streams and 28 raw blocks come from two consecutive id ranges;
                    // decodeFrame and decodeFrame2 use entry i of each.
                    for (int i = 0; i < 28; i++) {
                        state.streams[i] = new DataInputStream(new ByteArrayInputStream(
                                ResourceManager.loadBlock(-2147483643 + i)));
                    }
                    for (int i = 0; i < 28; i++) {
                        state.rawBytes[i] = ResourceManager.loadBlock(-2147483615 + i);
                    }
                    break;
                case 100:
                    loadComplete = true;
                    break;
                default:
                    break;
            }
            loadStep += 5;
        }
    }

    /** Intro renderer:
     *  state 0: splash image on white
     *  state 1: current frame of the logo animation
     *  state 2: menu background, sliding title art and the loading bar
     * @param g         Graphics context
     * @param forceDraw unused repaint flag
     */
    private final void paintLoading(Graphics g, boolean forceDraw) {
        if (loadState == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, GameState.viewHeight);
            g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
                    GameState.viewHeight - splashImage.getHeight() >> 1, 20);
        } else if (loadState == 1) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, GameState.viewHeight);
            // The logo strip holds 20 frames side by side. Example: a 1000 px strip gives 50 px
            // frames, and frame 3 is drawn shifted 150 px left and clipped to one frame.
            int frameW = logoImage.getWidth() / 20;
            int frameX = screenWidth - frameW >> 1;
            int frameY = GameState.viewHeight - logoImage.getHeight() >> 1;
            g.setClip(frameX, frameY, frameW, logoImage.getHeight());
            g.drawImage(logoImage, frameX - frameIndex * frameW, frameY, 20);
            // The clip is reset to the whole screen so later drawing is not cut to the frame.
            g.setClip(0, 0, screenWidth, screenHeight);
        } else if (loadState == 2) {
            drawOverlay(g);
            g.drawImage(progressImage, progressX, progressY, 20);
            g.drawImage(vsImage, vsX, vsY, 20);
            // The bar is 100 px wide with a 1 px black border. The filled width equals loadStep, 5
            // px per step, capped at 100.
            int barX = (screenWidth - 100) / 2;
            g.setColor(0);
            g.fillRect(barX - 1, GameState.viewHeight - 9 - 1, 102, 7);
            g.setColor(4740192);
            if (loadStep > 100) {
                g.fillRect(barX, GameState.viewHeight - 9, 100, 5);
            } else {
                g.fillRect(barX, GameState.viewHeight - 9, loadStep, 5);
            }
            // Lets updateIntro start sliding and loading only after the title screen has been
            // shown once.
            introDrawn = true;
        }
        GameState.drawBackdropBar(g);
    }

    private final void resetIdleTicks() {
        idleTicks = 0;
    }

    /** Frees the menu images and the previous match sprites and picks the
     *  team colors before the match assets are loaded. */
    private final void resetPlayers() {
        // Menu art is freed here while match sprites load; clearMatchImages loads it again.
        idleTicks = 0;
        state.frontImages[0] = null;
        state.frontImages[1] = null;
        state.frontImages[2] = null;
        state.frontImages[3] = null;
        state.highlightImage = null;
        state.overlayImage = null;
        for (int fi = 0; fi < 28; fi++) {
            state.spriteImages[fi] = null;
            state.maskImages[fi] = null;
            state.leftSprite.frames[fi] = null;
            state.rightSprite.frames[fi] = null;
        }
        state.players[0].pieces[0].getAnimator().setTable(null);
        state.players[0].pieces[1].getAnimator().setTable(null);
        state.players[0].pieces[2].getAnimator().setTable(null);
        state.players[1].pieces[0].getAnimator().setTable(null);
        state.players[1].pieces[1].getAnimator().setTable(null);
        state.players[1].pieces[2].getAnimator().setTable(null);
        state.backImages[0] = null;
        state.backImages[1] = null;
        state.backImages[2] = null;
        state.backImages[3] = null;
        state.homePrimary = state.getTeamRecord(0).colorA;
        state.homeSecondary = state.getTeamRecord(0).colorB;
        state.awayPrimary = state.getTeamRecord(1).colorA;
        state.awaySecondary = state.getTeamRecord(1).colorB;
        // Away team uses its second color when both primary colors are equal
        if (state.homePrimary == state.awayPrimary) {
            int tmp = state.awayPrimary;
            state.awayPrimary = state.awaySecondary;
            state.awaySecondary = tmp;
        }
        // Restarts match loading at step 0 in advanceMatch.
        state.loadProgress = 0;
    }

    /** If match loading is unfinished, frees the match sprites and reloads the menu images. */
    private final void clearMatchImages() {
        // Only an unfinished load is discarded. Completed match assets stay so onEnter() can resume
        // the match without reloading.
        if (state.loadProgress <= 100) {
            for (int fi = 0; fi < 28; fi++) {
                state.spriteImages[fi] = null;
                state.maskImages[fi] = null;
                state.leftSprite.frames[fi] = null;
                state.rightSprite.frames[fi] = null;
            }
            state.players[0].pieces[0].getAnimator().setTable(null);
            state.players[0].pieces[1].getAnimator().setTable(null);
            state.players[0].pieces[2].getAnimator().setTable(null);
            state.players[1].pieces[0].getAnimator().setTable(null);
            state.players[1].pieces[1].getAnimator().setTable(null);
            state.players[1].pieces[2].getAnimator().setTable(null);
            state.backImages[0] = null;
            state.backImages[1] = null;
            state.backImages[2] = null;
            state.backImages[3] = null;
            state.frontImages[0] = GameState.loadImage(-2147483578);
            state.frontImages[1] = GameState.loadImage(-2147483577);
            state.frontImages[2] = GameState.loadImage(-2147483576);
            state.frontImages[3] = GameState.loadImage(-2147483575);
            state.highlightImage = GameState.loadImage(-2147483560);
            state.overlayImage = GameState.loadImage(-2147483552);
            return;
        }
    }

    /** Decode sprite frame i in the home team's colors. */
    private final void decodeFrame(int i) {
        byte fam = state.getTeamRecord(0).paletteId;
        // Colors are passed secondary first and primary second; decodeFrame2 does the same for the
        // away team.
        state.spriteImages[i] = decodeImage(state.rawBytes[i],
                state.streams[i], state.homeSecondary, state.homePrimary, fam);
    }

    /** Decode sprite frame i in the away team's colors. */
    private final void decodeFrame2(int i) {
        byte fam = state.getTeamRecord(1).paletteId;
        state.maskImages[i] = decodeImage(state.rawBytes[i],
                state.streams[i], state.awaySecondary, state.awayPrimary, fam);
    }

    /** Match loading pump. Each call does one stage (court images, seven
     *  frames of one team, or building the frame tables) and advances
     *  loadProgress by 10. Once loading is done, switches to the match
     *  after more than 1000 ms without a key press. */
    private final synchronized void advanceMatch(int delta) {
        // loadProgress starts at 0 (resetPlayers), which has no case, so the first call only
        // advances it. Stages 10-90 run on successive calls, 100 is empty again, and at 110
        // loading counts as done: 11 calls in all.
        if (state.loadProgress <= 100) {
            switch (state.loadProgress) {
                case 10:
                    state.backImages[0] = null;
                    state.backImages[1] = null;
                    state.backImages[2] = null;
                    state.backImages[3] = null;
                    // Court types 0 and 1 use different background sets; the slots are filled in
                    // the order 0, 2, 1, 3.
                    if (state.saveData.courtType == 0) {
                        state.backImages[0] = GameState.loadImage(-2147483587);
                        state.backImages[2] = GameState.loadImage(-2147483585);
                        state.backImages[1] = GameState.loadImage(-2147483586);
                        state.backImages[3] = GameState.loadImage(-2147483584);
                    } else {
                        state.backImages[0] = GameState.loadImage(-2147483583);
                        state.backImages[2] = GameState.loadImage(-2147483581);
                        state.backImages[1] = GameState.loadImage(-2147483582);
                        state.backImages[3] = GameState.loadImage(-2147483580);
                    }
                    state.court.setImages(state.backImages);
                    // Steps 10-40 decode the 28 home frames, 7 per call; steps 50-80 do the same
                    // for the 28 away frames.
                    decodeFrame(0);
                    decodeFrame(1);
                    decodeFrame(2);
                    decodeFrame(3);
                    decodeFrame(4);
                    decodeFrame(5);
                    decodeFrame(6);
                    break;
                case 20:
                    decodeFrame(7);
                    decodeFrame(8);
                    decodeFrame(9);
                    decodeFrame(10);
                    decodeFrame(11);
                    decodeFrame(12);
                    decodeFrame(13);
                    break;
                case 30:
                    decodeFrame(14);
                    decodeFrame(15);
                    decodeFrame(16);
                    decodeFrame(17);
                    decodeFrame(18);
                    decodeFrame(19);
                    decodeFrame(20);
                    break;
                case 40:
                    decodeFrame(21);
                    decodeFrame(22);
                    decodeFrame(23);
                    decodeFrame(24);
                    decodeFrame(25);
                    decodeFrame(26);
                    decodeFrame(27);
                    break;
                case 50:
                    decodeFrame2(0);
                    decodeFrame2(1);
                    decodeFrame2(2);
                    decodeFrame2(3);
                    decodeFrame2(4);
                    decodeFrame2(5);
                    decodeFrame2(6);
                    break;
                case 60:
                    decodeFrame2(7);
                    decodeFrame2(8);
                    decodeFrame2(9);
                    decodeFrame2(10);
                    decodeFrame2(11);
                    decodeFrame2(12);
                    decodeFrame2(13);
                    break;
                case 70:
                    decodeFrame2(14);
                    decodeFrame2(15);
                    decodeFrame2(16);
                    decodeFrame2(17);
                    decodeFrame2(18);
                    decodeFrame2(19);
                    decodeFrame2(20);
                    break;
                case 80:
                    decodeFrame2(21);
                    decodeFrame2(22);
                    decodeFrame2(23);
                    decodeFrame2(24);
                    decodeFrame2(25);
                    decodeFrame2(26);
                    decodeFrame2(27);
                    break;
                case 90:
                    // copy decoded images into the frame tables
                    for (int fi = 0; fi < 28; fi++) {
                        state.leftSprite.frames[fi] = state.spriteImages[fi];
                        state.rightSprite.frames[fi] = state.maskImages[fi];
                    }
                    state.leftSprite.build();
                    state.rightSprite.build();
                    break;
                default:
                    break;
            }
            state.loadProgress += 10;
            return;
        }
        // After loading, the match starts once more than 1000 ms pass without a key press
        // (resetIdleTimer clears idleTicks). drawScreen() performs the switch.
        idleTicks += delta;
        if (idleTicks > 1000) {
            pendingScreen = 0;
        }
    }

    /** Paint the match loading screen: a progress bar for loadProgress. */
    private final void paintProgress(Graphics g, boolean forceDraw) {
        g.setColor(2240075);
        g.fillRect(0, 0, screenWidth, GameState.viewHeight);
        int barX = (screenWidth - 100) / 2;
        int barY = GameState.viewHeight / 2 - 2;
        g.setColor(0);
        g.fillRect(barX - 1, barY - 1, 102, 7);
        g.setColor(16776960);
        if (state.loadProgress > 100) {
            g.fillRect(barX, barY, 100, 5);
            return;
        }
        g.fillRect(barX, barY, state.loadProgress, 5);
    }

    /** Restarts the wait before the match starts. */
    private final void resetIdleTimer(int key) {
        idleTicks = 0;
    }

    /** Decode one sprite image with the given team colors and palette.
     *  @param sourceBytes the raw image bytes
     *  @param stream      the decoder data stream, rewound before use
     *  @param colorVal1   first team color
     *  @param colorVal2   second team color
     *  @param colorId     palette id
     *  @return the decoded image */
    private final synchronized Image decodeImage(byte[] sourceBytes, DataInputStream stream,
                                                 int colorVal1, int colorVal2, int colorId) {
        try {
            // The same stream serves the home and the away frame of index i, so it is rewound
            // before each decode; a failed reset is ignored.
            stream.reset();
        } catch (Throwable t) {
        }
        return ImageDecoder.decodeImage(GameState
                .buildPalettedStream(sourceBytes, colorVal1, colorVal2,
                        colorId), stream);
    }

    /** Removes the dialog soft keys from the canvas. */
    public final void removeDialogCommands() {
        // The null checks cover the time before initSession creates the commands.
        if (playerCommands[0] != null) {
            super.gameCanvas.removeSoftCommand(playerCommands[0]);
        }
        if (playerCommands[1] != null) {
            super.gameCanvas.removeSoftCommand(playerCommands[1]);
        }
        if (teamCommands[0] != null) {
            super.gameCanvas.removeSoftCommand(teamCommands[0]);
        }
        if (teamCommands[1] != null) {
            super.gameCanvas.removeSoftCommand(teamCommands[1]);
        }
        if (statsCommands[0] != null) {
            super.gameCanvas.removeSoftCommand(statsCommands[0]);
        }
        if (statsCommands[1] != null) {
            super.gameCanvas.removeSoftCommand(statsCommands[1]);
        }
    }

    private void showHelpMenu() {
        Dialogs.openText(null, ResourceManager.getString(199), 1, 0, 0, -1, -1, null);
        Dialogs.showText(hintScreen.build(state));
        super.menuScreen.setCommands(1, 1, singleCommands);
    }

    /** Switch to the menu screen mode. */
    private final void enterMenuState() {
        screenMode = 3;
        pendingScreen = -1;
        repaintNeeded = true;
    }

    /** Leave the menu screen mode: clears the key flags and soft keys. */
    private final void leaveMenuState() {
        // Only state 8 clears the dialog content on leaving.
        if (Settings.getPage() == 8) {
            Dialogs.clear();
        }
        selectPressed = false;
        backPressed = false;
        actionPressed = false;
        leftPressed = false;
        rightPressed = false;
        removeDialogCommands();
    }

    /** Handles the key flags set by handleKey on the menu tick. */
    private final void handleMenuKey(int delta, int time) {
        // Flags are handled in a fixed order: menu tick, select, back, left, right. Several can
        // fire on the same tick.
        if (actionPressed) {
            actionPressed = false;
            super.menuScreen.handleAction(delta, time);
        }
        if (selectPressed) {
            selectPressed = false;
            if (isTextScreen()) {
                dispatchSoftKey(-1);
            } else {
                dispatchSoftKey(commandTargets[Settings.lastResult]);
            }
        }
        if (backPressed) {
            goBack();
        }
        if (leftPressed) {
            leftPressed = false;
            if (!isTextScreen()) {
                // Left and right change options only on menu screens; on text screens they are
                // ignored.
                adjustSelection(commandTargets[Settings.lastResult], -1);
            }
        }
        if (rightPressed) {
            rightPressed = false;
            if (!isTextScreen()) {
                adjustSelection(commandTargets[Settings.lastResult], 1);
            }
        }
    }

    private final void paintMenu(Graphics g) {
        drawOverlay(g);
        Dialogs.draw(g);
    }

    /**
     * Draws the screen-specific part of the menu for the current menu state.
     */
    public final void renderState(Graphics g) {
        Settings.menuPainted = true;
        if (introRunning) {
            return;
        }
        switch (Settings.getPage()) {
            case 3:
                paintMatchup(g);
                break;
            case 4:
                // In state 4 the matchup is drawn only from the second consecutive paint in that
                // state; lastScreen is updated at the end of every call.
                if (lastScreen == Settings.getPage()) {
                    paintMatchup(g);
                    paintNextPlayer(g);
                }
                break;
            case 5:
                paintMatchup(g);
                break;
            case 9:
                paintMatchup(g);
                break;
            case 11:
            case 12:
                paintPlayerCard(g);
                break;
            case 13:
                if (seasonMode) {
                    renderer.paintTeamList(g, Settings.lastResult, false, state.saveData.careerTeam, 2);
                    break;
                }
                renderer.paintTeamList(g, Settings.lastResult, false, state.saveData.homeTeam, 2);
                break;
            case 14:
                if (seasonMode) {
                    renderer.paintTeamList(g, Settings.lastResult, false, state.saveData.careerTeam, 1);
                    break;
                }
                renderer.paintTeamList(g, Settings.lastResult, false, state.saveData.homeTeam, 1);
                break;
            case 27:
                // The overlay image appears on screen 27 only after the final (a round past 18)
                // was won.
                if (state.saveData.round > 18
                        && state.player.score > state.opponent.score) {
                    paintLogo(g);
                }
                break;
            default:
                break;
        }
        lastScreen = Settings.getPage();
    }

    /** Draw the overlay image centered above the bottom of the view. */
    private final void paintLogo(Graphics g) {
        // Anchor 33 is BOTTOM | HCENTER: the image is centered with its bottom edge 20 px above
        // the view bottom.
        g.drawImage(state.overlayImage, screenWidth >> 1,
                GameState.viewHeight - 20, 33);
    }

    /** Draw the season record and the next opponent, centered. */
    private final void paintNextPlayer(Graphics g) {
        byte next = state.saveData.round;
        // The two lines start five body-font lines below y 17, centered, one outlined-font line
        // plus 1 px apart.
        int textY = 17 + 5 * bodyFont.getHeight();
        int slot = getPlayerSlot(next);
        // Losses are rounds played minus wins. Example: round 7 with 4 wins shows 4 and 3.
        String[] line1 = {String.valueOf(state.saveData.wins),
                String.valueOf(state.saveData.round - state.saveData.wins)};
        String[] line2 = {state.teams[slot].name};
        String text1 = ResourceManager.getFormattedString(119, line1);
        String text2 = ResourceManager.getFormattedString(120, line2);
        state.outlinedFont.drawText(g, text1,
                (screenWidth >> 1) - (state.outlinedFont.measureWidth(text1) >> 1), textY);
        state.outlinedFont.drawText(g, text2,
                (screenWidth >> 1) - (state.outlinedFont.measureWidth(text2) >> 1),
                textY + state.outlinedFont.getHeight() + 1);
    }

    /** Menu key press: sets the key flags handled on the next menu tick. */
    private final void handleKey(int keyCode, int gameAction) {
        int key = mapKey(keyCode, gameAction);
        // Select is tested on the raw key code and game action, before mapping.
        if (keyCode == 53 || gameAction == 8) {
            selectPressed = true;
            return;
        }
        if (key == 52 || key == 2) {
            leftPressed = true;
            return;
        }
        if (key == 54 || key == 5) {
            rightPressed = true;
            return;
        }
        // Any other key also makes the next menu tick call menuScreen.handleAction.
        actionPressed = true;
        // In state 19, down with an open dialog goes back instead of reaching the menu screen.
        if (Settings.getPage() == 19
                && (key == 56 || key == 6)
                && Dialogs.isOpen()) {
            backPressed = true;
            return;
        }
        super.menuScreen.onKeyPressed(keyCode, gameAction);
    }

    /**
     * Returns true for the text screens, where OK does not pick a menu entry.
     */
    private final boolean isTextScreen() {
        switch (Settings.getPage()) {
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                return true;
            default:
                return false;
        }
    }

    /**
     * Opens the score screen; leaving it returns to 4 in a running season, else to 3.
     */
    private final void openScoreScreen() {
        // After a match (21) the score screen shows the submitted score; from 29 it opens fresh.
        Settings.setSlot(11, Settings.getPage() == 29 ? 1 : 0);
        // A season that is over ends here, as Back from 21 and 29 ends it.
        if (seasonMode && Settings.getSlot(8) == 0) {
            super.hallOfFame.setReturnState(4);
        } else {
            seasonMode = false;
            super.hallOfFame.setReturnState(3);
        }
        // update() then leaves the menu and opens screen 34 in season mode, or 33 otherwise.
        commandState = 5;
    }

    /** Runs a menu action; -1 is OK on a text screen. */
    private final void dispatchSoftKey(int cmdId) {
        switch (cmdId) {
            // -1 is OK on a text screen (isTextScreen). The follow-up screen depends on the
            // current state and the season round.
            case -1:
                switch (Settings.getPage()) {
                    case 6:
                        state.saveData.seasonOver = true;
                        Settings.setSlot(8, 1);
                        switchScreen(5);
                        return;
                    case 7:
                        seasonMode = false;
                        state.player.teamIndex = state.saveData.homeTeam;
                        state.opponent.teamIndex = state.saveData.awayTeam;
                        resetRoster();
                        switchScreen(3);
                        return;
                    case 8:
                    case 19:
                        goBack();
                        return;
                    case 11:
                    case 12:
                        switchScreen(10);
                        return;
                    case 21:
                    case 29:
                        state.player.teamIndex = state.saveData.homeTeam;
                        state.opponent.teamIndex = state.saveData.awayTeam;
                        openScoreScreen();
                        return;
                    case 22:
                        // Before round 15 this goes to the result screen. After the 15th match a
                        // rank leads to screen 24; no rank ends the season and leads to screen 25.
                        // setNextScreenValue also stops the renderer and runs resetRoster.
                        if (state.saveData.round < 15) {
                            setNextScreenValue(21);
                            return;
                        }
                        if (state.saveData.rank != -1) {
                            setNextScreenValue(24);
                            return;
                        }
                        state.saveData.seasonOver = true;
                        Settings.setSlot(8, 1);
                        setNextScreenValue(25);
                        return;
                    case 23:
                        if (state.saveData.round == 17) {
                            switchScreen(26);
                            return;
                        }
                        switchScreen(21);
                        return;
                    case 24:
                        switchScreen(21);
                        return;
                    case 25:
                        switchScreen(26);
                        return;
                    case 26:
                        if (state.saveData.seasonOver) {
                            switchScreen(27);
                            return;
                        }
                        switchScreen(21);
                        return;
                    case 27:
                        switchScreen(21);
                        return;
                    case 28:
                        if (state.saveData.round <= 17) {
                            switchScreen(26);
                            return;
                        }
                        switchScreen(27);
                        return;
                    default:
                        return;
                }
            case 0:
                // Setting 9 is cleared before screen 30 here and set only by entry 16; onEnter()
                // reopens the previous dialog only while it is 1.
                Settings.setSlot(9, 0);
                switchScreen(30);
                return;
            case 1:
            case 2:
            case 4:
            case 5:
                // OK on rows 1, 2, 4 and 5 cycles the option forward, the same as the right key.
                adjustSelection(cmdId, 1);
                return;
            case 3:
                // Saves this state's cursor before the roster menu opens from the setup menu.
                // returnScreen and rosterMenuMode tell goBack and showRosterMenu where to return
                // and which last entry to show.
                Settings.history[Settings.getPage() - 1] = Settings.lastResult;
                Settings.history[9] = 0;
                returnScreen = 9;
                Settings.setSlot(10, 0);
                rosterMenuMode = 14;
                switchScreen(10);
                return;
            case 6:
                setupTeam(state.saveData.careerTeam);
                Settings.setSlot(9, 0);
                switchScreen(30);
                return;
            case 7:
                Settings.setSlot(9, 0);
                switchScreen(30);
                return;
            case 8:
                switchScreen(6);
                Settings.setSlot(9, 0);
                return;
            case 9:
                Settings.history[9] = 0;
                returnScreen = 4;
                Settings.setSlot(10, 0);
                rosterMenuMode = 15;
                switchScreen(10);
                return;
            case 10:
                switchScreen(14);
                return;
            case 11:
                switchScreen(13);
                return;
            case 12:
                switchScreen(11);
                return;
            case 13:
                switchScreen(12);
                return;
            case 14:
                Settings.setSlot(9, 0);
                switchScreen(30);
                return;
            case 15:
                Settings.setSlot(9, 0);
                switchScreen(30);
                return;
            case 16:
                Settings.setSlot(9, 1);
                switchScreen(30);
                break;
            default:
                break;
        }
    }

    private final int getRosterReturnScreen() {
        if (Settings.getSlot(10) == 1) {
            return 3;
        }
        return returnScreen;
    }

    /** Goes back from the current menu state. */
    private final void goBack() {
        switch (Settings.getPage()) {
            case 4:
                seasonMode = false;
                state.player.teamIndex = state.saveData.homeTeam;
                state.opponent.teamIndex = state.saveData.awayTeam;
                switchScreen(3);
                return;
            case 5:
                seasonMode = false;
                switchScreen(3);
                return;
            case 6:
                switchScreen(4);
                return;
            case 7:
                switchScreen(3);
                return;
            case 8:
            case 9:
                switchScreen(3);
                return;
            case 10:
                // getRosterReturnScreen returns 3 while setting 10 is 1; otherwise it returns the screen
                // the roster menu was opened from (9 or 4).
                switchScreen(getRosterReturnScreen());
                break;
            case 11:
            case 12:
                switchScreen(10);
                return;
            case 19:
                switchScreen(15);
                return;
            case 21:
                // During a running season (setting 8 is 0) back returns to the season menu.
                // Otherwise the exhibition teams are restored and screen 3 is shown.
                if (seasonMode && Settings.getSlot(8) == 0) {
                    seasonMode = false;
                    switchScreen(4);
                    return;
                }
                seasonMode = false;
                state.player.teamIndex = state.saveData.homeTeam;
                state.opponent.teamIndex = state.saveData.awayTeam;
                switchScreen(3);
                return;
            case 29:
                if (seasonMode && Settings.getSlot(8) == 0) {
                    seasonMode = false;
                    switchScreen(4);
                    return;
                }
                seasonMode = false;
                state.player.teamIndex = state.saveData.homeTeam;
                state.opponent.teamIndex = state.saveData.awayTeam;
                switchScreen(3);
                return;
            default:
                break;
        }
    }

    /** Cycles the option of a menu row and updates its label. */
    private final void adjustSelection(int cmdId, int dir) {
        switch (cmdId) {
            case 1: // home team
                // Adding teamCount keeps the value non-negative before the modulo. Example: 16
                // teams, index 0, dir -1 gives (0 - 1 + 16) % 16 = 15.
                state.saveData.homeTeam = (state.saveData.homeTeam + dir + state.teamCount) % state.teamCount;
                state.player.teamIndex = state.saveData.homeTeam;
                Dialogs.setItem(1, null, ResourceManager
                                .getFormattedString(30, new String[]{state.teams[state.saveData.homeTeam].name}),
                        0);
                Dialogs.select(0);
                return;
            case 2: // away team
                state.saveData.awayTeam = (state.saveData.awayTeam + dir + state.teamCount) % state.teamCount;
                state.opponent.teamIndex = state.saveData.awayTeam;
                Dialogs.setItem(2, null, ResourceManager
                                .getFormattedString(32, new String[]{state.teams[state.saveData.awayTeam].name}),
                        0);
                Dialogs.select(0);
                return;
            case 4: // court
                // The court toggles between 0 and 1 whatever the direction.
                if (state.saveData.courtType == 0) {
                    state.saveData.courtType = 1;
                } else {
                    state.saveData.courtType = 0;
                }
                Dialogs.setItem(4, null, ResourceManager
                                .getFormattedString(71, new String[]{ResourceManager
                                        .getString(72 + state.saveData.courtType)}),
                        0);
                Dialogs.select(0);
                break;
            case 5: // season team
                state.saveData.careerTeam = (state.saveData.careerTeam + dir + state.teamCount) % state.teamCount;
                Dialogs.setItem(0, null, ResourceManager
                                .getFormattedString(30, new String[]{state.teams[state.saveData.careerTeam].name}),
                        0);
                Dialogs.select(0);
                return;
            default:
                break;
        }
    }

    /**
     * Removes the back and OK soft keys and schedules a switch to the given screen.
     */
    public final void setNextScreenValue(int val) {
        if (backCommand != null) {
            super.gameCanvas.removeSoftCommand(backCommand);
        }
        if (okCommand != null) {
            super.gameCanvas.removeSoftCommand(okCommand);
        }
        // Unlike switchScreen, pending action 3 also stops the match renderer and resets the
        // settings through resetRoster.
        nextScreen = val;
        commandState = 3;
    }

    /**
     * Schedules a switch to the given screen.
     */
    private final void switchScreen(int screenVal) {
        nextScreen = screenVal;
        commandState = 4;
    }

    /**
     * Starts a new season for the given team and builds its schedule:
     * slots 0-14 hold the regular season opponents, 15-20 the play-off teams.
     */
    public final void setupTeam(int to) {
        ItemRecord p = state.teams[to];
        Settings.setSlot(8, 0);
        state.saveData.careerTeam = to;
        state.saveData.seasonOver = false;
        state.saveData.wins = 0;
        state.saveData.round = 0;
        state.saveData.rank = -1;
        state.saveData.schedulePattern = (byte) state.randomBelow(8);
        // All 21 slots start at -1, so the exclusion tests below cannot match a team index before
        // a slot is filled.
        for (int i = 0; i < 21; i++) {
            state.saveData.schedule[i] = -1;
        }
        int targetLeague = p.conference;
        // 15 distinct opponents from other conferences
        for (int i = 0; i < 15; i++) {
            int found = 0;
            int k = state.randomBelow(state.teamCount);
            while (found == 0) {
                k++;
                if (k >= state.teamCount) {
                    k = 0;
                }
                ItemRecord q;
                if ((q = state.teams[k]).conference != targetLeague) {
                    int ok = 1;
                    for (int prev = 0; prev < i; prev++) {
                        if (state.saveData.schedule[prev] == k) {
                            ok = 0;
                        }
                    }
                    if (ok != 0) {
                        state.saveData.schedule[i] = k;
                        found = 1;
                    }
                }
            }
        }
        // The teams of the own conference replace the last entries, in random order
        int visitCount = 0;
        for (int q = 0; q < state.teamCount; q++) {
            ItemRecord s;
            if (q != to && (s = state.teams[q]).conference == targetLeague && visitCount < 15) {
                rosterBuffer[visitCount] = q;
                visitCount++;
            }
        }
        // Shuffled by visitCount random pair swaps; r1 and r2 may be equal, which leaves the order
        // unchanged for that step.
        for (int q = 0; q < visitCount; q++) {
            int r1 = state.randomBelow(visitCount);
            int r2 = state.randomBelow(visitCount);
            int tmp = rosterBuffer[r1];
            rosterBuffer[r1] = rosterBuffer[r2];
            rosterBuffer[r2] = tmp;
        }
        for (int q = 0; q < visitCount; q++) {
            state.saveData.schedule[q + (15 - visitCount)] = rosterBuffer[q];
        }
        // Slots 17-20: strong teams, sorted so that slot 18 is the strongest
        int skip = 18;
        int totalA = 0;
        int totalB = 0;
        int midPicked = 0;
        int done = 0;
        int rng1 = state.randomBelow(state.teamCount);
        while (done == 0) {
            rng1++;
            if (rng1 >= state.teamCount) {
                rng1 = 0;
            }
            if (rng1 != to && rng1 != state.saveData.schedule[18]
                    && rng1 != state.saveData.schedule[17]
                    && rng1 != state.saveData.schedule[19]) {
                ItemRecord r = state.teams[rng1];
                int ratingSum = 0;
                for (int s = 0; s < 12; s++) {
                    ratingSum += r.stats[s];
                }
                int threshold;
                // A team passes when randomBelow(100) is below the threshold: 75 for a sum above
                // 65, 15 for 59-65 until one such team is taken and 3 after that, 0 for 58 or
                // less. The loop therefore needs four teams other than the own team with a sum
                // above 58.
                if (ratingSum > 65) {
                    threshold = 75;
                } else if (ratingSum > 58) {
                    if (midPicked == 0) {
                        threshold = 15;
                    } else {
                        threshold = 3;
                    }
                } else {
                    threshold = 0;
                }
                if (state.randomBelow(100) < threshold) {
                    state.saveData.schedule[skip] = rng1;
                    // The sort key adds randomBelow(8) to the sum, so two close teams can swap
                    // places; the raw sum only decides whether a team qualifies.
                    int strength = ratingSum + state.randomBelow(8);
                    if (threshold < 20) {
                        midPicked = 1;
                    }
                    // Insertion keeps slot 18 the strongest and slot 17 the second, with totalA
                    // and totalB holding their keys. Slots 19 and 20 get the newcomer or the team
                    // it displaced and are not ordered among themselves.
                    if (skip == 18) {
                        totalA = strength;
                        skip = 17;
                    } else if (skip == 17) {
                        if (strength > totalA) {
                            state.saveData.schedule[skip] = state.saveData.schedule[18];
                            state.saveData.schedule[18] = rng1;
                            totalB = totalA;
                            totalA = strength;
                        } else {
                            state.saveData.schedule[skip] = rng1;
                            totalB = strength;
                        }
                        skip = 19;
                    } else {
                        if (strength > totalA) {
                            state.saveData.schedule[skip] = state.saveData.schedule[17];
                            state.saveData.schedule[17] = state.saveData.schedule[18];
                            state.saveData.schedule[18] = rng1;
                            totalB = totalA;
                            totalA = strength;
                        } else if (strength > totalB) {
                            state.saveData.schedule[skip] = state.saveData.schedule[17];
                            state.saveData.schedule[17] = rng1;
                            totalB = strength;
                        } else {
                            state.saveData.schedule[skip] = rng1;
                        }
                        if (skip == 19) {
                            skip = 20;
                        } else {
                            done = 1;
                        }
                    }
                    // After a pick the probe restarts at a new random index; after a rejection it
                    // moves on to the next index.
                    rng1 = state.randomBelow(state.teamCount);
                }
            }
        }
        // Slots 15-16: two teams from two different other conferences, the stronger in slot 16
        int idx = 16;
        int peakRating = 0;
        int notLeague = -1;
        int finished = 0;
        int rng2 = state.randomBelow(state.teamCount);
        while (finished == 0) {
            rng2++;
            if (rng2 >= state.teamCount) {
                rng2 = 0;
            }
            ItemRecord r;
            if (rng2 != to && rng2 != state.saveData.schedule[18]
                    && rng2 != state.saveData.schedule[17]
                    && rng2 != state.saveData.schedule[19]
                    && rng2 != state.saveData.schedule[16]
                    && (r = state.teams[rng2]).conference != p.conference && r.conference != notLeague) {
                int ratingSum = 0;
                for (int s = 0; s < 12; s++) {
                    ratingSum += r.stats[s];
                }
                int threshold;
                // Above 59 passes below 75; 47-59 passes below 10 for slot 16 and below 25 for
                // slot 15; 46 or less never passes.
                if (ratingSum > 59) {
                    threshold = 75;
                } else if (ratingSum > 46) {
                    if (idx == 16) {
                        threshold = 10;
                    } else {
                        threshold = 25;
                    }
                } else {
                    threshold = 0;
                }
                if (state.randomBelow(100) < threshold) {
                    state.saveData.schedule[idx] = rng2;
                    if (idx == 16) {
                        peakRating = ratingSum;
                        notLeague = r.conference;
                        idx = 15;
                    } else {
                        // Unlike slots 17-20, the order here uses the raw sum without jitter; a
                        // tie keeps the first pick in slot 16.
                        if (ratingSum > peakRating) {
                            state.saveData.schedule[idx] = state.saveData.schedule[16];
                            state.saveData.schedule[16] = rng2;
                        } else {
                            state.saveData.schedule[idx] = rng2;
                        }
                        finished = 1;
                    }
                    rng2 = state.randomBelow(state.teamCount);
                }
            }
        }
        // Persists the new schedule together with the settings record.
        saveSettings();
    }

    /**
     * Returns the team index of the opponent for the given round.
     */
    private final int getPlayerSlot(int pos) {
        int idx;
        // Rounds 0-14 read the slot at saveData.round; callers here pass the current round as pos.
        if (pos < 15) {
            idx = state.saveData.schedule[state.saveData.round];
        } else if (pos == 15) {
            idx = state.saveData.schedule[15];
        } else {
            // pos + 1 - 15 maps rounds 16, 17 and 18 to 2, 3 and 4, so round 16 reads slot 16, 17
            // reads 17 and 18 reads 18. Any other round after 15 also reads slot 16.
            switch (pos + 1 - 15) {
                case 3:
                    idx = state.saveData.schedule[17];
                    break;
                case 4:
                    idx = state.saveData.schedule[18];
                    break;
                default:
                    idx = state.saveData.schedule[16];
                    break;
            }
        }
        return idx;
    }

    /**
     * Assigns the season team and its opponent for the current round and
     * decides which side starts with the ball.
     */
    public final void advanceSeason() {
        byte h = state.saveData.round;
        int to = state.saveData.careerTeam;
        int opp = getPlayerSlot(h);
        int tOff;
        // loadNextAsset makes players[0] the user, so this first branch is the usual one. tOff is
        // the index of the user's side.
        if (state.players[0].isUser) {
            state.players[0].teamIndex = to;
            state.players[1].teamIndex = opp;
            tOff = 0;
        } else {
            state.players[0].teamIndex = opp;
            state.players[1].teamIndex = to;
            tOff = 1;
        }
        boolean userStarts = false;
        // Rounds 0-14 follow one of four start lists chosen by schedulePattern 0-7. The lists only
        // contain rounds 0-9, so in rounds 10-14 the user never starts unless the pattern is
        // inverted.
        if (h < 15) {
            switch (state.saveData.schedulePattern) {
                case 1:
                case 5:
                    userStarts = h == 0 || h == 3 || h == 4 || h == 8 || h == 9;
                    break;
                case 2:
                case 6:
                    userStarts = h == 0 || h == 2 || h == 4 || h == 5 || h == 9;
                    break;
                case 3:
                case 7:
                    userStarts = h == 0 || h == 4 || h == 5 || h == 7 || h == 8;
                    break;
                default:
                    userStarts = h == 0 || h == 1 || h == 4 || h == 5 || h == 8;
                    break;
            }
            // Patterns 4-7 invert patterns 0-3; pattern 4 uses the default list, like 0. Example:
            // pattern 5, round 3: pattern 1 lists round 3, so after inversion the opponent starts.
            if (state.saveData.schedulePattern > 3) {
                userStarts = !userStarts;
            }
        } else {
            int hp;
            // hp is the play-off round counted from 1, so round 15 gives 1. The user starts when
            // the rank is good enough for that round: below 9 in round 15, below 5 in round 16,
            // below 3 in round 17, and exactly 1 from round 18. Example: rank 8 starts round 15
            // but not round 16.
            if ((hp = h + 1 - 15) == 1 && state.saveData.rank < 9 || hp == 2 && state.saveData.rank < 5
                    || hp == 3 && state.saveData.rank < 3 || hp >= 4 && state.saveData.rank == 1) {
                userStarts = true;
            }
        }
        // Exactly one side starts with the ball.
        state.players[tOff].startsWithBall = userStarts;
        state.players[1 - tOff].startsWithBall = !userStarts;
    }

    /** Records the result of a season match: advances the round, counts
     *  wins, computes the rank for rounds 10 to 15 and marks the season as over. */
    public final void seasonTick() {
        // A tie counts as a loss.
        boolean win = state.getUserPlayer().score > state.getCpuPlayer().score;
        // round is advanced before the checks below, so from here on it counts matches played; the
        // season ends after the 19th match.
        state.saveData.round++;
        if (state.saveData.round > 18) {
            state.saveData.seasonOver = true;
        }
        if (win) {
            state.saveData.wins++;
        } else {
            // Any loss after the 15th match ends the season.
            if (state.saveData.round > 15) {
                state.saveData.seasonOver = true;
            }
            // When the match of round 16 is lost, slot 16's team is copied into slot 20.
            if (state.saveData.round == 17) {
                state.saveData.schedule[20] = state.saveData.schedule[16];
            }
        }
        // The rank is recomputed after each match from the 10th to the 15th. It can be 1, 8, 16 or
        // -1 for none.
        if (state.saveData.round >= 10 && state.saveData.round <= 15) {
            byte wins = state.saveData.wins;
            int place = -1;
            // Example: after 12 matches with 8 wins, case 12 gives rank 8; with 4 wins the rank is
            // -1.
            switch (state.saveData.round) {
                case 11:
                    if (wins > 8) {
                        place = 1;
                    } else if (wins > 6) {
                        place = 8;
                    } else if (wins > 3) {
                        place = 16;
                    }
                    break;
                case 12:
                    if (wins > 9) {
                        place = 1;
                    } else if (wins > 7) {
                        place = 8;
                    } else if (wins > 4) {
                        place = 16;
                    }
                    break;
                case 13:
                    if (wins > 9) {
                        place = 1;
                    } else if (wins > 7) {
                        place = 8;
                    } else if (wins > 5) {
                        place = 16;
                    }
                    break;
                case 14:
                    if (wins > 10) {
                        place = 1;
                    } else if (wins > 8) {
                        place = 8;
                    } else if (wins > 6) {
                        place = 16;
                    }
                    break;
                case 15:
                    if (wins > 10) {
                        place = 1;
                    } else if (state.randomBelow(6) + 15 < wins + wins) {
                        place = 1;
                    }
                    break;
                default:
                    if (wins > 8) {
                        place = 1;
                    } else if (wins > 6) {
                        place = 8;
                    } else if (wins > 3) {
                        place = 16;
                    }
                    break;
            }
            if (place > 16) {
                place = -1;
            }
            state.saveData.rank = (byte) place;
            // Without rank 1 after the 15th match, the season ends here.
            if (state.saveData.round == 15 && place == -1) {
                state.saveData.seasonOver = true;
            }
        }
        // Setting 8 mirrors seasonOver; onStarted does the same after loading.
        if (state.saveData.seasonOver) {
            Settings.setSlot(8, 1);
        } else {
            Settings.setSlot(8, 0);
        }
        saveSettings();
    }

    /**
     * Rates a team from 1 to 10 by the sum of its 12 stats.
     */
    public final int getRatingLevel(int teamIndex) {
        ItemRecord rec = state.teams[teamIndex];
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += rec.stats[i];
        }
        int level;
        // Example: a sum of 62 gives 8, 29 gives 2, and 28 or less gives 1.
        if (sum > 69) {
            level = 10;
        } else if (sum > 65) {
            level = 9;
        } else if (sum > 60) {
            level = 8;
        } else if (sum > 55) {
            level = 7;
        } else if (sum > 50) {
            level = 6;
        } else if (sum > 45) {
            level = 5;
        } else if (sum > 40) {
            level = 4;
        } else if (sum > 35) {
            level = 3;
        } else if (sum > 28) {
            level = 2;
        } else {
            level = 1;
        }
        return level;
    }

    /** Turns the time scaling off. */
    public final void resetTimeScale() {
        timeScaleMode = 0;
    }

    /**
     * Initializes the MIDlet and the fields of this game.
     */
    public void initFields() {
        initialize();
        loadState = -1;
        sessionInitialized = false;
        commandState = 0;
        backCommand = null;
        okCommand = null;
        singleCommands = new Command[1];
        playerCommands = new Command[2];
        teamCommands = new Command[2];
        statsCommands = new Command[2];
        soundOn = true;
        // commandTargets holds 5 entries, one per row of the largest menu; rosterBuffer holds 15,
        // the cap on conference mates in setupTeam.
        commandTargets = new int[5];
        selectPressed = false;
        backPressed = false;
        actionPressed = false;
        leftPressed = false;
        rightPressed = false;
        rosterBuffer = new int[15];
        screenHeight += 0;
        // The command arrays and buffers must exist before createSubsystems and the intro use
        // them.
        createSubsystems();
    }

    /**
     * Forwards to GameMIDlet.start().
     */
    public void startGame() {
        start();
    }
}
