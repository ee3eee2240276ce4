/*
 * Simulates the ball in fixed-point court coordinates. While free it flies under gravity, bounces
 * off the floor, the net rectangle and the hoop, and is caught or blocked by player slots. While
 * held it follows its holder and can pass to the trailing player's slot. update applies all
 * physics and rules once per frame, and render projects the result to the screen. Scores, misses,
 * blocks, captures and leaving the court fire scheduler events and set gameState.active, which
 * suspends further catches, cooldown and bounds checks while it stays set.
 */
import javax.microedition.lcdui.Graphics;

/** The ball. */
public final class Ball extends Body {
    /**
     * Static initializers run once, so these values stay fixed for the
     * life of the class.
     */
    private static final int netX = -MathUtil.toFixed(3);
    /**
     * The net is a vertical rectangle in the plane y = netY, spanning x from netX to netX +
     * netWidth and height from netZ to netZ + netHeight. The hoop is a circle of hoopRadius around
     * (hoopX, hoopY) at height hoopZ. All are fixed-point values made by MathUtil.
     */
    private static final int netY = MathUtil.toFixed(4);
    private static final int netZ = MathUtil.toFixedFraction(9,50);
    private static final int netWidth = MathUtil.toFixed(6);
    private static final int netHeight = MathUtil.toFixedFraction(3,50);
    private static final int hoopX = MathUtil.toFixed(0);
    private static final int hoopY = MathUtil.toFixed(5);
    private static final int hoopZ = MathUtil.toFixed(10);
    private static final int hoopRadius = MathUtil.toFixed(2);

    /**
     * Slot holding the ball, or null while it is free; update takes the flight branch only when
     * this is null.
     */
    private PlayerSlot target;
    /**
     * Most recent non-null holder; setTarget updates it, and the score rule and applyHit read it
     * after the ball has left.
     */
    private PlayerSlot lastTarget;
    /**
     * Holder just released by setTarget(null); the catch loop skips it so the slot the ball left
     * can't catch it back, and any new holder clears it.
     */
    private PlayerSlot previousTarget;
    /**
     * Holder before lastTarget, saved at each catch and cleared by reset.
     */
    private PlayerSlot formerTarget;
    /**
     * gameState.gameClock at the last catch, or -1 when there is none; isRecent compares it with
     * resetTurnStamp.
     */
    private int turnStamp;
    private int resetTurnStamp;
    
    /**
     * Countdown in the same units as update's ms. While the holder is doubled it runs down, and at
     * zero or below a near holder loses the ball through swapTarget; otherwise it is held at 2500.
     */
    public int cooldown;
    
    /**
     * When set, the next hoop pass scores instead of bouncing off the rim.
     */
    private boolean made;
    /**
     * Forces the hoop pass whatever the distance to the hoop; cleared when the pass is handled or
     * on a block.
     */
    private boolean jumping;
    /**
     * Chooses the rim bounce: strong hits reverse the ball or, in mode 1, may turn into a score.
     */
    private boolean strongHit;
    /**
     * 1 scores one point and any other value two; mode 1 also allows the strong-hit rescue.
     */
    private int mode;
    private Net net;
    /**
     * Lets slots whose player is not on board catch the ball; set back to true at each catch and
     * on reset.
     */
    private boolean canHit;
    /**
     * -1 idle; 1 arms the hoop check; 0 lets kind-13 slots catch with a quartered reach, while any
     * other value makes kind-13 slots block with full reach.
     */
    private int hitState;

    /** Constructor. */
    public Ball(final GameState state, final Net net) {
        super(state);

        this.net = net;
        target         = null;
        lastTarget     = null;
        previousTarget = null;
        formerTarget   = null;
        turnStamp      = -1;
        resetTurnStamp = 0;
        made     = false;
        jumping  = false;
        mode     = 0;
        canHit   = true;
        // cooldown keeps the int default of 0 until reset sets it to 2500.
        hitState = -1;
    }

