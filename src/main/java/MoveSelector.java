/**
 * Chooses moves for the CPU side of a two-player game in which each side has three pieces. tick
 * limits decisions to a 200-unit cadence, picks the CPU's index and branches on its ready flag.
 * The offense branch either releases a charging shooter or scores the side's pieces, then starts a
 * phase on the ball's piece or signals an alternative piece. The defense branch scores the other
 * side's pieces and queues a cue in turn.pendingAction, which plays once turn.cooldown has counted
 * down. Both branches share the turn state and the per-piece scratch arrays below, and rollHit and
 * chooseStance are public helpers built on the same scoring.
 */
public final class MoveSelector {
    private GameState game;
    private Player[] players;
    private TurnState turn;

    /**
     * Per-piece scratch arrays indexed 0..2. decideOffense or decideDefense refills them on each
     * decision and reads them only within that same call; attackScores holds the scoreMove result
     * for each piece.
     */
    private int[] attackScores = new int[3];
    /**
     * Used only by the offense branch: the countThreats result for each piece other than the
     * ball's. The ball's own piece keeps 999, and decideOffense treats any count of 3 or more as
     * blocked.
     */
    private int[] threatCounts = new int[3];
    /**
     * Used only by the offense branch: an alternative piece's attackScores minus the ball piece's
     * score. It breaks ties between equal threat counts.
     */
    private int[] scoreGaps = new int[3];
    /**
     * Set for a piece other than the focus piece when that piece is in distance class 3 with
     * strength type 0, or in class 2 with type 0 on a 1-in-12 roll.
     */
    private boolean[] endangered = new boolean[3];
    /**
     * decideDefense stores each piece's picked strength type here. altScores holds the scoreMove
     * result with the other of types 0 and 1.
     */
    private int[] rawScores = new int[3];
    private int[] altScores = new int[3];

    /**
     * players and turn are read from game once here, and every later method goes through these
     * cached references.
     */
    public MoveSelector(GameState game) {
        this.game = game;
        this.players = game.players;
        this.turn = game.turn;
    }

    /**
     * moveTimer counts down by step. When step reaches or passes it, a decision runs and the timer
     * is refilled in 200-unit increments; otherwise the timer only shrinks.
     */
    public final void tick(int step) {
        // With a selection and a shooter charging the timer is forced to 0, so a decision runs on
        // every tick.
        if (turn.shooter != 3 && game.ball.getTarget() != null) {
            turn.moveTimer = 0;
        }
        if (step >= turn.moveTimer) {
            turn.moveTimer -= step;
            // Adding 200 until the value is non-negative keeps the remainder, so one large step
            // still runs a single decision. Example: timer 0 and step 450 give -450, then -250,
            // -50 and finally 150.
            while (turn.moveTimer < 0) {
                turn.moveTimer += 200;
            }
            int actor;
            // The acting index is the CPU's side: 0 when player 0 is CPU, otherwise 1.
            if (players[0].isCpu) {
                actor = 0;
            } else {
                actor = 1;
            }
            // cooldown drops only on decision ticks and before the decision that reads it. A cue
            // queued with cooldown 3 therefore fires on the third decision after it is set.
            if (turn.cooldown > 0) {
                turn.cooldown--;
            }
            // ready selects the offense branch; otherwise the defense branch acts on the other
            // side's pieces.
            if (players[actor].ready) {
                decideOffense(actor);
                return;
            }
            decideDefense(actor);
            return;
        }
        turn.moveTimer -= step;
    }

