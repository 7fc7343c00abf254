/*
 * Draws the egg's looping sprite animations on a GameCanvas, one screen update per call, and maps
 * an Egg's state values to an animation code in pickAnimation. Each animation pairs a reset or
 * start method, which zeroes that animation's slot in sequenceState, with a run method that
 * resumes a small state machine from that slot, draws at most one frame and returns true, or
 * returns false once it reaches its final state. runSequence and runHatch pick an inner animation
 * by mode and keep calling its run method while it returns true. Most animations share the tick
 * and frame fields and the image loaded by setMode, and most read the GameCanvas stage tables at
 * [mode - 1][variant].
 */
import javax.microedition.lcdui.Image;

public final class EggAnimator {

    /**
     * Receives every draw call; its midlet and gameValues are also changed by some animations, for
     * example setScreen(0, true) when charge, burst, cycle, eating and dropping reach their end
     * steps.
     */
    private GameCanvas canvas;
    /**
     * Replaced by each loadImage call; it stays null until setMode is first called with a mode
     * other than the current one.
     */
    public Image img;

    /**
     * Second index into every GameCanvas stage table; after changing it, loadImage must be called
     * because setMode does not reload when the mode is unchanged.
     */
    public int variant;
    /**
     * Starts at -1, meaning no image; the stageTiles paths index with mode - 1, so they need a
     * mode of at least 1.
     */
    private int mode;
    /**
     * Two-phase pose index for most animations (0 or 1), four-phase in runRotate, and a frame-row
     * offset of up to 2 in runCycle.
     */
    private int frame;
    /**
     * Shared frame timer; since every animation resets and advances this same field, interleaving
     * two animations makes them share one timer.
     */
    private int tick;
    /**
     * Read only by runSequence, where 2 selects the swing animation instead of bob.
     */
    private int style;
    /**
     * Scratch values, one group per animation: 0-1 bob, 2-3 drift, 4-6 spin, 7-8 flash, 9 charge,
     * 10 burst, 11-13 cycle, 14-15 eating, 16-17 dropping, 18 intro progress.
     */
    public int counters[] = new int[19];
    /**
     * Resume point of each state machine, indexed by machine: 1 runSequence, 2 pulse, 3 swing, 4
     * bob, 5 drift, 6 spin, 7 rotate, 8 flash, 9 charge, 10 hatch, 11 burst, 12 cycle, 13 eating,
     * 14 sleep, 15 dropping, 16 intro; slot 0 is not read here.
     */
    private short sequenceState[] = new short[17];
    /**
     * Base row into stageFrames for runSwing, set by startSwing.
     */
    private int xBase[] = new int[1];
    /**
     * stageTiles indices of the two position values runSwing reads for pose 0; pose 1 reads two
     * slots further on.
     */
    private int offsets[] = new int[2];
    /**
     * Slot 0 is the first drawHeader argument for swing, slots 1 to 3 are the direction of bob,
     * drift and spin (true while moving down), and slot 4 selects the eating sprite set.
     */
    private boolean flags[] = new boolean[5];

    /**
     * Leaves img null and style 0; no animation can draw from the stage tables until setMode has
     * given a mode and loaded an image.
     */
    public EggAnimator(GameCanvas gamecanvas) {
        canvas = gamecanvas;
        mode = -1;
        frame = 0;
        variant = 0;
        tick = 0;
    }

    // Set animation mode and load corresponding image
    public final void setMode(int newMode, int newStyle) {
        // Returning early also skips the style assignment, so a call that only changes style while
        // the mode stays the same has no effect.
        if (mode == newMode) return;
        mode = newMode;
        style = newStyle;
        // Reloads using the current variant, so the image always matches the new mode.
        loadImage();
    }

    // Load egg image for current mode and variant
    public final void loadImage() {
        // Mode -1 is the constructor's state, which has no image to load; img keeps whatever it
        // held.
        if (mode == -1) return;
        // Drops the old image reference before loading the new one, so if loadEggImage throws, img
        // is left null rather than stale.
        img = null;
        img = GameCanvas.loadEggImage(mode, variant);
    }

    // Select next animation based on game state
    public final int pickAnimation(Egg egg) {
        int result;
        int roll;
        // 9 is the result for mode 1 and any mode that none of the checks below handles.
        result = 9;
        if (mode == 0) result = 1;
        if (mode == 2) {
            // A nonzero state[245] forces code 4 without a random roll.
            if (egg.state[245] != 0) result = 4;
            else {
                roll = GameCanvas.randomInt(1, 100);
                // The roll is compared with state[261] as a percentage threshold: with state[261]
                // = 30, a roll of 25 gives 3 and a roll of 80 gives 4.
                if (roll <= egg.state[261]) result = 3;
                else result = 4;
            }
        }
        if (mode == 3) {
            // Rolled before the checks so the 8 versus 5 choice below can use it; the first
            // matching condition wins.
            roll = GameCanvas.randomInt(1, 100);
            // Code 6 needs several state values below 2 and state[268] equal to 0.
            if (egg.state[261] < 2 && egg.state[264] < 2 && egg.state[266] < 2 && egg.state[268] < 1) result = 6;
            else if (egg.state[246] < 2 && egg.state[268] < 2 && egg.state[266] < 2 && egg.state[264] < 2 && egg.state[262] < 2) result = 7;
            else if (roll <= 50 && egg.state[266] < 4 && egg.state[264] < 4 && egg.state[262] < 4) result = 8;
            else if (roll > 50 && egg.state[266] < 4 && egg.state[264] < 4 && egg.state[263] < 4) result = 5;
            else if (egg.state[240] == 0 && egg.state[267] < 4 && egg.state[265] < 4) result = 10;
            else result = 9;
        }
        if (mode == 4) {
            // Mode 4 uses the same tail as mode 3 without the roll, so 8 always takes priority
            // over 5 when both conditions hold.
            if (egg.state[266] < 4 && egg.state[264] < 4 && egg.state[262] < 4) result = 8;
            else if (egg.state[266] < 4 && egg.state[264] < 4 && egg.state[263] < 4) result = 5;
            else if (egg.state[240] == 0 && egg.state[267] < 4 && egg.state[265] < 4) result = 10;
            else result = 9;
        }
        if (mode == 5) {
            result = 14;
            // 11 replaces 14 only when state[261] is below 2 and state[266] and state[264] are
            // both exactly 0.
            if (egg.state[261] < 2 && egg.state[266] == 0 && egg.state[264] == 0) result = 11;
        }
        return result;
    }

    // Reset the main animation sequence
    public final void resetSequence() {
        // Must be called before the first runSequence; afterwards the machine stays inside
        // whichever animation it entered.
        sequenceState[1] = 0;
    }