    /**
     * Advances the ball by ms and examines only the first count entries of slots. A free ball is
     * integrated and then tested against the floor, net, hoop and slots in that order, each test
     * reading the position before this step. A held ball is tested for landing and hand-over
     * instead. Both paths then check the bounds, tick the animation and, if the ball is held, call
     * the holder's attachBall.
     */
    public final void update(int ms, PlayerSlot[] slots, int count) {
        if (target == null) {
            // ms divided by 1000 as a fixed-point number: toFixed runs before the division so
            // fractions survive, and 40 ms becomes 40/1000 of toFixed(1).
            int t = MathUtil.toFixed(ms) / 1000;

            // Position before the step; the net crossing, hoop distance and catch segment all need
            // it.
            int prevX = posX;
            int prevY = posY;
            posX +=      MathUtil.mul(velX,  t);
            posY +=      MathUtil.mul(velY,  t);
            // Height uses z += g/2·t² + vz·t with the velocity from the start of the step, so velZ
            // must be updated only afterwards.
            posZ += (MathUtil.mul(gravity / 2, MathUtil.square((t)))
                  +  MathUtil.mul(velZ, t));
            velZ +=      MathUtil.mul(gravity, t);
            if (posZ < 0) {
                posZ = 0;
                // Bounce: the vertical speed is reflected and halved, negation before shift, so
                // velZ -10 becomes 5.
                velZ = -velZ >> 1;
                if (isLanded()) {
                    retarget();
                }
            }
            int netHitZ;
            // The net is tested only while y decreases and the ball crossed netY between the
            // previous and current step, within the net's height and width. The margin shifts
            // the edges.
            if (velY < 0 && prevY - margin() > netY) {
                if (posY - margin() <= netY) {
                    if ((netHitZ = posZ + margin()) >= netZ && netHitZ <= netZ + netHeight) {
                        if (posX >= netX && posX <= netX + netWidth) {
                            // The ball is held at the net plane and sent back along y.
                            posY = netY;
                            velY = -velY;
                        }
                    }
                }
            }
            // The hoop is tested only while the ball falls at or below hoop height with the shot
            // armed (hitState 1).
            if (velZ < 0 && posZ <= hoopZ && hitState == 1) {
                int hoopDistance;
                // The distance uses the previous step's x and y, and jumping forces the pass even
                // far from the hoop.
                if ((hoopDistance = GameState.distance(prevX, prevY, hoopX, hoopY)) <= hoopRadius + margin() || jumping) {
                    // Disarming here makes each armed shot resolve at most once.
                    hitState = -1;
                    jumping  = false;
                    // A made shot scores: the ball is pinned at the hoop and the award runs once,
                    // guarded by gameState.active. Mode 1 awards 1 and any other mode awards 2.
                    if (made) {
                        // The ball is parked under the hoop's x and y and stopped.
                        posX = hoopX;
                        posY = hoopY;
                        posZ = MathUtil.toFixedFraction(9, 25);
                        velX = 0;
                        velY = 0;
                        velZ = 0;
                        if (mode == 1) {
                            if (!gameState.active) {
                                scheduler.play(29, 1);
                                PlayerSlot.award(gameState, 1);
                                scheduler.playDelayed(1, 500);
                                gameState.active = true;
                            }
                        } else {
                            if (!gameState.active) {
                                scheduler.play(29, 2);
                                PlayerSlot.award(gameState, 2);
                                scheduler.playDelayed(2, 500);
                                gameState.active = true;
                            }
                        }
                        // After a score the net advances and tickCount values 1 to 4 go back to 0;
                        // value 7 goes to 0 only when there is no last holder or its column has
                        // markers.
                        net.advance();
                        if (gameState.tickCount >= 1 && gameState.tickCount <= 4) {
                            gameState.tickCount = 0;
                        }
                        if (gameState.tickCount == 7) {
                            if (getLastTarget() != null) {
                                if (gameState.turn.markersOf(getLastTarget().getColumn()) > 0) {
                                    gameState.tickCount = 0;
                                }
                            } else {
                                gameState.tickCount = 0;
                            }
                        }
                        made = false;
                    } else {
                        // Rim bounce: the ball is put back at hoop height, moving up at half speed
                        // as in the floor bounce.
                        posZ = hoopZ;
                        velZ = -velZ >> 1;
                        if (strongHit) {
                            // In mode 1, when randomBelow(4) returns 0, a strong hit slows the
                            // ball to 1/16 (velX 160 becomes 10) and raises velZ by half. It also
                            // sets made, jumping and hitState 1, so the next hoop pass scores.
                            if (mode == 1 && gameState.randomBelow(4) == 0) {
                                velX >>= 4;
                                velY >>= 4;
                                // velZ grows by half, so 8 becomes 12.
                                velZ += velZ >> 1;
                                made = true;
                                jumping = true;
                                hitState = 1;
                            } else {
                                // Otherwise the ball reverses horizontally and velZ grows by a
                                // quarter, 8 becoming 10.
                                velX = -velX;
                                velY = -velY;
                                velZ += velZ >> 2;
                            }
                        }
                        // The miss event fires only when no event is active and the rescue did not
                        // set made, so a rescued shot is not announced as a miss.
                        if (!gameState.active && !made) {
                            scheduler.queue(47);
                            scheduler.playDelayed(3, 500);
                            gameState.active = true;
                        }
                        if (gameState.tickCount == 7) {
                            gameState.tickCount = 0;
                        }
                    }
                }
            }
            // Catch and block loop: once a slot catches, target is set and the guard on the next
            // line skips every remaining slot, and an active event does the same.
            for (int i = 0; i < count; i++) {
                if (target == null && !gameState.active) {
                    PlayerSlot sl   = slots[i];
                    int offsetX     = 0;
                    int offsetY     = 0;
                    int offsetZ     = 0;
                    int reach       = sl.getReach();
                    // Reach is quartered for every slot except kind 13 while hitState is not 0, so
                    // 8 becomes 2. It drops to 0 for an off-board, unlocked player when
                    // saveData.remaining is 0.
                    if (hitState == 0 || sl.getKind() != 13) {
                        reach >>= 2;
                        if (!gameState.players[sl.getIndex()].onBoard && gameState.saveData.remaining == 0 && !gameState.players[sl.getIndex()].locked) {
                            reach = 0;
                        }
                    }
                    // The slot just left is skipped, and kinds 24 and 25 never interact.
                    if (sl != previousTarget) {
                        if (sl.getKind() != 24 && sl.getKind() != 25) {
                            if (reach > 0) {
                                // The margin widens only a positive reach, so a zeroed reach still
                                // can't catch.
                                reach += margin();
                            }
                            // Testing the segment from the old to the new position catches balls
                            // that pass a slot's circle within one step.
                            if (GameState.segmentHitsCircle(prevX,prevY,posX,posY,sl.getX(),sl.getY(),reach)) {
                                // The height must also lie between the slot's top and its top plus
                                // its height.
                                if (posZ >= sl.getTop() && posZ <= sl.getTop() + sl.getHeight()) {
                                    if (gameState.players[sl.getIndex()].onBoard || canHit) {
                                        if (sl.getKind() != 13 || hitState == 0) {
                                            // Order matters: formerTarget takes the old
                                            // lastTarget, and prev is read before setTarget
                                            // overwrites lastTarget.
                                            formerTarget   = lastTarget;
                                            turnStamp      = gameState.gameClock;
                                            PlayerSlot prev  = getLastTarget();
                                            setTarget(sl);
                                            lastTarget = sl;
                                            // The caught ball is snapped onto the slot, one raw
                                            // fixed-point step further in y and three units above
                                            // its top.
                                            posX = target.getX();
                                            posY = target.getY() + 1;
                                            posZ = target.getTop() + MathUtil.toFixed(3);
                                            if (gameState.players[sl.getIndex()].onBoard && sl.getTop() > 0) {
                                                scheduler.queue(35);
                                            } else {
                                                scheduler.queue(10);
                                            }
                                            canHit = true;
                                            // A catch by an off-board player while no event is
                                            // active counts as a capture through applyHit.
                                            // tickCount becomes 5 if the lead player is locked
                                            // with exactly one penalty.
                                            if (!gameState.active && !gameState.players[sl.getIndex()].onBoard) {
                                                applyHit(sl, prev);
                                                if (gameState.getLeadPlayer().locked && gameState.getLeadPlayer().penalties == 1) {
                                                    gameState.tickCount = 5;
                                                }
                                            }
                                            if (isLanded()) {
                                                retarget();
                                            }
                                        } else if (!gameState.players[sl.getIndex()].locked
                                                || gameState.saveData.remaining == 0
                                                || sl.getLevel() >= 0) {
                                            // Block branch, reached for kind-13 slots while
                                            // hitState is not 0. If no event is active, the ball
                                            // is sent back, jumping ends, hits and blocks rise and
                                            // the turnover frame shows.
                                            if (!gameState.active) {
                                                scheduler.queue(47);
                                                sl.hits++;
                                                gameState.players[sl.getIndex()].blocks++;
                                                scheduler.playDelayed(31, 750);
                                                velX = -velX;
                                                velY = -velY;
                                                jumping = false;
                                                showTurnover(true);
                                                gameState.active = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Held ball: a landing on a stopped shot clock, or an expired cooldown near the
            // holder, passes it to the trailing player's slot via applyHit.
            if (isLanded()) {
                retarget();
            }
            decreaseCooldown(ms);
            if (isReady()) {
                swapTarget();
            }
        }
        // Leaving the court bounds x within ±25 and y within 0..35 units counts one
        // penalty, once per play.
        if (!gameState.active) {
            if (posX < -MathUtil.toFixed(25) || posX > MathUtil.toFixed(25) ||
                posY < 0 || posY > MathUtil.toFixed(35)) {

                scheduler.queue(47);
                scheduler.playDelayed(4, 500);
                gameState.getLeadPlayer().penalties++;
                gameState.active = true;
            }
        }

        animator.tick(ms);
        // The holder gets the ball each frame, after the animation has ticked.
        if (target != null) {
            target.attachBall(this);
        }
    }

    /**
     * A held ball keeps drawX and drawY as they stand and only subtracts the view offset. A free
     * ball is projected: x through court.offsetFor, and y as the ground line at posY minus the
     * scaled height.
     */
    public final void render(Graphics g, int offX, int offY) {
        if (target != null) {
            drawX -= offX;
            drawY -= offY;
        } else {
            drawX = court.offsetFor(posX, posY) - offX;
            drawY = court.heightAt(posY) - court.scaledAt(posY, posZ) - offY;
        }
        animator.draw(g, drawX, drawY - 0);
    }

    /**
     * Tolerance added to the net edges, the hoop radius and the slot reach.
     */
    public final int margin() {
        return MathUtil.toFixedFraction(0,50);
    }

    public final PlayerSlot getTarget() {
        return target;
    }

    /**
     * Passing null records the released holder in previousTarget for the catch loop; a new holder
     * clears it and becomes lastTarget, and lastTarget is never cleared here.
     */
    public final void setTarget(PlayerSlot tg) {
        if (tg == null) {
            previousTarget = target;
        } else {
            previousTarget = null;
        }

        if (tg != null) {
            lastTarget = tg;
        }

        target = tg;
    }

    public final void setMade(boolean made) {
        this.made = made;
    }

    public final void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public final void setStrongHit(boolean strongHit) {
        this.strongHit = strongHit;
    }

    public final void setMode(int val) {
        mode = val;
    }

    public final PlayerSlot getLastTarget() {
        return lastTarget;
    }

    public final void setCanHit(boolean canHit) {
        this.canHit = canHit;
    }

    public final PlayerSlot getFormerTarget() {
        return formerTarget;
    }

    /**
     * Prepares the next play by clearing the shot flags and former holder, disarming the hoop
     * check and setting the cooldown to 2500; target, lastTarget and previousTarget are kept.
     */
    public final void reset() {
        formerTarget   = null;
        turnStamp      = -1;
        resetTurnStamp = 0;
        cooldown       = 2500;
        strongHit      = false;
        jumping        = false;
        made           = false;
        mode           = 0;
        canHit         = true;
        hitState       = -1;
    }

    public final void markTurn() {
        resetTurnStamp = gameState.gameClock;
    }

    /**
     * True when the last catch came less than 1500 clock units after markTurn: turnStamp 4000 and
     * resetTurnStamp 3000 give 1000, so true. A stamp of -1 or 0 always gives false.
     */
    public final boolean isRecent() {
        if (turnStamp > 0 && (turnStamp - resetTurnStamp) < 1500) {
            return true;
        }
        return false;
    }

    public final void setHitState(int val) {
        hitState = val;
    }

    /**
     * Frame 3 for a turnover, frame 0 otherwise.
     */
    public final void showTurnover(boolean turnover) {
        if (turnover) {
            animator.setFrame(3);
        } else {
            animator.setFrame(0);
        }
    }

    /**
     * Runs only while no event is active; the countdown proceeds only while the holder is doubled,
     * and any other turn restores 2500, so the time must run without a break.
     */
    private final void decreaseCooldown(int ms) {
        if (!gameState.active) {
            if (gameState.turn.isHolderDoubled()) {
                cooldown -= ms;
            } else {
                cooldown = 2500;
            }
        }
    }

    /**
     * Both the cooldown and the nearness test must pass.
     */
    private final boolean isReady() {
        if (cooldown <= 0 && isNearTarget()) {
            return true;
        }
        return false;
    }

    /**
     * prev is read before setTarget replaces lastTarget, then applyHit books the capture for the
     * new slot.
     */
    private final void swapTarget() {
        PlayerSlot sl = gameState.getTrailPlayer().slotAt(posX, posY);
        PlayerSlot prev = getLastTarget();
        setTarget(sl);
        applyHit(sl, prev);
    }

    /**
     * Only on a stopped shot clock (shotClock 0).
     */
    private final boolean isLanded() {
        if (gameState.shotClock == 0) {
            if (isNearTarget()) {
                return true;
            }
        }
        return false;
    }

    private final void retarget() {
        PlayerSlot sl = gameState.getTrailPlayer().slotAt(posX, posY);
        PlayerSlot prev = getLastTarget();
        setTarget(sl);
        applyHit(sl, prev);
    }

    /**
     * Books a capture: events, sl.captures, the turnover frame, moving sl to its next position,
     * linking it to the former holder and a penalty for the lead player. Setting gameState.active
     * last stops further catches, cooldown and bounds checks while it stays set.
     */
    private final void applyHit(PlayerSlot sl, PlayerSlot prevTarget) {
        scheduler.playDelayed(5, 750);
        scheduler.queue(49);
        sl.captures++;
        showTurnover(true);
        sl.moveTo(sl.getNextX(), sl.getNextY(), 0);
        sl.linkTo(prevTarget);
        gameState.getLeadPlayer().penalties++;
        scheduler.queue(47);
        gameState.active = true;
    }

    /**
     * True only when no event is active, the holder is of one of the listed kinds, the slot under
     * the ball is of its listed kinds, and its squared distance is under 10 units.
     */
    private final boolean isNearTarget() {
        PlayerSlot sl;
        if (!gameState.active && target != null) {
            switch (target.getKind()) {
                case 0:
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 9:
                case 18:
                case 19:
                    sl = gameState.getTrailPlayer().slotAt(posX, posY);
                    switch (sl.getKind()) {
                        case 0:
                        case 2:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 12:
                            if (GameState.distanceSquared(posX, posY, sl.getX(), sl.getY()) < MathUtil.toFixed(10)) {
                                return true;
                            }
                            break;
                    }
                    break;
            }
        }

        return false;
    }
}