    // Decision step used when the acting player is ready.
    private void decideOffense(int opponent) {
        int linePick = -1;
        // Percent chance per saveData.level that an endangered piece triggers event (27, 1).
        int[] noise = new int[]{5, 20, 35, 50};
        if (players[opponent].isFinished()) {
            return;
        }
        // shooter 3 means no piece is charging; any other value is the piece index set by
        // startPhase.
        if (turn.shooter != 3) {
            int distance;
            if ((distance = players[opponent].pieces[turn.shooter].value()) < 0) {
                int magnitude;
                // A negative value is scaled to three quarters of its magnitude: -800 gives 800 -
                // 200 = 600. rollHit applies the same scaling to its intent.
                distance = (magnitude = -distance) - (magnitude >> 2);
            }
            int minDistance;
            int maxDistance;
            // The bands match the charge levels set by startPhase (0, 601, 1501, 3201). When the
            // value lands inside the band for the current charge, the shooter returns to 3. Below
            // 600 the window is (-1, 600).
            if (turn.chargeLevel < 600) {
                minDistance = -1;
                maxDistance = 600;
            } else if (turn.chargeLevel < 1500) {
                minDistance = 599;
                maxDistance = 1500;
            } else if (turn.chargeLevel < 3200) {
                minDistance = 1499;
                maxDistance = 3200;
            } else {
                minDistance = 3199;
                maxDistance = 51200;
            }
            // Example: chargeLevel 601 and value -800 scale to 600, which lies inside (599, 1500),
            // so event (28, 8) plays and the shooter is cleared.
            if (distance > minDistance && distance < maxDistance) {
                game.scheduler.play(28, 8);
                turn.shooter = 3;
                return;
            }
        } else {
            // pendingAction 6 is the deferred start set below. It runs once the cooldown has
            // counted down in tick.
            if (turn.pendingAction == 6 && turn.cooldown == 0) {
                // Finds which of this side's pieces the ball targets. If none matches, no phase
                // starts, but pendingAction is still cleared.
                for (int action = 0; action < 3; action++) {
                    if (players[opponent].pieces[action] == game.ball.getTarget()) {
                        linePick = action;
                        break;
                    }
                }
                if (linePick != -1) {
                    startPhase(linePick);
                }
                turn.pendingAction = 0;
                return;
            }
            int stance;
            // Scoring needs a ball target, nothing pending and a stance other than 3. If
            // chooseStance returns 3, this decision is skipped entirely.
            if (game.ball.getTarget() != null && turn.pendingAction == 0
                    && (stance = chooseStance(opponent, game.teams[players[opponent].teamIndex].position)) != 3) {
                byte focusScore = game.teams[players[opponent].teamIndex].role;
                // tier selects the scoreMove table. Tier 3 also zeroes the endangered chances and
                // can zero the late-clock preference.
                int tier = turn.tierFor(opponent, focusScore);
                for (int piece = 0; piece < 3; piece++) {
                    int closest = classifyDistance(opponent, piece);
                    if (players[opponent].pieces[piece] == game.ball.getTarget()) {
                        linePick = piece;
                    }
                    int rollType;
                    // From level 2 up, pickStrength gets true when the piece is in class 0, or
                    // when both clocks are above 3000 and turn.guarded is set; every other case
                    // gets false.
                    if (game.saveData.level >= 2) {
                        if (closest != 0 && (game.shotClock <= 3000 || game.gameClock <= 3000 || !turn.guarded)) {
                            rollType = turn.pickStrength(opponent, piece, false, false);
                        } else {
                            rollType = turn.pickStrength(opponent, piece, true, false);
                        }
                    } else {
                        rollType = turn.pickStrength(opponent, piece, false, false);
                    }
                    int potential = pieceScore(opponent, piece, closest, rollType);
                    attackScores[piece] = scoreMove(closest, rollType, potential, stance, tier);
                    // The picked piece keeps 999 because the threat loop below skips it. That lets the
                    // all-blocked test pass, and no 999 entry beats a real count below 3 as
                    // an alternative.
                    threatCounts[piece] = 999;
                    scoreGaps[piece] = 0;
                    if (piece != linePick && closest == 3 && rollType == 0) {
                        endangered[piece] = true;
                        continue;
                    }
                    if (piece != linePick && closest == 2 && rollType == 0 && game.randomBelow(12) == 0) {
                        endangered[piece] = true;
                        continue;
                    }
                    endangered[piece] = false;
                }
                // A ball piece of kind 8 or 4 is never started, which skips all of the preference
                // logic below.
                if (linePick > -1 && (players[opponent].pieces[linePick].kind == 8
                        || players[opponent].pieces[linePick].kind == 4)) {
                    linePick = -1;
                }
                if (linePick > -1 && linePick < 3) {
                    int highScore;
                    int requiredScore;
                    // Stance 0 demands the highest scores and stance 2 the lowest; any other
                    // stance uses 20 and 25. A score at or above requiredScore gives 50 percent,
                    // and one at or above highScore gives 15.
                    switch (stance) {
                        case 0:
                            highScore = 25;
                            requiredScore = 30;
                            break;
                        case 2:
                            highScore = 15;
                            requiredScore = 20;
                            break;
                        default:
                            highScore = 20;
                            requiredScore = 25;
                            break;
                    }
                    int preference;
                    if (attackScores[linePick] >= requiredScore) {
                        preference = 50;
                    } else if (attackScores[linePick] >= highScore) {
                        preference = 15;
                    } else {
                        preference = 0;
                    }
                    // Each other piece whose score, cut to three quarters, still beats the ball
                    // piece's score reduces the preference by a quarter. Example: 50 becomes 38,
                    // then 29.
                    for (int piece = 0; piece < 3; piece++) {
                        if (piece == linePick || attackScores[piece] - (attackScores[piece] >> 2) <= attackScores[linePick]) {
                            continue;
                        }
                        preference -= preference >> 2;
                    }
                    // A 9-in-10 veto for piece 0 when shotClock is above 8000.
                    if (linePick == 0 && game.shotClock > 8000 && game.randomBelow(10) < 9) {
                        preference = 0;
                    }
                    // Near the end of either clock the preference rises to at least 50. It drops
                    // to 0 under tier 3 when gameClock is below 10000 and the ball piece is not in
                    // class 0.
                    if (game.gameClock < 2000 || game.shotClock < 2000) {
                        if (preference < 50) {
                            preference = 50;
                        }
                        if (tier == 3 && game.gameClock < 10000 && classifyDistance(opponent, linePick) != 0) {
                            preference = 0;
                        }
                    }
                    // A score of 32 or more guarantees at least 75 percent. This step runs last,
                    // so it overrides the vetoes above.
                    if (attackScores[linePick] >= 32 && preference < 75) {
                        preference = 75;
                    }
                    // On success the start is either deferred as pendingAction 6 or run at once.
                    // Short clocks force cooldown 1, which takes the immediate path.
                    if (game.randomBelow(100) < preference) {
                        turn.pendingAction = 6;
                        turn.cooldown = turn.rollCooldown();
                        if (game.gameClock < 3000 || game.shotClock < 3000) {
                            turn.cooldown = 1;
                        }
                        // A cooldown above 5 sets tickCount to 7; rollHit resets it to 0 when it
                        // uses a positive strength type.
                        if (turn.cooldown > 5) {
                            game.tickCount = 7;
                        }
                        // For a deferred start, the ball target is moved to its own position with
                        // a 0 argument and given kind 7. The pendingAction 6 branch above then
                        // runs the start once tick has brought cooldown to 0.
                        if (turn.cooldown > 1) {
                            int x = game.ball.getTarget().getX();
                            int y = game.ball.getTarget().getY();
                            game.ball.getTarget().moveTo(x, y, 0);
                            game.ball.getTarget().kind = 7;
                            return;
                        }
                        startPhase(linePick);
                        turn.pendingAction = 0;
                        turn.cooldown = 0;
                        return;
                    }
                    // If any endangered piece wins its roll, event (27, 1) plays and no
                    // alternative is scored; the loop keeps the last piece that wins.
                    int bestAlternative = -1;
                    for (int piece = 0; piece < 3; piece++) {
                        if (endangered[piece]) {
                            // noise is indexed by saveData.level, so level must be 0..3.
                            int chance = noise[game.saveData.level];
                            if (tier == 3) {
                                chance = 0;
                            }
                            if (game.randomBelow(100) < chance) {
                                bestAlternative = piece;
                            }
                        }
                    }
                    if (bestAlternative != -1) {
                        game.scheduler.play(27, 1);
                        return;
                    }
                    // Only pieces other than the ball piece get a threat count and a score gap
                    // against it.
                    for (int piece = 0; piece < 3; piece++) {
                        if (piece == linePick) {
                            continue;
                        }
                        threatCounts[piece] = countThreats(opponent, piece, linePick);
                        scoreGaps[piece] = attackScores[piece] - attackScores[linePick];
                    }
                    // When every alternative is blocked, only a rare risky play on the ball piece
                    // itself can follow. It is signalled with the same per-piece events used for
                    // alternatives.
                    if (threatCounts[0] >= 3 && threatCounts[1] >= 3 && threatCounts[2] >= 3) {
                        int risky = 0;
                        // Kind 11 needs driveTime above 500, roomy clocks, a positive strength and
                        // a 1-in-8 roll. Kind 0 needs two or more markedAttackers entries on the
                        // piece and a 1-in-75 roll.
                        if (players[opponent].pieces[linePick].kind == 11) {
                            if (players[opponent].pieces[linePick].driveTime > 500 && game.gameClock > 5000
                                    && game.shotClock > 3500 && turn.pickStrength(opponent,
                                    linePick, false, false) > 0
                                    && game.randomBelow(8) == 0) {
                                risky = 1;
                            }
                        } else if (players[opponent].pieces[linePick].kind == 0
                                && turn.pickStrength(opponent, linePick, false, false) > 0
                                && game.gameClock > 5000 && game.shotClock > 3500) {
                            int markers = 0;
                            for (int piece = 0; piece < 3; piece++) {
                                if (turn.markedAttackers[piece] != linePick) {
                                    continue;
                                }
                                ++markers;
                            }
                            if (markers > 1 && game.randomBelow(75) == 0) {
                                risky = 1;
                            }
                        }
                        if (risky != 0) {
                            if (linePick == 0) {
                                game.scheduler.play(27, 6);
                            } else if (linePick == 1) {
                                game.scheduler.play(27, 2);
                            } else {
                                game.scheduler.play(27, 5);
                            }
                        }
                        return;
                    }
                    // The best alternative is the lowest threat count below 3, with ties going to
                    // the larger score gap; the ball piece's 999 never wins. Example: ball piece
                    // 1, counts {1, 999, 1} and gaps {3, 0, 6} choose piece 2.
                    if (threatCounts[0] < 3) {
                        bestAlternative = 0;
                    }
                    if (bestAlternative != -1) {
                        if (!(threatCounts[1] < threatCounts[bestAlternative])
                                && (threatCounts[1] != threatCounts[bestAlternative]
                                || scoreGaps[1] <= scoreGaps[bestAlternative])) {
                            // keep current alternative
                        } else {
                            bestAlternative = 1;
                        }
                    } else if (threatCounts[1] < 3) {
                        bestAlternative = 1;
                    }
                    if (bestAlternative != -1) {
                        if (!(threatCounts[2] < threatCounts[bestAlternative])
                                && (threatCounts[2] != threatCounts[bestAlternative]
                                || scoreGaps[2] <= scoreGaps[bestAlternative])) {
                            // keep current alternative
                        } else {
                            bestAlternative = 2;
                        }
                    } else if (threatCounts[2] < 3) {
                        bestAlternative = 2;
                    }
                    if (bestAlternative != -1) {
                        // limit is the percent chance of signalling the alternative; fewer threats
                        // and a positive gap raise it. Example: one threat with gap 6 gives 20, or
                        // 30 below level 2. Two threats with gap 20 give 12 at level 2, 50 at
                        // level 0, 18 at level 1 and 3 at level 3.
                        int limit;
                        if (threatCounts[bestAlternative] == 0) {
                            if (scoreGaps[bestAlternative] > 0) {
                                limit = 100;
                            } else {
                                limit = 10;
                            }
                        } else if (threatCounts[bestAlternative] == 1) {
                            if (scoreGaps[bestAlternative] > 4) {
                                limit = 20;
                            } else {
                                limit = 2;
                            }
                            if (game.saveData.level < 2) {
                                limit += limit >> 1;
                            }
                        } else {
                            if (scoreGaps[bestAlternative] > 14) {
                                limit = 12;
                            } else {
                                limit = 1;
                            }
                            switch (game.saveData.level) {
                                case 0:
                                    limit = 50;
                                    break;
                                case 1:
                                    limit += limit >> 1;
                                    break;
                                case 3:
                                    limit >>= 2;
                                    break;
                            }
                        }
                        if (game.randomBelow(100) < limit) {
                            // Events per piece: piece 0 plays (27, 6), piece 1 plays (27, 2) and
                            // piece 2 plays (27, 5), the same mapping as the risky branch.
                            if (bestAlternative == 0) {
                                game.scheduler.play(27, 6);
                                return;
                            }
                            if (bestAlternative == 1) {
                                game.scheduler.play(27, 2);
                            } else {
                                game.scheduler.play(27, 5);
                            }
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            return;
        }
    }

    // Decision step used when the acting player is not ready; works on the other player's pieces.
    private void decideDefense(int selfIdx) {
        int piece = -1;
        int pickIdx = 1 - selfIdx;
        int attackRisk;
        // 1-in-N odds per level for the weighted cue pick, so higher levels roll it more often.
        int[] noise = new int[]{25, 20, 14, 8};
        // pendingAction 1..5 map to events. 2..5 are the same codes set below from cues 25,
        // 23, 24 and 26.
        if (turn.pendingAction != 0 && turn.cooldown == 0) {
            // A value outside 1..5, such as the 6 set by decideOffense, matches no branch and is
            // only cleared.
            if (turn.pendingAction == 1) {
                game.scheduler.play(27, 8);
            } else if (turn.pendingAction == 2) {
                game.scheduler.playCue(25);
            } else if (turn.pendingAction == 3) {
                game.scheduler.playCue(23);
            } else if (turn.pendingAction == 4) {
                game.scheduler.playCue(24);
            } else if (turn.pendingAction == 5) {
                game.scheduler.playCue(26);
            }
            turn.pendingAction = 0;
        }
        // score each piece of the other player
        for (int piece1 = 0; piece1 < 3; piece1++) {
            int distance = classifyDistance(pickIdx, piece1);
            // The ball's target marks the focus piece. With no target, a piece of kind 5 is used
            // instead, the last one if there are several.
            if (players[pickIdx].pieces[piece1] == game.ball.getTarget()
                    || game.ball.getTarget() == null
                    && players[pickIdx].pieces[piece1].kind == 5) {
                piece = piece1;
            }
            int type = turn.pickStrength(pickIdx, piece1, false, false);
            int potential = pieceScore(pickIdx, piece1, distance, type);
            // Always scored with stance 2 and tier 1, so the strength table applies whatever the
            // real stance is.
            attackScores[piece1] = scoreMove(distance, type, potential, 2, 1);
            rawScores[piece1] = type;
            if (type == 1) {
                altScores[piece1] = scoreMove(distance, 0, potential, 2, 1);
            } else {
                altScores[piece1] = scoreMove(distance, 1, potential, 2, 1);
            }
            if (piece1 != piece && distance == 3 && type == 0) {
                endangered[piece1] = true;
                continue;
            }
            if (piece1 != piece && distance == 2 && type == 0 && game.randomBelow(12) == 0) {
                endangered[piece1] = true;
                continue;
            }
            endangered[piece1] = false;
        }
        int cue = -1;
        // cooldown decay counters
        if (turn.guardCooldown > 0) {
            turn.guardCooldown--;
        }
        if (turn.feintCooldown > 0) {
            turn.feintCooldown--;
        }
        // An attack cue is considered only when the focus piece scores above 14.
        if (piece != -1 && attackScores[piece] > 14) {
            attackRisk = 0;
            for (int defender = 0; defender < 3; defender++) {
                if (turn.markedAttackers[defender] != piece) {
                    continue;
                }
                ++attackRisk;
            }
            int attackPercent;
            // Fewer markedAttackers entries pointing at this piece give a higher chance: 100, 30 or 5
            // percent.
            if (attackRisk == 0) {
                attackPercent = 100;
            } else if (attackRisk == 1) {
                attackPercent = 30;
            } else {
                attackPercent = 5;
            }
            // While feintCooldown is positive, the attack cue cannot fire.
            if (turn.feintCooldown > 0) {
                attackPercent = 0;
            }
            if (game.randomBelow(100) < attackPercent) {
                if (piece == 0) {
                    cue = 25;
                } else if (piece == 1) {
                    cue = 23;
                } else {
                    cue = 24;
                }
            }
        }
        if (cue == -1) {
            if ((endangered[0] || endangered[1] || endangered[2])
                    && game.randomBelow(100) < 20) {
                cue = 26;
            }
            if (cue == -1 && turn.guardCooldown == 0
                    && game.randomBelow(noise[game.saveData.level]) == 0) {
                // Weights for cues 25, 23, 24 and 26 start at 5, 5, 5 and 1. The focus piece's cue
                // and the cue of any piece a defender marks drop to 0; a marking defender with
                // stance 3 zeroes the cue 26 weight instead. Example: focus piece 1 and no marks
                // give 5, 0, 5, 1, so rolls 0..4 pick 25, 5..9 pick 24 and 10 picks 26.
                int basePiece = 5;
                int baseFeint = 5;
                int baseCounter = 5;
                int baseGuard = 1;
                if (piece == 0) {
                    basePiece = 0;
                } else if (piece == 1) {
                    baseFeint = 0;
                } else if (piece == 2) {
                    baseCounter = 0;
                }
                for (int defender = 0; defender < 3; defender++) {
                    for (int act = 0; act < 3; act++) {
                        if (turn.markedAttackers[defender] != act) {
                            continue;
                        }
                        if (turn.stances[defender] == 3) {
                            baseGuard = 0;
                            continue;
                        }
                        if (act == 0) {
                            basePiece = 0;
                            continue;
                        }
                        if (act == 1) {
                            baseFeint = 0;
                            continue;
                        }
                        baseCounter = 0;
                    }
                }
                int guardRoll = game.randomBelow(basePiece + baseFeint + baseCounter + baseGuard);
                if (guardRoll < basePiece) {
                    cue = 25;
                } else if (guardRoll < basePiece + baseFeint) {
                    cue = 23;
                } else if (guardRoll < basePiece + baseFeint + baseCounter) {
                    cue = 24;
                } else {
                    cue = 26;
                }
                // Three times in four, this blocks the weighted pick for the next five defense
                // decisions, because the decrement above runs before the zero test.
                if (game.randomBelow(4) != 0) {
                    turn.guardCooldown = 6;
                }
            }
        }
        // Cue codes map back to the pendingAction values dispatched at the top: 25 to 2, 23 to 3,
        // 24 to 4 and 26 to 5.
        if (cue != -1) {
            if (cue == 25) {
                turn.pendingAction = 2;
            } else if (cue == 23) {
                turn.pendingAction = 3;
            } else if (cue == 24) {
                turn.pendingAction = 4;
            } else {
                turn.pendingAction = 5;
            }
            // A cooldown that is still running is kept, so a new cue waits out the existing delay.
            if (turn.cooldown <= 0) {
                turn.cooldown = turn.rollCooldown();
            }
            // Only cooldown 1 plays at once. If some kind-5 piece of the other side is not the
            // ball's target, the cue plays only when it names the target's own piece; either way
            // the queue is cleared.
            if (turn.cooldown == 1) {
                if (game.ball.getTarget() != null
                        && (players[pickIdx].pieces[0].kind == 5 && game.ball.getTarget() != players[pickIdx].pieces[0]
                        || players[pickIdx].pieces[1].kind == 5 && game.ball.getTarget() != players[pickIdx].pieces[1]
                        || players[pickIdx].pieces[2].kind == 5 && game.ball.getTarget() != players[pickIdx].pieces[2])) {
                    if (game.ball.getTarget() == players[pickIdx].pieces[0] && cue == 25
                            || game.ball.getTarget() == players[pickIdx].pieces[1] && cue == 23
                            || game.ball.getTarget() == players[pickIdx].pieces[2] && cue == 24) {
                        game.scheduler.playCue(cue);
                    }
                    turn.pendingAction = 0;
                    turn.cooldown = 0;
                    return;
                }
                game.scheduler.playCue(cue);
                turn.pendingAction = 0;
                turn.cooldown = 0;
            }
            return;
        }
        return;
    }

    // Picks a stance from the score difference between both players and the cursor values.
    public final int chooseStance(int selfIdx, int defaultStance) {
        int oppIdx = 1 - selfIdx;
        int bestScore = defaultStance;
        int diff;
        // Trailing by more than 7, or by 3 or more while gameClock is low, forces stance 2; these
        // checks take priority in this order.
        if ((diff = players[selfIdx].score - players[oppIdx].score) < -7 && game.gameClock < 60000
                || diff <= -3 && game.gameClock < 30000) {
            bestScore = 2;
        } else if (diff > 0 && diff < 4 && game.gameClock < game.shotClock) {
            bestScore = 3;
        } else if (game.gameClock < 2000 || game.shotClock < 2000) {
            bestScore = 4;
        } else if (diff > 7 && game.gameClock < 60000 || diff > 3 && game.gameClock < 30000) {
            bestScore = 0;
        } else if ((game.gameClock < 5000 || game.shotClock < 5000) && bestScore == 0) {
            bestScore = 1;
        }
        return bestScore;
    }

    // Weighted roll for the given piece; returns 1 or 0.
    public final int rollHit(int piece, int selfIdx, int intent) {
        int distanceClass = classifyDistance(selfIdx, piece);
        // The default is 1 in 5. CPU players get 1 in 25 at level 0, 1 in 10 at level 1 and 1 in 3
        // at level 3; level 2 keeps 5.
        int oneIn = 5;
        if (players[selfIdx].isCpu) {
            if (game.saveData.level == 0) {
                oneIn = 25;
            } else if (game.saveData.level == 1) {
                oneIn = 10;
            } else if (game.saveData.level == 3) {
                oneIn = 3;
            }
        }
        int type;
        // One time in oneIn a fresh strength is picked; otherwise the stored turn.markedAtCatch is reused.
        // CPU players at higher levels refresh more often.
        if (game.randomBelow(oneIn) == 0) {
            type = turn.pickStrength(selfIdx, piece, false, false);
        } else {
            type = turn.markedAtCatch;
        }
        // + binds tighter than &, so this tests whether the combined score is a multiple of 4.
        if (players[selfIdx].isCpu && type > 0 && (players[selfIdx].score
                + players[1 - selfIdx].score & 3) == 0) {
            game.tickCount = 1;
        }
        if (game.tickCount == 7 && type > 0) {
            game.tickCount = 0;
        }
        int potential = pieceScore(selfIdx, piece, distanceClass, type);
        if (players[selfIdx].isCpu && potential < 5) {
            game.tickCount = 3;
        }
        int score = turn.adjustedPotential(potential, players[selfIdx].isCpu, game.saveData.level);
        int base;
        int perPoint;
        int cap;
        // Class 0 has its own table, class 2 another, and classes 1 and 3 share the last; type 0
        // always gets the higher base and cap. Example: class 2, type 0 and score 5 give 72 + 20 =
        // 92, under the cap of 98.
        if (distanceClass == 0) {
            if (type == 0) {
                base = 40;
                perPoint = 6;
                cap = 90;
            } else {
                base = 0;
                perPoint = 4;
                cap = 25;
            }
        } else if (distanceClass == 2) {
            if (type == 0) {
                base = 72;
                perPoint = 4;
                cap = 98;
            } else {
                base = 50;
                perPoint = 5;
                cap = 95;
            }
        } else if (type == 0) {
            base = 50;
            perPoint = 5;
            cap = 95;
        } else {
            base = 15;
            perPoint = 3;
            cap = 40;
        }
        int chance;
        if ((chance = base + score * perPoint) > cap) {
            chance = cap;
        }
        // intent is scaled like the shooter value in decideOffense and cut using the same 600,
        // 1500 and 3200 bands. Example: a non-CPU chance of 92 with intent 2000 loses a quarter,
        // 92 - 23 = 69.
        int distance = intent;
        if (intent < 0) {
            int magnitude;
            distance = (magnitude = -distance) - (magnitude >> 2);
        }
        if (distance > 600) {
            if (distance < 1500) {
                if (players[selfIdx].isCpu && game.saveData.level == 3) {
                    chance -= chance >> 2;
                } else {
                    chance -= chance >> 3;
                }
            } else if (distance < 3200) {
                if (players[selfIdx].isCpu && game.saveData.level == 3) {
                    chance >>= 1;
                } else {
                    chance -= chance >> 2;
                }
            } else {
                chance >>= 2;
            }
            if (players[selfIdx].isCpu && distance >= 1500) {
                game.tickCount = 2;
            }
        }
        int guardTotal;
        // For CPU players with total guard above 3, a piece holding more than half of that total
        // loses chance by its excess over half: under 3 loses an eighth, under 6 a quarter, under
        // 8 a half, otherwise three quarters. Example: guards 6, 1 and 1 give half 4 and excess 2,
        // an eighth.
        if (players[selfIdx].isCpu && (guardTotal = players[selfIdx].pieces[0].guard
                + players[selfIdx].pieces[1].guard
                + players[selfIdx].pieces[2].guard) > 3) {
            if (players[selfIdx].pieces[piece].guard > guardTotal >> 1) {
                int excess;
                if ((excess = players[selfIdx].pieces[piece].guard - (guardTotal >> 1)) < 3) {
                    chance -= chance >> 3;
                } else if (excess < 6) {
                    chance -= chance >> 2;
                } else if (excess < 8) {
                    chance >>= 1;
                } else {
                    chance >>= 2;
                }
                game.tickCount = 4;
            }
            // For class 0, a counter total above three quarters of guardTotal leaves a quarter of
            // the chance, and one above half leaves half.
            if (distanceClass == 0) {
                int counterTotal;
                if ((counterTotal = players[selfIdx].pieces[0].counter + players[selfIdx].pieces[1].counter + players[selfIdx].pieces[2].counter) > (guardTotal >> 1) + (guardTotal >> 2)) {
                    chance >>= 2;
                } else if (counterTotal > guardTotal >> 1) {
                    chance >>= 1;
                }
            }
        }
        if (game.randomBelow(100) >= chance) {
            return 0;
        }
        return 1;
    }

    // Buckets a piece's distance: 0 is the farthest class, 3 the nearest.
    private int classifyDistance(int selfIdx, int piece) {
        int distance;
        int distanceClass;
        if ((distance = turn.distanceTo(players[selfIdx].pieces[piece].getX(),
                players[selfIdx].pieces[piece].getY())) >= GameState.lineGap) {
            distanceClass = 0;
        } else if (distance <= GameState.depthLimit) {
            distanceClass = 3;
        } else if (distance <= GameState.spacing) {
            distanceClass = 2;
        } else {
            distanceClass = 1;
        }
        return distanceClass;
    }

    // Per-piece score for the given distance class and type.
    private int pieceScore(int selfIdx, int piece, int set, int type) {
        int score = 9;
        if (set == 0 || set == 1) {
            score = players[selfIdx].pieces[piece].power;
        } else if (set == 2) {
            score = players[selfIdx].pieces[piece].reach;
            if (type == 0) {
                if (players[selfIdx].pieces[piece].power > score) {
                    score = players[selfIdx].pieces[piece].power;
                }
                if (score < 6) {
                    score = 6;
                }
            }
        }
        return score;
    }

    // Compose a tactical score for a piece candidate; the stance argument is not used.
    private int scoreMove(int distanceClass, int type, int potential, int stanceChoice, int tier) {
        // type and distanceClass index these four-entry tables, so both must be 0..3.
        int[] attackType = new int[]{20, -5, -15, -100};
        int[] attackWeight = new int[]{30, -100, -100, -100};
        int[] defenseType = new int[]{20, -2, 8, 20};
        int[] strength = new int[]{10, 0, 10, 20};
        int[] stance = new int[]{-10, 10, 15, 25};
        // early has ten entries, with 0 at indices 0 and 5; low potentials subtract and high ones
        // add.
        int[] early = new int[10];
        early[1] = -12;
        early[2] = -11;
        early[3] = -10;
        early[4] = -1;
        early[6] = 1;
        early[7] = 10;
        early[8] = 11;
        early[9] = 12;
        int central = attackType[type];
        // Both clocks above 8000 subtract 15 shifted left by type, which is 30, 60 or 120 for
        // types 1..3. Both above 6250 subtract 8 shifted by type instead.
        if (type > 0) {
            if (game.shotClock > 8000 && game.gameClock > 8000) {
                central -= 15 << type;
            } else if (game.shotClock > 6250 && game.gameClock > 6250) {
                central -= 8 << type;
            }
        }
        int total;
        // Example: class 2, type 0, tier 1 and potential 8 give 20 + 10 + 11 = 41, enough for the
        // 75 percent floor in decideOffense.
        switch (tier) {
            case 0:
                total = central + stance[distanceClass];
                break;
            case 2:
                total = central + defenseType[distanceClass];
                break;
            case 3:
                // Tier 3 gives -100 for every distance class except 0.
                total = central + attackWeight[distanceClass];
                break;
            default:
                total = central + strength[distanceClass];
                break;
        }
        if (distanceClass != 3) {
            // potential indexes early here, so pieceScore must return 0..9 for classes 0..2.
            total += early[potential];
        }
        return total;
    }

    // Selects the given piece and rolls its charge level.
    private void startPhase(int piece) {
        int roll;
        int[] attack = new int[]{75, 85, 90, 95};
        int[] window = new int[]{20, 13, 9, 5};
        int[] strength = new int[]{4, 1, 1, 0};
        game.scheduler.play(27, 8);
        turn.shooter = piece;
        if ((roll = game.randomBelow(100)) < attack[game.saveData.level]) {
            turn.chargeLevel = 0;
        } else if (roll < attack[game.saveData.level] + window[game.saveData.level]) {
            turn.chargeLevel = 601;
        } else if (roll < attack[game.saveData.level] + window[game.saveData.level] + strength[game.saveData.level]) {
            turn.chargeLevel = 1501;
        } else {
            turn.chargeLevel = 3201;
        }
    }

    // Counts enemy pieces that are not much farther from the anchor piece than the target
    // and lie in about the same direction.
    private int countThreats(int selfIdx, int target, int dest) {
        int threatCount;
        int enemyIdx = 1 - selfIdx;
        threatCount = 0;
        int anchorX = players[selfIdx].pieces[dest].getX();
        int anchorY = players[selfIdx].pieces[dest].getY();
        int anchorDist = turn.distance(anchorX, anchorY, players[selfIdx].pieces[target].getX(),
                players[selfIdx].pieces[target].getY());
        int targetDir = directionCode(players[selfIdx].pieces[target].getX() - anchorX,
                players[selfIdx].pieces[target].getY() - anchorY);
        for (int piece = 0; piece < 3; piece++) {
            int enemyDist;
            if (anchorDist < (enemyDist = turn.distance(anchorX, anchorY,
                    players[enemyIdx].pieces[piece].getX(), players[enemyIdx].pieces[piece].getY()))
                    - MathUtil.toFixed(4)) {
                continue;
            }
            int enemyDir = directionCode(players[enemyIdx].pieces[piece].getX() - anchorX,
                    players[enemyIdx].pieces[piece].getY() - anchorY);
            if (targetDir == enemyDir) {
                threatCount += 5;
                continue;
            }
            // enemyMag is the absolute sector difference. Below 2 or above 14 means adjacent,
            // which treats sectors 15 and 0 as neighbours.
            int enemyMag = targetDir > enemyDir ? targetDir - enemyDir : enemyDir - targetDir;
            if (enemyMag < 2 || enemyMag > 14) {
                ++threatCount;
            } else if (anchorDist < 0 && dest == 0 && (enemyMag < 3 || enemyMag > 11)) {
                ++threatCount;
            }
        }
        return threatCount;
    }

    // Direction of an offset as one of 16 sectors: 0 is +x, 4 is +y, 8 is -x, 12 is -y.
    private int directionCode(int x, int y) {
        // The origin (0, 0) falls into this test and returns 12.
        if (x == 0) {
            return y <= 0 ? 12 : 4;
        }
        if (y == 0) {
            return x <= 0 ? 8 : 0;
        }
        int sx = 1;
        int ax = x;
        if (x < 0) {
            sx = -1;
            ax = -ax;
        }
        int sy = 1;
        int ay = y;
        if (y < 0) {
            sy = -1;
            ay = -ay;
        }
        int n;
        // The shift sums approximate ratios of about 0.195 and 0.664, splitting each quadrant into
        // five bands n = 0..4 running from the x axis to the y axis.
        if (ay < (ax >> 3) + (ax >> 4) + (ax >> 7)) {
            n = 0;
        } else if (ay < (ax >> 1) + (ax >> 3) + (ax >> 5) + (ax >> 7)) {
            n = 1;
        } else if (ax < (ay >> 3) + (ay >> 4) + (ay >> 7)) {
            n = 4;
        } else if (ax < (ay >> 1) + (ay >> 3) + (ay >> 5) + (ay >> 7)) {
            n = 3;
        } else {
            n = 2;
        }
        // n is then mirrored into its quadrant. Example: x = 10, y = -3 gives n = 1, then 16 - 1 =
        // 15; x = -10, y = -10 gives n = 2, then 2 + 8 = 10.
        if (n == 0 || n == 4) {
            if (n == 0) {
                if (sx == -1) {
                    n = 8;
                }
            } else if (sy == -1) {
                n = 12;
            }
        } else if (sx == 1) {
            if (sy == -1) {
                n = 16 - n;
            }
        } else if (sy == 1) {
            n = 8 - n;
        } else {
            n += 8;
        }
        return n;
    }
}