    // Run the main animation sequence state machine
    public final boolean runSequence() {
        // Cases that break run the next state in the same call; cases that return true yield until
        // the next call, so each call draws at most one frame.
        do {
            switch (sequenceState[1]) {
            case 0: // Choose animation
                // Cases 0, 3, 6, 9, 12, 15 and 18 form a chain: each tests one condition and jumps
                // ahead three states when it fails, ending with bob as the default.
                if (mode != 0) {
                    sequenceState[1] = 3;
                } else {
                    // Starting tick at 6 makes the first draw flip the pose at once, so frame 0
                    // shows for one call and each later pose for seven.
                    tick = 6;
                    frame = 0;
                    sequenceState[1]++;
                }
                break;

            case 1: // Mode 0 animation
                canvas.drawHeader(true, true, true);
                if (frame == 0) {
                    // Mode 0 reads its position from stageMeta and its clip values from stageData
                    // instead of stageTiles, so it does not depend on mode - 1.
                    canvas.drawImageClipped(img, GameCanvas.stageMeta[variant][0], GameCanvas.stageMeta[variant][1], GameCanvas.stageData[variant][frame][2], GameCanvas.stageData[variant][frame][3], GameCanvas.stageData[variant][frame][0], GameCanvas.stageData[variant][frame][1]);
                } else {
                    // Pose 1 takes the second position pair, stageMeta slots 2 and 3, with
                    // stageData row 1.
                    canvas.drawImageClipped(img, GameCanvas.stageMeta[variant][2], GameCanvas.stageMeta[variant][3], GameCanvas.stageData[variant][frame][2], GameCanvas.stageData[variant][frame][3], GameCanvas.stageData[variant][frame][0], GameCanvas.stageData[variant][frame][1]);
                }
                canvas.drawMenuFrame(true);
                // Seven calls per pose: tick counts 0 to 6, and the call that finds 6 resets it
                // and flips the pose.
                if (tick >= 6) {
                    tick = 0;
                    if (frame == 0) frame = 1;
                    else frame = 0;
                } else {
                    tick++;
                }
                // Stays in case 1, so the mode-0 animation repeats on every call.
                sequenceState[1] = 1;
                return true;

            case 2:
                sequenceState[1] = 20;
                break;

            case 3: // Choose animation
                // Mode 1 drives the drift animation.
                if (mode != 1) {
                    sequenceState[1] = 6;
                } else {
                    // The inner machine must be reset here, or runDrift would resume wherever it
                    // stopped last time.
                    resetDrift();
                    sequenceState[1]++;
                }
                break;

            case 4: // Drift animation
                // While runDrift draws, this machine stays in state 4 and returns true, so the
                // caller sees one frame per call.
                if (runDrift()) {
                    sequenceState[1] = 4;
                    return true;
                }
                sequenceState[1] = 5;
                break;

            case 5:
                sequenceState[1] = 20;
                break;

            case 6: // Choose animation
                // Mode 5 drives the spin animation.
                if (mode != 5) {
                    sequenceState[1] = 9;
                } else {
                    resetSpin();
                    sequenceState[1]++;
                }
                break;

            case 7: // Spin animation
                if (runSpin()) {
                    sequenceState[1] = 7;
                    return true;
                }
                sequenceState[1] = 8;
                break;

            case 8:
                sequenceState[1] = 20;
                break;

            case 9: // Choose animation
                // Mode 11 drives the four-pose rotate animation.
                if (mode != 11) {
                    sequenceState[1] = 12;
                } else {
                    resetRotate();
                    sequenceState[1]++;
                }
                break;

            case 10: // Rotate animation
                if (runRotate()) {
                    sequenceState[1] = 10;
                    return true;
                }
                sequenceState[1] = 11;
                break;

            case 11:
                sequenceState[1] = 20;
                break;

            case 12: // Choose animation
                // Mode 12 drives the pulse animation.
                if (mode != 12) {
                    sequenceState[1] = 15;
                } else {
                    resetPulse();
                    sequenceState[1]++;
                }
                break;

            case 13: // Pulse animation
                if (runPulse()) {
                    sequenceState[1] = 13;
                    return true;
                }
                sequenceState[1] = 14;
                break;

            case 14:
                sequenceState[1] = 20;
                break;

            case 15: // Choose animation
                // Reached only for modes not matched above; style 2 chooses swing, anything else
                // falls through to bob.
                if (style != 2) {
                    sequenceState[1] = 18;
                } else {
                    // Frame base 0 with offsets 17 and 18 makes swing read stageTiles 17 and 18
                    // with frame row 0 for pose 0, and 19 and 20 with row 1 for pose 1.
                    startSwing(0, 17, 18, true);
                    sequenceState[1]++;
                }
                break;

            case 16: // Swing animation
                if (runSwing()) {
                    sequenceState[1] = 16;
                    return true;
                }
                sequenceState[1] = 17;
                break;

            case 17:
                sequenceState[1] = 20;
                break;

            case 18: // Choose animation
                // Bob is the default for every mode and style the chain did not match.
                resetBob();
                sequenceState[1]++;
                break;

            case 19: // Bob animation
                if (runBob()) {
                    sequenceState[1] = 19;
                    return true;
                }
                sequenceState[1] = 20;
                break;

            case 20:
                // Returned on every later call until resetSequence sets state 0 again.
                return false;
            }
        } while (true);
    }

    // Reset pulse animation
    public final void resetPulse() {
        // Must precede runPulse so that case 0 resets the pose and timer.
        sequenceState[2] = 0;
    }

    // Run pulse animation
    public final boolean runPulse() {
        do {
            switch (sequenceState[2]) {
            case 0:
                tick = 6;
                frame = 0;
                sequenceState[2]++;
                break;

            case 1:
                // Drawing goes through canvas.drawFrame, which takes the pose and variant directly
                // instead of stage table values.
                canvas.drawFrame(img, frame, variant);
                if (tick >= 6) {
                    // Pose alternates 0, 1, 0 with the same seven-call timing as the other
                    // two-pose animations.
                    frame++;
                    frame %= 2;
                    tick = 0;
                } else {
                    tick++;
                }
                sequenceState[2] = 1;
                return true;

            case 2:
                canvas.gameValues[19] = 0;
                sequenceState[2]++;
                return true;

            case 3:
                return false;
            }
        } while (true);
    }

    // Start swing animation with given frame base and tile offsets
    public final void startSwing(int frameBase, int firstOffset, int secondOffset, boolean flag) {
        // Only one swing can be configured at a time, since the parameters live in single fields.
        sequenceState[3] = 0;
        xBase[0] = frameBase;
        offsets[0] = firstOffset;
        offsets[1] = secondOffset;
        // Passed as the first drawHeader argument on every swing frame.
        flags[0] = flag;
    }

    // Run swing animation
    public final boolean runSwing() {
        do {
            switch (sequenceState[3]) {
            case 0:
                tick = 6;
                frame = 0;
                sequenceState[3]++;
                break;

            case 1:
                canvas.drawHeader(flags[0], true, true);
                // Pose 1 reads stageTiles two slots after each offset and stageFrames one row
                // after xBase; with offsets 17 and 18 that is slots 19 and 20.
                canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][offsets[0] + frame * 2],
                        GameCanvas.stageTiles[mode - 1][variant][offsets[1] + frame * 2],
                        GameCanvas.stageFrames[mode - 1][variant][xBase[0] + frame][2], GameCanvas.stageFrames[mode - 1][variant][xBase[0] + frame][3],
                        GameCanvas.stageFrames[mode - 1][variant][xBase[0] + frame][0], GameCanvas.stageFrames[mode - 1][variant][xBase[0] + frame][1]);
                canvas.drawMenuFrame(true);
                if (tick >= 6) {
                    tick = 0;
                    // Flips every seven calls after the first; the state stays 1, so swing keeps
                    // drawing for as long as it is called.
                    frame = (frame + 1) % 2;
                } else {
                    tick++;
                }
                sequenceState[3] = 1;
                return true;

            case 2:
                return false;
            }
        } while (true);
    }

    // Reset bob animation
    public final void resetBob() {
        sequenceState[4] = 0;
    }

    // Run bob animation
    public final boolean runBob() {
        do {
            switch (sequenceState[4]) {
            case 0:
                tick = 6;
                frame = 0;
                counters[0] = 0;
                // Starts midway between stageTiles 17 and 19; integer division rounds down, so 10
                // and 31 give 20.
                counters[1] = (GameCanvas.stageTiles[mode - 1][variant][17] + GameCanvas.stageTiles[mode - 1][variant][19]) / 2;
                // false means moving up, drawn with stageTiles 22 or 24 and frame rows 2 or 3;
                // true means moving down, drawn with stageTiles 18 or 20 and rows 0 or 1.
                flags[1] = false;
                sequenceState[4]++;
                break;

            case 1:
                canvas.drawHeader(true, true, true);
                if (flags[1]) {
                    canvas.drawImageClipped(img, counters[1], GameCanvas.stageTiles[mode - 1][variant][18 + frame * 2], GameCanvas.stageFrames[mode - 1][variant][0 + frame][2],
                            GameCanvas.stageFrames[mode - 1][variant][0 + frame][3], GameCanvas.stageFrames[mode - 1][variant][0 + frame][0], GameCanvas.stageFrames[mode - 1][variant][0 + frame][1]);
                } else {
                    canvas.drawImageClipped(img, counters[1], GameCanvas.stageTiles[mode - 1][variant][22 + frame * 2], GameCanvas.stageFrames[mode - 1][variant][2 + frame][2],
                            GameCanvas.stageFrames[mode - 1][variant][2 + frame][3], GameCanvas.stageFrames[mode - 1][variant][2 + frame][0], GameCanvas.stageFrames[mode - 1][variant][2 + frame][1]);
                }
                canvas.drawMenuFrame(true);
                if (tick >= 6) {
                    // The pose flips only on every second timer expiry, so each pose lasts about
                    // two moves while the position changes every expiry.
                    if (counters[0] == 0) {
                        counters[0]++;
                    } else {
                        counters[0] = 0;
                        frame = (frame + 1) % 2;
                    }
                    if (flags[1]) {
                        // Moving down ends at or below stageTiles 17, then jumps to stageTiles 21
                        // and turns back up.
                        if (counters[1] <= GameCanvas.stageTiles[mode - 1][variant][17]) {
                            flags[1] = false;
                            counters[1] = GameCanvas.stageTiles[mode - 1][variant][21];
                        } else {
                            // Step size is twice stageTiles 0; with a step of 4 and bounds 10 and
                            // 40, values run 40, 36 down to 8, then reset to slot 21.
                            counters[1] -= GameCanvas.stageTiles[mode - 1][variant][0] * 2;
                        }
                    } else if (counters[1] >= GameCanvas.stageTiles[mode - 1][variant][23]) {
                        flags[1] = true;
                        counters[1] = GameCanvas.stageTiles[mode - 1][variant][23];
                    } else {
                        counters[1] += GameCanvas.stageTiles[mode - 1][variant][0] * 2;
                    }
                    tick = 0;
                } else {
                    tick++;
                }
                sequenceState[4] = 1;
                return true;

            case 2:
                return false;
            }
        } while (true);
    }

    // Reset drift animation
    public final void resetDrift() {
        sequenceState[5] = 0;
    }

    // Run drift animation (moves back and forth between two tile positions)
    public final boolean runDrift() {
        do {
            switch (sequenceState[5]) {
            case 0:
                tick = 6;
                frame = 0;
                counters[2] = 0;
                // Same midpoint start as bob, but drift always draws with stageTiles 18 or 20 and
                // frame rows 0 or 1 whatever the direction.
                counters[3] = (GameCanvas.stageTiles[mode - 1][variant][17] + GameCanvas.stageTiles[mode - 1][variant][19]) / 2;
                flags[2] = false;
                sequenceState[5]++;
                break;

            case 1:
                canvas.drawHeader(true, true, true);
                canvas.drawImageClipped(img, counters[3], GameCanvas.stageTiles[mode - 1][variant][18 + frame * 2], GameCanvas.stageFrames[mode - 1][variant][0 + frame][2],
                        GameCanvas.stageFrames[mode - 1][variant][0 + frame][3], GameCanvas.stageFrames[mode - 1][variant][0 + frame][0], GameCanvas.stageFrames[mode - 1][variant][0 + frame][1]);
                canvas.drawMenuFrame(true);
                if (tick >= 6) {
                    if (counters[2] == 0) {
                        counters[2]++;
                    } else {
                        counters[2] = 0;
                        frame = (frame + 1) % 2;
                    }
                    // Unlike bob, drift bounces between stageTiles 17 and 19 and keeps stepping on
                    // the turning update instead of jumping to another slot.
                    if (flags[2]) {
                        if (counters[3] <= GameCanvas.stageTiles[mode - 1][variant][17]) {
                            flags[2] = false;
                            // Turning adds a step, so with bound 10 and step 4, positions run 12,
                            // 8, 12: the turn overshoots the bound by up to one step.
                            counters[3] += GameCanvas.stageTiles[mode - 1][variant][0] * 2;
                        } else {
                            counters[3] -= GameCanvas.stageTiles[mode - 1][variant][0] * 2;
                        }
                    } else if (counters[3] >= GameCanvas.stageTiles[mode - 1][variant][19]) {
                        flags[2] = true;
                        // The top turn steps back, so with bound 30, positions run 28, 32, 28.
                        counters[3] -= GameCanvas.stageTiles[mode - 1][variant][0] * 2;
                    } else {
                        counters[3] += GameCanvas.stageTiles[mode - 1][variant][0] * 2;
                    }
                    tick = 0;
                } else {
                    tick++;
                }
                sequenceState[5] = 1;
                return true;

            case 2:
                return false;
            }
        } while (true);
    }

    // Reset spin animation
    public final void resetSpin() {
        sequenceState[6] = 0;
    }

    // Run spin animation
    public final boolean runSpin() {
        do {
            switch (sequenceState[6]) {
            case 0:
                tick = 6;
                frame = 0;
                counters[4] = 0;
                // Spin moves like bob, between the stageTiles 17 to 23 bounds, but differs in the
                // frame rows used while moving up.
                counters[5] = (GameCanvas.stageTiles[mode - 1][variant][17] + GameCanvas.stageTiles[mode - 1][variant][19]) / 2;
                flags[3] = false;
                sequenceState[6]++;
                break;

            case 1:
                canvas.drawHeader(true, true, true);
                if (flags[3]) {
                    canvas.drawImageClipped(img, counters[5], GameCanvas.stageTiles[mode - 1][variant][18 + frame * 2], GameCanvas.stageFrames[mode - 1][variant][0 + frame][2],
                            GameCanvas.stageFrames[mode - 1][variant][0 + frame][3], GameCanvas.stageFrames[mode - 1][variant][0 + frame][0], GameCanvas.stageFrames[mode - 1][variant][0 + frame][1]);
                } else {
                    // Rows used while moving up: variant 0 uses rows 0 and 1, and any other
                    // variant uses rows 2 and 3; variant 1 at pose 1 reads row 3.
                    counters[6] = 0 + frame;
                    if (variant != 0) {
                        // counters[6] is rebuilt on each upward draw, so it holds no state between
                        // calls.
                        counters[6] += 2;
                    }
                    canvas.drawImageClipped(img, counters[5], GameCanvas.stageTiles[mode - 1][variant][22 + frame * 2], GameCanvas.stageFrames[mode - 1][variant][counters[6]][2],
                            GameCanvas.stageFrames[mode - 1][variant][counters[6]][3], GameCanvas.stageFrames[mode - 1][variant][counters[6]][0], GameCanvas.stageFrames[mode - 1][variant][counters[6]][1]);
                }
                canvas.drawMenuFrame(true);
                if (tick >= 6) {
                    if (counters[4] == 0) {
                        counters[4]++;
                    } else {
                        counters[4] = 0;
                        frame = (frame + 1) % 2;
                    }
                    if (flags[3]) {
                        // Same bounce rules as bob: the bottom turn jumps to stageTiles 21, and
                        // the top is clamped to stageTiles 23.
                        if (counters[5] <= GameCanvas.stageTiles[mode - 1][variant][17]) {
                            flags[3] = false;
                            counters[5] = GameCanvas.stageTiles[mode - 1][variant][21];
                        } else {
                            counters[5] -= GameCanvas.stageTiles[mode - 1][variant][0] * 2;
                        }
                    } else if (counters[5] >= GameCanvas.stageTiles[mode - 1][variant][23]) {
                        flags[3] = true;
                        counters[5] = GameCanvas.stageTiles[mode - 1][variant][23];
                    } else {
                        counters[5] += GameCanvas.stageTiles[mode - 1][variant][0] * 2;
                    }
                    tick = 0;
                } else {
                    tick++;
                }
                sequenceState[6] = 1;
                return true;

            case 2:
                return false;
            }
        } while (true);
    }

    // Reset rotate animation
    public final void resetRotate() {
        sequenceState[7] = 0;
    }

    // Run rotate animation (cycles through four frames)
    public final boolean runRotate() {
        do {
            switch (sequenceState[7]) {
            case 0:
                tick = 6;
                frame = 0;
                sequenceState[7]++;
                break;

            case 1:
                canvas.drawHeader(true, true, true);
                // Each of the four poses has its own position pair, stageTiles 17+2f and 18+2f, so
                // poses 0 to 3 read slots 17 to 24 and stageFrames rows 0 to 3.
                canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][17 + frame * 2], GameCanvas.stageTiles[mode - 1][variant][18 + frame * 2],
                        GameCanvas.stageFrames[mode - 1][variant][0 + frame][2], GameCanvas.stageFrames[mode - 1][variant][0 + frame][3],
                        GameCanvas.stageFrames[mode - 1][variant][0 + frame][0], GameCanvas.stageFrames[mode - 1][variant][0 + frame][1]);
                canvas.drawMenuFrame(true);
                if (tick >= 6) {
                    // Modulo 4 cycles all four poses, each held seven calls after the first.
                    frame = (frame + 1) % 4;
                    tick = 0;
                } else {
                    tick++;
                }
                sequenceState[7] = 1;
                return true;

            case 2:
                return false;
            }
        } while (true);
    }

    // Start flash animation with given overlay type
    public final void startFlash(int overlayType) {
        sequenceState[8] = 0;
        // 1 adds sprite 12, 2 adds sprite 15, and any other value draws the egg without an
        // overlay.
        counters[7] = overlayType;
    }

    // Run flash animation
    public final boolean runFlash() {
        do {
            switch (sequenceState[8]) {
            case 0:
                tick = 6;
                frame = 0;
                // Four pose flips: the first draw flips at once, and the next three each take
                // seven calls, so 22 frames are drawn and the 23rd call returns false.
                counters[8] = 4;
                sequenceState[8]++;
                break;

            case 1:
                // Checked before drawing, so the call that finds zero draws nothing and ends the
                // animation in the same call.
                if (counters[8] <= 0) {
                    sequenceState[8] = 2;
                    break;
                }
                canvas.drawHeader(true, true, true);
                // Uses the flash slots, stageTiles 25 to 28 and stageFrames rows 4 and 5.
                canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][25 + frame * 2], GameCanvas.stageTiles[mode - 1][variant][26 + frame * 2],
                        GameCanvas.stageFrames[mode - 1][variant][4 + frame][2], GameCanvas.stageFrames[mode - 1][variant][4 + frame][3], GameCanvas.stageFrames[mode - 1][variant][4 + frame][0],
                        GameCanvas.stageFrames[mode - 1][variant][4 + frame][1]);
                if (counters[7] == 1) {
                    canvas.drawSpriteRight(12, GameCanvas.stageTiles[mode - 1][variant][3], GameCanvas.stageTiles[mode - 1][variant][4]);
                }
                if (counters[7] == 2) {
                    canvas.drawSpriteRight(15, GameCanvas.stageTiles[mode - 1][variant][11], GameCanvas.stageTiles[mode - 1][variant][12]);
                }
                canvas.drawMenuFrame(true);
                if (tick >= 6) {
                    tick = 0;
                    frame = (frame + 1) % 2;
                    counters[8]--;
                } else {
                    tick++;
                }
                sequenceState[8] = 1;
                return true;

            case 2:
                return false;
            }
        } while (true);
    }

    // Reset charge animation
    public final void resetCharge() {
        sequenceState[9] = 0;
    }

    // Run charge animation
    public final boolean runCharge() {
        do {
            switch (sequenceState[9]) {
            case 0:
                // Four pose flips give 22 drawn calls, as in flash; the 22nd call also switches
                // the screen.
                counters[9] = 4;
                tick = 6;
                frame = 0;
                sequenceState[9]++;
                break;

            case 1:
                // Unlike most animations, charge passes false as the first drawHeader argument.
                canvas.drawHeader(false, true, true);
                if (frame == 0) {
                    canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][37], GameCanvas.stageTiles[mode - 1][variant][38],
                            GameCanvas.stageFrames[mode - 1][variant][10][2], GameCanvas.stageFrames[mode - 1][variant][10][3],
                            GameCanvas.stageFrames[mode - 1][variant][10][0], GameCanvas.stageFrames[mode - 1][variant][10][1]);
                } else {
                    canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][39], GameCanvas.stageTiles[mode - 1][variant][40],
                            GameCanvas.stageFrames[mode - 1][variant][11][2], GameCanvas.stageFrames[mode - 1][variant][11][3],
                            GameCanvas.stageFrames[mode - 1][variant][11][0], GameCanvas.stageFrames[mode - 1][variant][11][1]);
                    // The sprite index depends on variant, so variant 0 uses sprite 6 and variant
                    // 1 uses 7.
                    canvas.drawSpriteLeft(6 + variant, GameCanvas.stageTiles[mode - 1][variant][41], GameCanvas.stageTiles[mode - 1][variant][42]);
                }
                canvas.drawMenuFrame(true);
                if (tick >= 6) {
                    tick = 0;
                    frame = (frame + 1) % 2;
                    counters[9]--;
                    // break rather than return lets case 2 run in this same call, right after the
                    // last frame is drawn.
                    if (counters[9] <= 0) {
                        sequenceState[9] = 2;
                        break;
                    }
                } else {
                    tick++;
                }
                sequenceState[9] = 1;
                return true;

            case 2:
                // Switches the screen once and returns true; the next call returns false, and so
                // does every later one until resetCharge.
                canvas.midlet.setScreen(0, true);
                sequenceState[9]++;
                return true;

            case 3:
                return false;
            }
        } while (true);
    }

    // Reset hatch animation
    public final void resetHatch() {
        sequenceState[10] = 0;
    }

    // Run hatch animation (choose between cycle or burst)
    public final boolean runHatch() {
        do {
            switch (sequenceState[10]) {
            case 0:
                // Mode 2 plays the four-phase cycle, and every other mode plays the shorter burst.
                if (mode != 2) {
                    sequenceState[10] = 3;
                    break;
                }
                // Each inner animation is reset just before use, so a repeated hatch starts from
                // its first frame.
                resetCycle();
                sequenceState[10]++;
                break;

            case 1:
                // Stays in state 1 while the cycle keeps drawing; a false result jumps to the end
                // via state 2.
                if (runCycle()) {
                    sequenceState[10] = 1;
                    return true;
                }
                sequenceState[10] = 2;
                break;

            case 2:
                sequenceState[10] = 5;
                break;

            case 3:
                // Reached directly from case 0 for any mode except 2.
                resetBurst();
                sequenceState[10]++;
                break;

            case 4:
                if (runBurst()) {
                    sequenceState[10] = 4;
                    return true;
                }
                sequenceState[10] = 5;
                break;

            case 5:
                return false;
            }
        } while (true);
    }

    // Reset burst animation
    public final void resetBurst() {
        sequenceState[11] = 0;
    }

    // Run burst animation
    public final boolean runBurst() {
        do {
            switch (sequenceState[11]) {
            case 0:
                tick = 6;
                frame = 0;
                // Four pose flips, ending after the 22nd drawn call like charge.
                counters[10] = 4;
                sequenceState[11]++;
                break;

            case 1:
                canvas.drawHeader(false, true, true);
                if (frame == 0) {
                    canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][43], GameCanvas.stageTiles[mode - 1][variant][44],
                            GameCanvas.stageFrames[mode - 1][variant][12][2], GameCanvas.stageFrames[mode - 1][variant][12][3],
                            GameCanvas.stageFrames[mode - 1][variant][12][0], GameCanvas.stageFrames[mode - 1][variant][12][1]);
                    // Pose 0 pairs stageTiles 43 and 44 and frame row 12 with sprite 8 + variant
                    // at stageTiles 49 and 50.
                    canvas.drawSpriteLeft(8 + variant, GameCanvas.stageTiles[mode - 1][variant][49], GameCanvas.stageTiles[mode - 1][variant][50]);
                } else {
                    canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][45], GameCanvas.stageTiles[mode - 1][variant][46],
                            GameCanvas.stageFrames[mode - 1][variant][13][2], GameCanvas.stageFrames[mode - 1][variant][13][3],
                            GameCanvas.stageFrames[mode - 1][variant][13][0], GameCanvas.stageFrames[mode - 1][variant][13][1]);
                    // Pose 1 pairs stageTiles 45 and 46 and row 13 with sprite 10 + variant at
                    // stageTiles 51 and 52.
                    canvas.drawSpriteLeft(10 + variant, GameCanvas.stageTiles[mode - 1][variant][51], GameCanvas.stageTiles[mode - 1][variant][52]);
                }
                canvas.drawMenuFrame(true);
                if (tick >= 6) {
                    frame = (frame + 1) % 2;
                    tick = 0;
                    counters[10]--;
                    if (counters[10] <= 0) {
                        sequenceState[11] = 2;
                        break;
                    }
                } else {
                    tick++;
                }
                sequenceState[11] = 1;
                return true;

            case 2:
                // Same ending as charge: switches the screen, yields once, then returns false.
                canvas.midlet.setScreen(0, true);
                sequenceState[11]++;
                return true;

            case 3:
                return false;
            }
        } while (true);
    }

    // Reset cycle animation
    public final void resetCycle() {
        sequenceState[12] = 0;
    }

    // Run cycle animation (steps through four phases)
    public final boolean runCycle() {
        do {
            switch (sequenceState[12]) {
            case 0:
                // counters[11] is the phase (0 to 4), which picks the drawing; frame is added to
                // 12 to give the stageFrames row.
                counters[11] = 0;
                counters[12] = 0;
                // Starting tick at 3 makes phase 0 draw once and move straight to phase 1.
                tick = 3;
                frame = 0;
                sequenceState[12]++;
                break;

            case 1:
                counters[13] = 12 + frame;
                // Phase 4 has no drawing case, so its remaining timer steps run with nothing new
                // drawn.
                switch (counters[11]) {
                case 0:
                    canvas.drawHeader(false, true, true);
                    canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][43], GameCanvas.stageTiles[mode - 1][variant][44],
                            GameCanvas.stageFrames[mode - 1][variant][counters[13]][2], GameCanvas.stageFrames[mode - 1][variant][counters[13]][3],
                            GameCanvas.stageFrames[mode - 1][variant][counters[13]][0], GameCanvas.stageFrames[mode - 1][variant][counters[13]][1]);
                    canvas.drawSpriteLeft(8 + variant, GameCanvas.stageTiles[mode - 1][variant][49], GameCanvas.stageTiles[mode - 1][variant][50]);
                    canvas.drawMenuFrame(true);
                    break;

                case 1:
                    canvas.drawHeader(false, true, true);
                    canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][45], GameCanvas.stageTiles[mode - 1][variant][46],
                            GameCanvas.stageFrames[mode - 1][variant][counters[13]][2], GameCanvas.stageFrames[mode - 1][variant][counters[13]][3],
                            GameCanvas.stageFrames[mode - 1][variant][counters[13]][0], GameCanvas.stageFrames[mode - 1][variant][counters[13]][1]);
                    canvas.drawSpriteLeft(10 + variant, GameCanvas.stageTiles[mode - 1][variant][51], GameCanvas.stageTiles[mode - 1][variant][52]);
                    canvas.drawMenuFrame(true);
                    break;

                case 2:
                    canvas.drawHeader(false, true, true);
                    // Phase 2 uses stageTiles 47 and 48 instead of 43 and 44 when midlet.getMode()
                    // is nonzero.
                    if (canvas.midlet.getMode() == 0) {
                        canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][43], GameCanvas.stageTiles[mode - 1][variant][44],
                                GameCanvas.stageFrames[mode - 1][variant][counters[13]][2], GameCanvas.stageFrames[mode - 1][variant][counters[13]][3],
                                GameCanvas.stageFrames[mode - 1][variant][counters[13]][0], GameCanvas.stageFrames[mode - 1][variant][counters[13]][1]);
                    } else {
                        canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][47], GameCanvas.stageTiles[mode - 1][variant][48],
                                GameCanvas.stageFrames[mode - 1][variant][counters[13]][2], GameCanvas.stageFrames[mode - 1][variant][counters[13]][3],
                                GameCanvas.stageFrames[mode - 1][variant][counters[13]][0], GameCanvas.stageFrames[mode - 1][variant][counters[13]][1]);
                    }
                    canvas.drawSpriteLeft(8 + variant, GameCanvas.stageTiles[mode - 1][variant][49], GameCanvas.stageTiles[mode - 1][variant][50]);
                    canvas.drawMenuFrame(true);
                    break;

                case 3:
                    canvas.drawHeader(false, true, true);
                    canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][45], GameCanvas.stageTiles[mode - 1][variant][46],
                            GameCanvas.stageFrames[mode - 1][variant][counters[13]][2], GameCanvas.stageFrames[mode - 1][variant][counters[13]][3],
                            GameCanvas.stageFrames[mode - 1][variant][counters[13]][0], GameCanvas.stageFrames[mode - 1][variant][counters[13]][1]);
                    canvas.drawSpriteLeft(10 + variant, GameCanvas.stageTiles[mode - 1][variant][51], GameCanvas.stageTiles[mode - 1][variant][52]);
                    canvas.drawMenuFrame(true);
                    break;
                }
                // Below 3, case 8 increments tick and yields, and case 9 yields once more, so the
                // drawing is redrawn on every other call.
                if (tick < 3) {
                    sequenceState[12] = 8;
                    break;
                }
                // Cases 2 to 5 find the current phase by checking one value each, passing along to
                // the next case when it does not match.
                if (counters[11] != 0) {
                    sequenceState[12] = 2;
                    break;
                }
                counters[11]++;
                // Phase 1 uses frame row 13.
                frame = 1;
                sequenceState[12] = 6;
                break;

            case 2:
                if (counters[11] != 1) {
                    sequenceState[12] = 3;
                    break;
                }
                // Phase 2 goes back to frame row 12.
                frame = 0;
                counters[11]++;
                sequenceState[12] = 6;
                break;

            case 3:
                if (counters[11] != 2) {
                    sequenceState[12] = 4;
                    break;
                }
                // Phase 3 uses frame row 13 when midlet.getMode() is 0 and row 14 otherwise, like
                // the tile choice in phase 2.
                if (canvas.midlet.getMode() == 0) frame = 1;
                else frame = 2;
                counters[11]++;
                sequenceState[12] = 6;
                break;

            case 4:
                if (counters[11] != 3) {
                    sequenceState[12] = 5;
                    break;
                }
                // Phase 4 resets the row to 12, though it draws nothing.
                frame = 0;
                counters[11]++;
                sequenceState[12] = 6;
                break;

            case 5:
                if (counters[11] != 4) {
                    sequenceState[12] = 6;
                    break;
                }
                // After phase 4's timer runs out, the hatch is reset, the screen is switched, and
                // state 10 returns false in this same call.
                resetHatch();
                canvas.midlet.setScreen(0, true);
                sequenceState[12] = 10;
                break;

            case 6:
                // Restarts the timer for the new phase; with tick 0, each of phases 1 to 3 is
                // drawn on four alternate calls.
                tick = 0;
                sequenceState[12]++;
                return true;

            case 7:
                // Case 7 leads through case 9, so the call after a phase change draws nothing and
                // only returns to case 1.
                sequenceState[12] = 9;
                break;

            case 8:
                // The timer advances on the same call that drew the drawing.
                tick++;
                sequenceState[12]++;
                return true;

            case 9:
                sequenceState[12] = 1;
                return true;

            case 10:
                return false;
            }
        } while (true);
    }

    // Start eating animation
    public final void startEating(boolean flag) {
        sequenceState[13] = 0;
        // true chooses sprites 12, 13 and 14, while false chooses sprites 15, 16 and 17, each at
        // its own stageTiles positions.
        flags[4] = flag;
    }

    // Run eating animation
    public final boolean runEating() {
        do {
            switch (sequenceState[13]) {
            case 0:
                // Case 0 runs only once per startEating; frame is not reset here.
                tick = 6;
                counters[14] = 0;
                sequenceState[13]++;
                break;

            case 1:
                // The row alternates 15 and 16 with the step, so even steps use row 15 and odd
                // steps use row 16.
                counters[15] = 15 + counters[14] % 2;
                canvas.drawHeader(true, true, true);
                // Steps 0 to 7 alternate the egg between the stageTiles 53/54 and 55/56 positions;
                // the overlay sprite changes every two steps and is absent at steps 6 and 7.
                switch (counters[14]) {
                case 0:
                    canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][53], GameCanvas.stageTiles[mode - 1][variant][54],
                            GameCanvas.stageFrames[mode - 1][variant][counters[15]][2], GameCanvas.stageFrames[mode - 1][variant][counters[15]][3],
                            GameCanvas.stageFrames[mode - 1][variant][counters[15]][0], GameCanvas.stageFrames[mode - 1][variant][counters[15]][1]);
                    if (flags[4]) {
                        canvas.drawSpriteRight(12, GameCanvas.stageTiles[mode - 1][variant][1], GameCanvas.stageTiles[mode - 1][variant][2]);
                    } else {
                        canvas.drawSpriteRight(15, GameCanvas.stageTiles[mode - 1][variant][9], GameCanvas.stageTiles[mode - 1][variant][10]);
                    }
                    break;

                case 1:
                    canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][55], GameCanvas.stageTiles[mode - 1][variant][56],
                            GameCanvas.stageFrames[mode - 1][variant][counters[15]][2], GameCanvas.stageFrames[mode - 1][variant][counters[15]][3],
                            GameCanvas.stageFrames[mode - 1][variant][counters[15]][0], GameCanvas.stageFrames[mode - 1][variant][counters[15]][1]);
                    if (flags[4]) {
                        canvas.drawSpriteRight(12, GameCanvas.stageTiles[mode - 1][variant][3], GameCanvas.stageTiles[mode - 1][variant][4]);
                    } else {
                        canvas.drawSpriteRight(15, GameCanvas.stageTiles[mode - 1][variant][11], GameCanvas.stageTiles[mode - 1][variant][12]);
                    }
                    break;

                // Steps 2 and 3 share one case, and the step number picks the egg position.
                case 2: // fall through
                case 3:
                    if (counters[14] == 2) {
                        canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][53], GameCanvas.stageTiles[mode - 1][variant][54],
                                GameCanvas.stageFrames[mode - 1][variant][counters[15]][2], GameCanvas.stageFrames[mode - 1][variant][counters[15]][3],
                                GameCanvas.stageFrames[mode - 1][variant][counters[15]][0], GameCanvas.stageFrames[mode - 1][variant][counters[15]][1]);
                    } else {
                        canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][55], GameCanvas.stageTiles[mode - 1][variant][56],
                                GameCanvas.stageFrames[mode - 1][variant][counters[15]][2], GameCanvas.stageFrames[mode - 1][variant][counters[15]][3],
                                GameCanvas.stageFrames[mode - 1][variant][counters[15]][0], GameCanvas.stageFrames[mode - 1][variant][counters[15]][1]);
                    }
                    if (flags[4]) {
                        canvas.drawSpriteRight(13, GameCanvas.stageTiles[mode - 1][variant][5], GameCanvas.stageTiles[mode - 1][variant][6]);
                    } else {
                        canvas.drawSpriteRight(16, GameCanvas.stageTiles[mode - 1][variant][13], GameCanvas.stageTiles[mode - 1][variant][14]);
                    }
                    break;

                // Steps 4 and 5 work the same way with the third sprite of the set.
                case 4: // fall through
                case 5:
                    if (counters[14] == 4) {
                        canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][53], GameCanvas.stageTiles[mode - 1][variant][54],
                                GameCanvas.stageFrames[mode - 1][variant][counters[15]][2], GameCanvas.stageFrames[mode - 1][variant][counters[15]][3],
                                GameCanvas.stageFrames[mode - 1][variant][counters[15]][0], GameCanvas.stageFrames[mode - 1][variant][counters[15]][1]);
                    } else {
                        canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][55], GameCanvas.stageTiles[mode - 1][variant][56],
                                GameCanvas.stageFrames[mode - 1][variant][counters[15]][2], GameCanvas.stageFrames[mode - 1][variant][counters[15]][3],
                                GameCanvas.stageFrames[mode - 1][variant][counters[15]][0], GameCanvas.stageFrames[mode - 1][variant][counters[15]][1]);
                    }
                    if (flags[4]) {
                        canvas.drawSpriteRight(14, GameCanvas.stageTiles[mode - 1][variant][7], GameCanvas.stageTiles[mode - 1][variant][8]);
                    } else {
                        canvas.drawSpriteRight(17, GameCanvas.stageTiles[mode - 1][variant][15], GameCanvas.stageTiles[mode - 1][variant][16]);
                    }
                    break;

                case 6:
                    canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][53], GameCanvas.stageTiles[mode - 1][variant][54],
                            GameCanvas.stageFrames[mode - 1][variant][counters[15]][2], GameCanvas.stageFrames[mode - 1][variant][counters[15]][3],
                            GameCanvas.stageFrames[mode - 1][variant][counters[15]][0], GameCanvas.stageFrames[mode - 1][variant][counters[15]][1]);
                    break;

                case 7:
                    canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][55], GameCanvas.stageTiles[mode - 1][variant][56],
                            GameCanvas.stageFrames[mode - 1][variant][counters[15]][2], GameCanvas.stageFrames[mode - 1][variant][counters[15]][3],
                            GameCanvas.stageFrames[mode - 1][variant][counters[15]][0], GameCanvas.stageFrames[mode - 1][variant][counters[15]][1]);
                    // Step 7 switches the screen and sends the step back to 0; the tick code below
                    // then runs on the reset count, so eating repeats from step 0.
                    canvas.midlet.setScreen(0, true);
                    counters[14] = 0;
                    startEating(flags[4]);
                    break;
                }
                canvas.drawMenuFrame(true);
                // Each step lasts seven calls; step 0 lasts one call at the start because tick
                // began at 6.
                if (tick >= 6) {
                    tick = 0;
                    counters[14]++;
                    frame = (frame + 1) % 2;
                } else {
                    tick++;
                }
                sequenceState[13] = 1;
                return true;

            case 2:
                return false;
            }
        } while (true);
    }

    // Reset sleep animation
    public final void resetSleep() {
        sequenceState[14] = 0;
    }

    // Run sleep animation
    public final boolean runSleep() {
        do {
            switch (sequenceState[14]) {
            case 0:
                tick = 6;
                frame = 0;
                sequenceState[14]++;
                break;

            case 1:
                // Called before drawing on every frame of the sleep loop.
                canvas.midlet.checkLightLeftOn();
                canvas.drawHeader(true, true, true);
                // The egg uses stageTiles 69 to 72 and rows 17 and 18; sprite 22 or 23 goes at
                // stageTiles 73 to 76, changing with the pose.
                canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][69 + frame * 2], GameCanvas.stageTiles[mode - 1][variant][70 + frame * 2],
                        GameCanvas.stageFrames[mode - 1][variant][17 + frame][2], GameCanvas.stageFrames[mode - 1][variant][17 + frame][3],
                        GameCanvas.stageFrames[mode - 1][variant][17 + frame][0], GameCanvas.stageFrames[mode - 1][variant][17 + frame][1]);
                canvas.drawSprite(22 + frame, GameCanvas.stageTiles[mode - 1][variant][73 + frame * 2], GameCanvas.stageTiles[mode - 1][variant][74 + frame * 2]);
                canvas.drawMenuFrame(true);
                if (tick >= 6) {
                    tick = 0;
                    frame = (frame + 1) % 2;
                } else {
                    tick++;
                }
                sequenceState[14] = 1;
                return true;

            case 2:
                return false;
            }
        } while (true);
    }

    // Reset dropping animation
    public final void resetDropping() {
        sequenceState[15] = 0;
    }

    // Run dropping animation
    public final boolean runDropping() {
        do {
            switch (sequenceState[15]) {
            case 0:
                // With tick starting at 3, step 0 draws once and later steps each last four calls.
                tick = 3;
                counters[16] = 0;
                // Twice the random result, so phase A always runs an even number of steps.
                counters[17] = GameCanvas.randomInt(3, 4) * 2;
                sequenceState[15]++;
                break;

            case 1:
                // Checked before drawing, so when the count is reached, phase B starts drawing in
                // the same call.
                if (counters[16] >= counters[17]) {
                    sequenceState[15] = 2;
                    break;
                }
                canvas.drawHeader(false, true, true);
                // The position pair alternates by step parity: even steps read stageTiles 61 and
                // 62, odd steps 63 and 64, always with frame row 19.
                canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][61 + counters[16] % 2 * 2],
                        GameCanvas.stageTiles[mode - 1][variant][62 + counters[16] % 2 * 2],
                        GameCanvas.stageFrames[mode - 1][variant][19][2], GameCanvas.stageFrames[mode - 1][variant][19][3],
                        GameCanvas.stageFrames[mode - 1][variant][19][0], GameCanvas.stageFrames[mode - 1][variant][19][1]);
                canvas.drawMenuFrame(true);
                if (tick >= 3) {
                    counters[16]++;
                    tick = 0;
                } else {
                    tick++;
                }
                sequenceState[15] = 1;
                return true;

            case 2:
                // Phase B runs four steps on the seven-call timer, with the first step shortened
                // to one call.
                tick = 6;
                counters[16] = 0;
                sequenceState[15]++;
                break;

            case 3:
                if (counters[16] >= 4) {
                    sequenceState[15] = 4;
                    break;
                }
                canvas.drawHeader(false, true, true);
                canvas.drawImageClipped(img, GameCanvas.stageTiles[mode - 1][variant][65], GameCanvas.stageTiles[mode - 1][variant][66],
                        GameCanvas.stageFrames[mode - 1][variant][20][2], GameCanvas.stageFrames[mode - 1][variant][20][3],
                        GameCanvas.stageFrames[mode - 1][variant][20][0], GameCanvas.stageFrames[mode - 1][variant][20][1]);
                // The overlay alternates sprites 19 and 20 by step parity at stageTiles 67 and 68.
                canvas.drawSpriteLeft(19 + counters[16] % 2, GameCanvas.stageTiles[mode - 1][variant][67], GameCanvas.stageTiles[mode - 1][variant][68]);
                canvas.drawMenuFrame(true);
                if (tick >= 6) {
                    counters[16]++;
                    tick = 0;
                } else {
                    tick++;
                }
                sequenceState[15] = 3;
                return true;

            case 4:
                // Applies the results in one call: sets bit value 2 in Egg.dirtyFlags, increments
                // midlet.state[235] and switches the screen.
                Egg.dirtyFlags |= 2;
                canvas.midlet.state[235]++;
                canvas.midlet.setScreen(0, true);
                resetDropping();
                sequenceState[15]++;
                return true;

            case 5:
                return false;
            }
        } while (true);
    }

    // Reset intro animation
    public final void resetIntro() {
        sequenceState[16] = 0;
    }

    // Run intro animation
    public final boolean runIntro() {
        do {
            switch (sequenceState[16]) {
            case 0:
                // Mode 0 plays the still intro frame; every other mode runs the progress-bar
                // sequence from state 4.
                if (mode != 0) {
                    sequenceState[16] = 4;
                    break;
                }
                SoundPlayer.play(7);
                setMode(0, 2);
                sequenceState[16]++;
                break;

            case 1:
                canvas.drawHeader(true, true, true);
                // Draws stageMeta slots 4 and 5 with stageData row 2, the third pose of the mode-0
                // tables.
                canvas.drawImageClipped(img, GameCanvas.stageMeta[variant][4], GameCanvas.stageMeta[variant][5], GameCanvas.stageData[variant][2][2], GameCanvas.stageData[variant][2][3], GameCanvas.stageData[variant][2][0],
                        GameCanvas.stageData[variant][2][1]);
                canvas.drawMenuFrame(true);
                // Held until tick reaches 12, one increment per call; tick is not set in case 0.
                if (tick >= 12) {
                    sequenceState[16] = 2;
                    break;
                }
                tick++;
                sequenceState[16] = 1;
                return true;

            case 2:
                SoundPlayer.play(3);
                // Switching to mode 1 loads that mode's image, so later animations read stageTiles
                // row 0.
                setMode(1, 2);
                sequenceState[16]++;
                return true;

            case 3:
                sequenceState[16] = 12;
                break;

            case 4:
                SoundPlayer.play(5);
                // tick restarts at 6 as a delay: cases 10 and 11 add one per two calls, so 12
                // calls pass before the first bar.
                counters[18] = 0;
                tick = 6;
                sequenceState[16]++;
                break;

            case 5:
                if (tick < 12) {
                    sequenceState[16] = 10;
                    break;
                }
                // At 7 the intro ends; the bar is drawn for values 0 through 6.
                if (counters[18] != 7) {
                    sequenceState[16] = 7;
                    break;
                }
                sequenceState[16] = 12;
                break;

            case 6:
                sequenceState[16] = 8;
                break;

            case 7:
                // The header is redrawn only when gameValues[22] is nonzero.
                if (canvas.gameValues[22] != 0) canvas.drawHeader(false, true, true);
                canvas.drawProgressBar(counters[18]);
                sequenceState[16]++;
                return true;

            case 8:
                // Since tick is still 12 or more, each later bar value follows straight on, taking
                // three calls each.
                counters[18]++;
                sequenceState[16]++;
                return true;

            case 9:
                sequenceState[16] = 11;
                break;

            case 10:
                tick++;
                sequenceState[16]++;
                return true;

            case 11:
                sequenceState[16] = 5;
                return true;

            case 12:
                return false;
            }
        } while (true);
    }

    // Draw a frame at given index
    public final void drawFrame(int frameIndex) {
        // Draws with the current image and variant, without touching tick, frame or any state
        // machine.
        canvas.drawFrame(img, frameIndex, variant);
    }
}
