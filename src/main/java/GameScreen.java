/*
 * Runs the game's screens on the GameCanvas base class as a set of cooperative step machines. Each
 * run method reads its current step from a slot of taskState, keeps scratch values in taskData,
 * and returns true while it needs more frames and false when it is finished, so callers re-enter
 * it once per frame. paint and redraw are the per-frame entry points: paint hands control to the
 * pause menu or to runMainLoop, which drives loading, name entry, the main menu and its
 * sub-screens, and from the first menu entry runPetScreen with its icon actions, timed panels and
 * three five-round minigames. advanceClock keeps a game clock in totalSeconds that runs faster
 * than real time, at a rate chosen by setLevel and by the active screen, and setElapsed rewinds it
 * to saved values. Lifecycle calls go start, then showNotify/resume to start the loop, and
 * hideNotify/setPaused stop it and arm the pause menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In the while/switch step machines below, continue enters the next step within the same frame,
 * while break falls through to return true and ends the frame; the value left in the taskState
 * slot decides where the next call resumes.
 */
public final class GameScreen extends GameCanvas {

    /**
     * Wall-clock base in milliseconds. advanceClock measures elapsedMillis as now minus this
     * value, and moves it forward whenever it rejects a clock jump.
     */
    private long startTime;
    /**
     * Real milliseconds since startTime. It only moves forward, and by at most 60000 per
     * advanceClock call.
     */
    private int elapsedMillis;
    /**
     * Whole real seconds derived from elapsedMillis. Menu and panel timeouts use it, so they are
     * not sped up by the game-clock rate.
     */
    private int elapsedSeconds;
    /**
     * Game clock in seconds: baseSeconds plus (elapsedMillis + subMillis) / 1000. Timestamps such
     * as lastTime, pausedAt and the minigame waits are all taken from it.
     */
    public int totalSeconds;
    /**
     * Extra game seconds added by speed scaling. setElapsed rewrites it so that totalSeconds comes
     * out at a requested value.
     */
    private int baseSeconds;
    /**
     * Fractional remainder, from 0 to 999, of the milliseconds added by speed scaling.
     */
    private int subMillis;
    /**
     * Game-clock second before which advanceClock adds no extra time. setLevel sets it to now;
     * after a nonzero Egg.dirtyFlags it is set to now plus resumeDelay.
     */
    private int nextEventTime;
    /**
     * Rate used on the last accelerated tick. It is 0 when acceleration was skipped and -1 right
     * after setLevel or construction.
     */
    private int lastSpeed;
    public int level;
    /**
     * Main-menu row confirmed by runMainMenu, from 0 to 6. Step 10 of runMainLoop dispatches on
     * it.
     */
    private int selectedAction;
    /**
     * Real second at which the icon highlight and the status panels time out. It is set to
     * elapsedSeconds + 10 on each icon action.
     */
    private int deadline;
    /**
     * Three game-clock snapshots: [0] is the room screen's current time, and [1] and [2] start the
     * one-second waits after a guess in runEggSequence.
     */
    private int[] timeStamps;
    /**
     * State that runPetScreen restores after the pause menu (state 15) or after the state 7 and
     * state 13 sequences.
     */
    private int savedState;
    /**
     * Splash helper bound to this canvas. It draws the splash and logo screens and loads and
     * releases their images during runMainLoop's loading steps.
     */
    private SplashScreen timerTask;
    /**
     * True when loadGame found saved data during loading. Step 4 of runMainLoop then skips name
     * entry.
     */
    private boolean gameLoaded;
    /**
     * While true, advanceClock uses selectSpeed. It is set only while the collection browser runs
     * from the room screen.
     */
    private boolean inLevelSelect;
    /**
     * While true, advanceClock uses dialogSpeed. It is set only while one of the three minigames
     * runs.
     */
    private boolean inDialog;
    /**
     * Game clock kept between visits to the room screen. Play restores it with setElapsed, and
     * leaving the room stores totalSeconds here before saving.
     */
    private int lastTime;
    /**
     * Game clock at the moment a pause menu opens. When the menu closes the clock is set back to
     * it, so the time spent in the menu is dropped.
     */
    private int pausedAt;
    /**
     * While positive, each paint decrements it and marks the screen dirty, forcing full redraws
     * for that many frames.
     */
    private byte flashCounter;
    /**
     * Set by setPaused(true). redraw then keeps running the main loop into an off-screen buffer,
     * and advanceClock uses pausedSpeed.
     */
    private boolean paused;
    /**
     * Graphics of a 1x1 image, created on first use, that absorbs all drawing while paused is
     * true.
     */
    private Graphics frameBuffer;
    /**
     * Step counters of the step machines: [1] stepDown, [2] stepUp, [3] runPetScreen, [4]
     * runSelect, [6] runPause, [7] runToggle, [11] runSlideOut, [12] runEggSequence, [13]
     * runHelpList, [14] runResult, [15] runMenuSwipe, [17] runNameEntry, [18] runMainLoop.
     */
    private short[] taskState;
    /**
     * Scratch values for the step machines. Each machine uses its own index range, so nested
     * machines such as runSlideOut inside a minigame do not overwrite each other.
     */
    private int[] taskData;
    private int selectedIndex;
    private int selectionCount;
    /**
     * Eleven collection slots. An entry holds its index + 1 when the matching bit of state[0] is
     * set and 0 when it is locked.
     */
    private int[] selectable;
    private int listIndex;
    /**
     * Last page index of the records list. Each page holds two records.
     */
    private int listMax;
    private String title;
    private String subtitle;
    /**
     * Answer highlighted on the yes/no page, 0 or 1.
     */
    private int optionIndex;
    private String[] itemOptions;
    private String itemLabel;
    private String itemDetail;
    /**
     * When true, the code 3844 cancels the yes/no page with -1. When false, a choice must be
     * confirmed.
     */
    private boolean singleMode;
    /**
     * Flags: [0] runEggSequence aborted, [1] a catch-game hit, [2] catch game aborted, [3] swipe
     * game still clean, [4] swipe game aborted, [5] name entry finished with a name, [6] set on
     * quitting or after a reset from options, [7] skip name entry after such a reset.
     */
    private boolean[] flags;
    /**
     * Player sprite position inside a 130-pixel-wide play field. Drawing adds 21 to x and 31 to y.
     */
    private int xPos;
    private int yPos;
    private int imgWidth;
    private int imgHeight;
    /**
     * stage - 1 and the current mode. Together they select the sprite frames in stageFrames for
     * the catch and swipe games.
     */
    private int stageRow;
    /**
     * Direction of the player sprite: 0 uses frame 6 (left) and 1 uses frame 7 (right).
     */
    private int facing;
    private int stageCol;
    /**
     * Left edge of the falling item, chosen at random each round so that the item fits inside the
     * 130-pixel field.
     */
    private int startX;
    /**
     * Distance the item has fallen so far. It grows by 8 per frame.
     */
    private int stepOffset;
    /**
     * Left edge of the centered result label. runResult places the hit and miss digits relative to
     * it.
     */
    private int textX;
    private int textWidth;
    private int digit;
    private String label;
    private int centerX;
    private int cursor;
    /**
     * Highlighted pause-menu row, 0 to 4. Row 4 confirmed means leave the room screen: several
     * callers check status == 4 after the menu closes, so each minigame and prompt resets it first
     * to avoid acting on an old value.
     */
    private int status;
    /**
     * Pause-menu phase: 0 draws it, 1 navigates, 2 runs the yes/no page for a setting.
     */
    private int statusStep;
    private int menuChoice;
    /**
     * Options-menu phase: 0 and 1 navigate, 2 yes/no page, 3 name entry, 4 language list.
     */
    private int menuPhase;
    /**
     * Wall-clock time after which the logo may be shown during loading. 0 means it has not been
     * scheduled yet.
     */
    private long nextBonusTime;
    /**
     * Wall-clock time until which the logo stays up.
     */
    private long bonusEndTime;
    /**
     * Loading progress: 0 to 5 during step 111 of runMainLoop, then counted on per frame in step 3
     * until 31.
     */
    private int tickCount;
    private boolean bonusShown;
    /**
     * Largest first visible line of the credits list.
     */
    private int scrollMaxOffset;
    private int scrollPos;
    /**
     * Last help page index and current page; gridScroll and gridScrollMax scroll within that page.
     */
    private int gridMax;
    private int gridRow;
    private int gridScrollMax;
    private int gridScroll;

    /**
     * Arrays are sized to the highest slot each step machine uses. lastSpeed starts at -1,
     * matching what setLevel leaves behind.
     */
    public GameScreen(Egg midlet) {
        lastSpeed = -1;
        timeStamps = new int[3];
        timerTask = new SplashScreen(this);
        taskState = new short[19];
        taskData = new int[75];
        selectable = new int[11];
        flags = new boolean[8];
        nextBonusTime = 0L;
        bonusEndTime = 0L;
        tickCount = 0;
        bonusShown = false;
        super.midlet = midlet;
    }

    public final void start() {
        // Sets the real-time base, level 0 speeds and main-loop step 0. pausedFlag is set so that
        // the following resume call, which returns early unless pausedFlag is set, starts the
        // loop.
        startTime = System.currentTimeMillis();
        setLevel(0);
        initStart();
        updateLayout();
        super.pausedFlag = true;
        super.keyDownFlag = false;
    }

    public final void onResumeGame() {
        resume();
    }

    public final void exitGame() {
        // Stops the frame loop and the sound before saving.
        super.midlet.stopLoop();
        stopSound();
        saveGame();
    }

    public final void setPaused(boolean pause) {
        // Returns at once if already paused, so repeated hide notifications keep the first
        // pausedAt.
        if (super.pausedFlag) {
            return;
        }
        super.pausedFlag = true;
        if (super.gameRunning) {
            // pause = true keeps the game simulating silently through redraw. pause = false
            // records the clock and resets the pause menu so it appears on return.
            if (pause) {
                paused = true;
            } else {
                paused = false;
                pausedAt = totalSeconds;
                resetPauseMenu();
                repaint();
            }
        }
        GameCanvas.soundEnabled = false;
        GameCanvas.vibrationEnabled = false;
        // The frame loop is stopped only for a real pause; with paused set it keeps calling
        // redraw.
        if (!paused) {
            super.midlet.stopLoop();
        }
        stopSound();
    }

    public final void resume() {
        if (!super.pausedFlag) {
            return;
        }
        super.pausedFlag = false;
        if (super.gameRunning) {
            // Returning from a silent pause goes straight back to the game; returning from a hide
            // shows the pause menu first.
            if (paused) {
                super.pauseMenuShown = false;
            } else {
                super.pauseMenuShown = true;
            }
        }
        paused = false;
        super.keyDownFlag = false;
        super.dirtyFlag = true;
        // Requests a redraw through gameValues[22], as many other screen changes in this class do.
        super.gameValues[22] = 1;
        // Sound and vibration come back from masks 4 and 8 of state[228].
        GameCanvas.soundEnabled = (super.midlet.state[228] & 4) != 0;
        GameCanvas.vibrationEnabled = (super.midlet.state[228] & 8) != 0;
        super.midlet.startLoop(83);
    }

    public final synchronized void hideNotify() {
        // Hiding the canvas stops the loop and arms the pause menu.
        setPaused(false);
    }

    public final synchronized void showNotify() {
        resume();
    }

    private static void playSound(int index) {
        SoundPlayer.play(index);
    }

    private static void stopSound() {
        SoundPlayer.stop();
    }

    public final void redraw() {
        // The clock advances on every tick, including silent ticks.
        advanceClock();
        if (paused) {
            // While paused, the main loop runs with its drawing sent to a 1x1 buffer and key input
            // cleared, so the game logic keeps stepping without showing or reacting to anything.
            if (frameBuffer == null) {
                frameBuffer = Image.createImage(1, 1).getGraphics();
            }
            BitmapFont.graphics = frameBuffer;
            super.graphics = frameBuffer;
            super.keyDownFlag = false;
            super.gameValues[0] = -1;
            runMainLoop();
            return;
        }
        repaint();
        // serviceRepaints makes paint finish before this tick returns.
        serviceRepaints();
    }

    // Advances the game clock; time jumps backwards or by more than a minute are ignored.
    private void advanceClock() {
        long currentTimeMillis;
        int millis;
        // Example: with elapsedMillis at 5000 and the wall clock now giving 70000, the jump
        // exceeds 5000 + 60000, so startTime is moved to now minus 5000 and millis stays 5000. The
        // lost real time is dropped, not replayed.
        if ((millis = (int) ((currentTimeMillis = System.currentTimeMillis()) - startTime)) < elapsedMillis || millis > elapsedMillis + 60000) {
            startTime = currentTimeMillis - elapsedMillis;
            millis = elapsedMillis;
        }
        elapsedMillis = millis;
        elapsedSeconds = elapsedMillis / 1000;
        // totalSeconds is computed before this call's speed step, so the time added below shows
        // from the next call on.
        totalSeconds = baseSeconds + (elapsedMillis + subMillis) / 1000;
        if (!super.gameRunning) {
            lastSpeed = 0;
            return;
        }
        // Any nonzero Egg.dirtyFlags holds off acceleration for resumeDelay game seconds: 120 at
        // level 0 and 60 at level 1. This class sets it to 64 on Play and whenever a pause menu
        // closes.
        if (Egg.dirtyFlags != 0) {
            Egg.dirtyFlags = 0;
            lastSpeed = 0;
            nextEventTime = totalSeconds + super.resumeDelay;
            return;
        }
        if (totalSeconds < nextEventTime) {
            return;
        }
        int speed;
        // The rate is chosen in this priority: silent pause, collection browser, minigame, then
        // normal or night speed according to state[257].
        if (paused) {
            speed = super.pausedSpeed;
        } else if (inLevelSelect) {
            speed = super.selectSpeed;
        } else if (inDialog) {
            speed = super.dialogSpeed;
        } else if (super.midlet.state[257] == 0) {
            speed = super.normalSpeed;
        } else {
            speed = super.nightSpeed;
        }
        // The rate adds twelfths of a second per call. normalSpeed 10 at level 0 adds 10*1000/12 =
        // 833 ms; with subMillis at 500 that gives 1333, so baseSeconds gains 1 and subMillis
        // keeps 333. nightSpeed 200 adds 16666 ms per call.
        subMillis += speed * 1000 / 12;
        baseSeconds += subMillis / 1000;
        subMillis %= 1000;
        lastSpeed = speed;
    }

    public final void setLevel(int level) {
        this.level = level;
        // Only levels 0 and 1 change the rates; any other value leaves the previous rates but
        // still resets the timing below.
        switch (level) {
            case 0:
                super.dialogSpeed = 5;
                super.selectSpeed = 5;
                super.normalSpeed = 10;
                super.nightSpeed = 200;
                super.pausedSpeed = 5;
                super.resumeDelay = 120;
                break;

            case 1:
                super.dialogSpeed = 20;
                super.selectSpeed = 20;
                super.normalSpeed = 40;
                super.nightSpeed = 300;
                super.pausedSpeed = 20;
                super.resumeDelay = 60;
                break;
        }
        // Acceleration may start at once after a level change.
        nextEventTime = totalSeconds;
        lastSpeed = -1;
    }

    public final void setElapsed(int seconds) {
        totalSeconds = seconds;
        // Example: with elapsedMillis 7500 and seconds 100, baseSeconds becomes 93 and subMillis
        // 0, so the next advanceClock computes 93 + 7500/1000 = 100.
        baseSeconds = seconds - elapsedMillis / 1000;
        subMillis = 0;
    }

    public final void paint(Graphics g) {
        BitmapFont.graphics = g;
        super.graphics = g;
        if (flashCounter > 0) {
            flashCounter = (byte) (flashCounter - 1);
            super.dirtyFlag = true;
        }
        // Sets an absolute translation of offsetX, offsetY by removing whatever translation the
        // Graphics already carries.
        super.graphics.translate(super.offsetX - super.graphics.getTranslateX(), super.offsetY - super.graphics.getTranslateY());
        // Between hideNotify and showNotify only the pause menu is drawn, and only when a game is
        // running; no game step runs.
        if (super.pausedFlag) {
            if (super.gameRunning) {
                drawPauseMenu(status);
            }
            return;
        }
        if (super.pauseMenuShown) {
            // On close the clock goes back to pausedAt and acceleration is held off. If row 4 was
            // chosen, the main loop jumps to step 12, which saves and returns to the main menu.
            if (!runPauseMenu()) {
                Egg.dirtyFlags = 64;
                setElapsed(pausedAt);
                super.pauseMenuShown = false;
                if (status == 4) {
                    taskState[18] = 12;
                }
            }
            return;
        }
        // A false result from the main loop means Quit was chosen or the name was left empty.
        if (!runMainLoop()) {
            super.midlet.quit();
            return;
        }
        // Clears the key of this frame so the next frame does not act on it again.
        super.gameValues[0] = -1;
        super.keyDownFlag = false;
        // When the last key is 1, 2 or 3 and its matching keyStates entry is set, the key is
        // cleared and a redraw requested.
        if (super.gameValues[1] == Canvas.KEY_NUM1 && super.keyStates[0]) {
            super.gameValues[1] = -1;
            super.gameValues[22] = 1;
        }
        if (super.gameValues[1] == Canvas.KEY_NUM2 && super.keyStates[1]) {
            super.gameValues[1] = -1;
            super.gameValues[22] = 1;
        }
        if (super.gameValues[1] == Canvas.KEY_NUM3 && super.keyStates[2]) {
            super.gameValues[1] = -1;
            super.gameValues[22] = 1;
        }
    }

    private void moveHighlight(int key) {
        // The highlight moves only in the room's idle state, and not in stage 0 or 12 or on screen
        // 8.
        if (super.state == 0) {
            if (super.midlet.stage == 0 || super.midlet.stage == 12 || super.midlet.screenId == 8) {
                return;
            }
            playSound(4);
            deadline = elapsedSeconds + 10;
            // -1 means no icon. The first press starts at 8 for LEFT and at 0 for any other arrow.
            if (super.gameValues[21] == -1) {
                if (key == Canvas.LEFT) {
                    super.gameValues[21] = 8;
                    return;
                }
                super.gameValues[21] = 0;
                return;
            }
            // Icons 0-4 form the top row and 5-8 the bottom. LEFT from 0 gives -1 and RIGHT past 8
            // wraps to -1. UP subtracts 5 only from 5 and above; DOWN adds 5 only below 4, since
            // icon 4 has nothing under it. Example: 2 DOWN gives 7.
            if (key == Canvas.LEFT) {
                super.gameValues[21]--;
            }
            if (key == Canvas.UP && 5 <= super.gameValues[21]) {
                super.gameValues[21] -= 5;
            }
            if (key == Canvas.RIGHT) {
                super.gameValues[21]++;
                if (super.gameValues[21] >= 9) {
                    super.gameValues[21] = -1;
                }
            }
            if (key == Canvas.DOWN && super.gameValues[21] < 4) {
                super.gameValues[21] += 5;
            }
        }
    }

    private void useSelectedIcon() {
        switch (super.state) {
            case 0:
                deadline = elapsedSeconds + 10;
                // With no icon highlighted, confirming opens the pause slide (state 14).
                if (super.gameValues[21] == -1) {
                    playSound(4);
                    super.state = 14;
                } else if (super.midlet.stage == 0 || super.midlet.stage == 12 || super.midlet.screenId == 1 || super.midlet.screenId == 10) {
                } else {
                    playSound(4);
                    switch (super.gameValues[21]) {
                        case 0:
                            // Icons 0, 2, 3, 5 and 7 work only while state[257] is 0; icons 1, 4,
                            // 6 and 8 work either way.
                            if (super.midlet.state[257] == 0) {
                                super.state = 1;
                            }
                            break;
                        case 1:
                            super.state = 2;
                            break;
                        case 2:
                            if (super.midlet.state[257] == 0) {
                                // Icon 2 shows screen 2 when mask 4 or mask 1 of state[272] is
                                // set; otherwise it picks a minigame state starting at 3 through
                                // randomInt(0, 2).
                                if ((super.midlet.state[272] & 4) != 0) {
                                    super.midlet.setScreen(2, true);
                                } else if ((super.midlet.state[272] & 1) != 0) {
                                    super.midlet.setScreen(2, true);
                                } else {
                                    super.state = 3 + GameCanvas.randomInt(0, 2);
                                }
                            }
                            break;
                        case 3:
                            if (super.midlet.state[257] == 0) {
                                super.state = 6;
                            }
                            break;
                        case 4:
                            nextTheme();
                            super.gameValues[22] = 1;
                            break;
                        case 5:
                            if (super.midlet.state[257] == 0) {
                                super.state = 7;
                            }
                            break;
                        case 6:
                            super.state = 8;
                            deadline = elapsedSeconds + 10;
                            break;
                        case 7:
                            if (super.midlet.state[257] == 0) {
                                playSound(6);
                                // state[240] is raised by one per use and stops at 4.
                                if (super.midlet.state[240] < 4) {
                                    super.midlet.state[240]++;
                                }
                                super.state = 13;
                            }
                            break;
                        case 8:
                            super.state = 16;
                            break;
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                break;
            // States 8 to 12 are the status panels; each confirm shows the next one, and 12
            // returns to the room. State 14 confirmed goes back to 0.
            case 14:
                super.state = 0;
                break;
            case 8:
                playSound(4);
                super.state = 9;
                break;
            case 9:
                playSound(4);
                super.state = 10;
                break;
            case 10:
                playSound(4);
                super.state = 11;
                break;
            case 11:
                playSound(4);
                super.state = 12;
                break;
            case 12:
                playSound(4);
                super.state = 0;
                break;
            case 13:
                break;
        }
    }

    private void cancelSelectedIcon() {
        switch (super.state) {
            case 0:
                if (super.midlet.stage == 0 || super.midlet.stage == 12) {
                    break;
                }
                playSound(4);
                super.gameValues[21] = -1;
                break;

            case 1:
                // States 1 and 2 answer -1, so the answer checks after the prompt take neither
                // branch.
                super.animationValues[9] = -1;
                break;

            case 2:
                super.animationValues[9] = -1;
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 13:
                break;

            case 16:
                super.state = 0;
                break;

            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                super.state = 0;
                break;

            default:
                break;
        }
    }

    public final void checkTimeout() {
        // Clears the highlight and returns to the idle state once the 10-second deadline has
        // passed.
        if (super.gameValues[21] != -1 && elapsedSeconds >= deadline) {
            super.gameValues[21] = -1;
            super.state = 0;
        }
    }

    private void resetStepDown(int limit) {
        taskState[1] = 0;
        taskData[1] = limit;
    }

    private boolean stepDown() {
        while (true) {
            switch (taskState[1]) {
                case 0:
                    // Slides gameValues[19] down 8 per frame, stopping before the step that would
                    // reach -limit. Example: limit 40 stops at -32, because -32 - 8 <= -40. When
                    // it stops, case 0 falls through into case 1 and returns false.
                    if (super.gameValues[19] - 8 <= -taskData[1]) {
                        taskState[1] = 1;
                    } else {
                        super.gameValues[19] -= 8;
                        super.midlet.animator.drawFrame(0);
                        taskState[1] = 0;
                        return true;
                    }
                case 1:
                    return false;
            }
        }
    }

    private void resetStepUp(int limit) {
        taskState[2] = 0;
        taskData[2] = limit;
    }

    private boolean stepUp() {
        while (true) {
            switch (taskState[2]) {
                case 0:
                    // Slides gameValues[19] up 8 per frame while the next step stays at or below
                    // the limit. From -32 toward 0 it ends exactly at 0, which needs the start to
                    // be a multiple of 8 below the limit.
                    if (super.gameValues[19] + 8 > taskData[2]) {
                        taskState[2] = 1;
                    } else {
                        super.gameValues[19] += 8;
                        super.midlet.animator.drawFrame(0);
                        taskState[2] = 0;
                        return true;
                    }
                case 1:
                    return false;
            }
        }
    }

    private void startPetScreen() {
        taskState[3] = 0;
        super.gameRunning = true;
    }

    private boolean runPetScreen() {
        // The room screen: step 1 is the idle frame, which updates state[259], reads one key and
        // dispatches on super.state. Each state from 1 to 16 has its own group of steps that ends
        // at 64, which resumes at step 1 on the next frame, or at 65 after row 4 of a pause menu.
        while (true) {
            switch (taskState[3]) {
                case 0:
                    super.state = 0;
                    // taskData[3] holds the mode, used to pick the stage offset for the view
                    // slide.
                    taskData[3] = super.midlet.getMode();
                    super.gameValues[22] = 1;
                    taskState[3]++;
                    continue;
                case 1:
                    timeStamps[0] = totalSeconds;
                    if (super.midlet.state[257] == 1) {
                        // When state[257] is 1, state[259] accumulates the game seconds since
                        // state[269] and state[269] moves to now; otherwise it is rebuilt as
                        // state[278] plus the time since state[269]. Masking with 2147483647
                        // clears the sign bit, so a wrapped difference stays non-negative.
                        // Example: state[278] 50, state[269] 100, clock 130 gives 80.
                        super.midlet.state[259] += (timeStamps[0] - super.midlet.state[269]) & 2147483647;
                        super.midlet.state[269] = timeStamps[0];
                    } else {
                        super.midlet.state[259] = super.midlet.state[278] + ((timeStamps[0] - super.midlet.state[269]) & 2147483647);
                    }
                    timeStamps[0] = super.midlet.state[259];
                    if (!super.keyDownFlag) {
                        taskState[3] = 8;
                        continue;
                    }
                    taskData[4] = consumeKeyCode();
                    // In stage 12 only the code 3844 (pause menu) and LEFT/RIGHT (slide the view)
                    // have an effect; other keys go on to the idle frame.
                    if (super.midlet.stage != 12) {
                        taskState[3] = 7;
                        continue;
                    }
                    if (taskData[4] == 3844) {
                        savedState = super.state;
                        super.state = 15;
                    }
                    if (taskData[4] != Canvas.LEFT && taskData[4] != Canvas.RIGHT) {
                        taskState[3] = 6;
                        continue;
                    }
                    // A nonzero gameValues[19] means the view is already slid, so LEFT or RIGHT
                    // brings it back to 0 via stepUp; otherwise it slides down to a limit taken
                    // from the mode's stage offset.
                    if (super.gameValues[19] != 0) {
                        taskState[3] = 4;
                        continue;
                    }
                    taskData[5] = 240;
                    // Example: with stageOffsets[mode][0] 200 and gameValues[9] 96 the limit is
                    // 200 - 120 + 48 = 128, and stepDown stops at -120, because the next step
                    // would reach -128.
                    taskData[5] = GameCanvas.stageOffsets[taskData[3]][0] - taskData[5] / 2 + super.gameValues[9] / 2;
                    resetStepDown(taskData[5]);
                    taskState[3]++;
                    continue;
                case 2:
                    if (!stepDown()) {
                        taskState[3] = 3;
                        continue;
                    }
                    // Steps 2 and 5 end the frame after each 8-pixel move, so the slide animates
                    // one step per frame.
                    taskState[3] = 2;
                    break;
                case 3:
                    taskState[3] = 6;
                    continue;
                case 4:
                    resetStepUp(0);
                    taskState[3]++;
                    continue;
                case 5:
                    if (!stepUp()) {
                        taskState[3] = 6;
                        continue;
                    }
                    taskState[3] = 5;
                    break;
                case 6:
                    taskState[3] = 8;
                    continue;
                case 7:
                    // Outside stage 12: arrows move the highlight, FIRE and KEY_NUM2 act on it,
                    // KEY_NUM1 steps forward through 0..8 and back to -1 under the same guards as
                    // moveHighlight, and KEY_NUM3 cancels.
                    switch (taskData[4]) {
                        case Canvas.UP:
                        case Canvas.LEFT:
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                            moveHighlight(taskData[4]);
                            break;
                        case Canvas.FIRE:
                        case Canvas.KEY_NUM2:
                            useSelectedIcon();
                            break;
                        case Canvas.KEY_NUM1:
                            if (super.state == 0 && super.midlet.stage != 0 && super.midlet.stage != 12 && super.midlet.screenId != 8) {
                                playSound(4);
                                deadline = elapsedSeconds + 10;
                                super.gameValues[21]++;
                                if (super.gameValues[21] >= 9) {
                                    super.gameValues[21] = -1;
                                }
                            }
                            break;
                        case Canvas.KEY_NUM3:
                            cancelSelectedIcon();
                            break;
                        default:
                            break;
                    }
                    // 3844 opens the pause menu as state 15. From a status panel (8-12) the state
                    // to return to is 0, so closing the menu lands in the room rather than on a
                    // timed-out panel.
                    if (taskData[4] == 3844) {
                        if (super.state >= 8 && super.state <= 12) {
                            savedState = 0;
                            super.state = 15;
                        } else {
                            savedState = super.state;
                            super.state = 15;
                        }
                    }
                    taskState[3]++;
                    break;
                case 8:
                    if (super.state != 0) {
                        taskState[3] = 9;
                        continue;
                    }
                    // In the idle state runFrame is called once per frame; step 64 then ends the
                    // frame.
                    super.midlet.runFrame();
                    taskState[3] = 64;
                    continue;
                case 9:
                    if (super.state != 1) {
                        taskState[3] = 17;
                        continue;
                    }
                    // The prompt opens only while state[257] is 0; otherwise state 1 returns to 0
                    // at once.
                    if (super.midlet.state[257] != 0) {
                        taskState[3] = 16;
                        continue;
                    }
                    setPrompt(GameCanvas.uiTexts[5], GameCanvas.uiTexts[6], 0);
                    taskState[3]++;
                    continue;
                case 10:
                    if (!runToggle()) {
                        taskState[3] = 11;
                        continue;
                    }
                    taskState[3] = 10;
                    break;
                case 11:
                    // Answer 0 sets meal and then, in priority order, shows screen 3 when
                    // state[238] is 4, screen 2 when mask 2 or 4 of state[272] is set, or calls
                    // feed(true) and shows screen 8. Answer 1 calls feed(false). -1 reaches the
                    // status 4 check at step 15.
                    if (super.animationValues[9] != 0) {
                        taskState[3] = 13;
                        continue;
                    }
                    super.midlet.meal = true;
                    if (super.midlet.state[238] == 4) {
                        super.midlet.setScreen(3, true);
                    } else if ((super.midlet.state[272] & 2) != 0) {
                        super.midlet.setScreen(2, true);
                    } else if ((super.midlet.state[272] & 4) != 0) {
                        super.midlet.setScreen(2, true);
                    } else {
                        super.midlet.feed(true);
                        super.midlet.setScreen(8, true);
                    }
                    taskState[3]++;
                    break;
                case 12:
                    taskState[3] = 16;
                    continue;
                case 13:
                    if (super.animationValues[9] != 1) {
                        taskState[3] = 15;
                        continue;
                    }
                    super.midlet.meal = false;
                    super.midlet.feed(false);
                    super.midlet.setScreen(8, false);
                    taskState[3]++;
                    break;
                case 14:
                    taskState[3] = 16;
                    continue;
                case 15:
                    if (status != 4) {
                        taskState[3] = 16;
                        continue;
                    }
                    taskState[3] = 65;
                    continue;
                case 16:
                    super.state = 0;
                    taskState[3] = 64;
                    continue;
                case 17:
                    if (super.state != 2) {
                        taskState[3] = 25;
                        continue;
                    }
                    // The prompt preselects the current light state: 0 when on, 1 when off. Answer
                    // 0 turns the light on and 1 turns it off.
                    if (super.midlet.isLightOn()) {
                        super.animationValues[9] = 0;
                    } else {
                        super.animationValues[9] = 1;
                    }
                    setPrompt(GameCanvas.uiTexts[7], GameCanvas.uiTexts[8], super.animationValues[9]);
                    taskState[3]++;
                    continue;
                case 18:
                    if (!runToggle()) {
                        taskState[3] = 19;
                        continue;
                    }
                    taskState[3] = 18;
                    break;
                case 19:
                    if (super.animationValues[9] != 0) {
                        taskState[3] = 21;
                        continue;
                    }
                    super.midlet.setLightOn(true);
                    taskState[3]++;
                    break;
                case 20:
                    taskState[3] = 24;
                    continue;
                case 21:
                    if (super.animationValues[9] != 1) {
                        taskState[3] = 23;
                        continue;
                    }
                    super.midlet.setLightOn(false);
                    taskState[3]++;
                    break;
                case 22:
                    taskState[3] = 24;
                    continue;
                case 23:
                    // Only a cancelled light prompt reaches here; row 4 of its pause menu ends the
                    // room screen.
                    if (status != 4) {
                        taskState[3] = 24;
                        continue;
                    }
                    taskState[3] = 65;
                    continue;
                case 24:
                    super.state = 0;
                    taskState[3] = 64;
                    continue;
                case 25:
                    if (super.state != 3) {
                        taskState[3] = 30;
                        continue;
                    }
                    if (super.midlet.state[257] != 0) {
                        taskState[3] = 28;
                        continue;
                    }
                    // inDialog makes advanceClock use dialogSpeed while the minigame runs. It is
                    // cleared in the same frame the minigame finishes.
                    inDialog = true;
                    initRetry();
                    taskState[3]++;
                    continue;
                case 26:
                    if (!runEggSequence()) {
                        inDialog = false;
                        taskState[3] = 27;
                        continue;
                    }
                    taskState[3] = 26;
                    break;
                case 27:
                    // State 3 ends the minigame frame here; on the next call step 28 checks
                    // whether its pause menu chose row 4.
                    super.state = 0;
                    taskState[3]++;
                    break;
                case 28:
                    if (status != 4) {
                        taskState[3] = 29;
                        continue;
                    }
                    taskState[3] = 65;
                    continue;
                case 29:
                    taskState[3] = 64;
                    continue;
                case 30:
                    if (super.state != 4) {
                        taskState[3] = 34;
                        continue;
                    }
                    // State 4 runs the catch game and state 5 the swipe game with the same
                    // inDialog handling and row 4 check.
                    inDialog = true;
                    initOptions();
                    taskState[3]++;
                    continue;
                case 31:
                    if (!runHelpList()) {
                        inDialog = false;
                        taskState[3] = 32;
                        continue;
                    }
                    taskState[3] = 31;
                    break;
                case 32:
                    super.state = 0;
                    if (status != 4) {
                        taskState[3] = 33;
                        continue;
                    }
                    taskState[3] = 65;
                    continue;
                case 33:
                    taskState[3] = 64;
                    continue;
                case 34:
                    if (super.state != 5) {
                        taskState[3] = 38;
                        continue;
                    }
                    inDialog = true;
                    initHelp();
                    taskState[3]++;
                    continue;
                case 35:
                    if (!runMenuSwipe()) {
                        inDialog = false;
                        taskState[3] = 36;
                        continue;
                    }
                    taskState[3] = 35;
                    break;
                case 36:
                    super.state = 0;
                    if (status != 4) {
                        taskState[3] = 37;
                        continue;
                    }
                    taskState[3] = 65;
                    continue;
                case 37:
                    taskState[3] = 64;
                    continue;
                case 38:
                    if (super.state != 6) {
                        taskState[3] = 41;
                        continue;
                    }
                    // State 6 calls cure, plays the hatch animation to its end, then shows screen
                    // 11 when state[251] is 1 and screen 0 otherwise.
                    super.midlet.cure();
                    super.midlet.animator.resetHatch();
                    taskState[3]++;
                    continue;
                case 39:
                    if (!super.midlet.animator.runHatch()) {
                        taskState[3] = 40;
                        continue;
                    }
                    taskState[3] = 39;
                    break;
                case 40:
                    if (super.midlet.state[251] == 1) {
                        super.midlet.setScreen(11, true);
                    } else {
                        super.midlet.setScreen(0, true);
                    }
                    super.state = 0;
                    taskState[3] = 64;
                    continue;
                case 41:
                    if (super.state != 7) {
                        taskState[3] = 44;
                        continue;
                    }
                    // State 7 slides the panel by 6 per frame from -6 until it has passed the
                    // width plus icon 18's width plus 8, redrawing the header, the pet image and
                    // icon 18 each frame.
                    super.gameValues[19] = -6;
                    taskState[3]++;
                    continue;
                case 42:
                    {
                        if (super.gameValues[19] < -(super.gameValues[9] + GameCanvas.spriteRects[18][2] + 8)) {
                            taskState[3] = 43;
                            continue;
                        }
                        // Centers icon 18 in a 64-pixel band: an icon 40 high gives (64 - 40) / 2
                        // = 12; a taller one clamps to 0.
                        int iconY = Math.max(0, (64 - GameCanvas.spriteRects[18][3]) / 2);
                        savedState = 0;
                        drawHeader(true, true, true);
                        drawImageClipped(super.midlet.animator.img, super.animationValues[23], super.animationValues[24], super.animationValues[25], super.animationValues[26], super.animationValues[27], super.animationValues[28]);
                        drawIconAt(18, 130, iconY);
                        drawMenuFrame(true);
                        super.gameValues[19] -= 6;
                        taskState[3] = 42;
                        break;
                    }
                case 43:
                    super.gameValues[19] = 0;
                    // A positive state[235] is consumed here, showing screen 6 once; otherwise
                    // screen 0.
                    if (super.midlet.state[235] > 0) {
                        super.midlet.state[235] = 0;
                        super.midlet.setScreen(6, true);
                    } else {
                        super.midlet.setScreen(0, true);
                    }
                    super.state = savedState;
                    taskState[3] = 64;
                    continue;
                case 44:
                    if (super.state != 8) {
                        taskState[3] = 45;
                        continue;
                    }
                    // Panels 8 to 12 redraw every frame and fall back to state 0 when
                    // elapsedSeconds reaches the 10-second deadline set when the panel sequence
                    // began.
                    taskData[6] = super.midlet.getMode();
                    drawStatusPanel();
                    if (elapsedSeconds >= deadline) {
                        super.state = 0;
                    }
                    taskState[3] = 64;
                    continue;
                case 45:
                    if (super.state != 9) {
                        taskState[3] = 46;
                        continue;
                    }
                    drawHungerPanel();
                    if (elapsedSeconds >= deadline) {
                        super.state = 0;
                    }
                    taskState[3] = 64;
                    continue;
                case 46:
                    if (super.state != 10) {
                        taskState[3] = 47;
                        continue;
                    }
                    drawHappinessPanel();
                    if (elapsedSeconds >= deadline) {
                        super.state = 0;
                    }
                    taskState[3] = 64;
                    continue;
                case 47:
                    if (super.state != 11) {
                        taskState[3] = 48;
                        continue;
                    }
                    drawDisciplinePanel();
                    if (elapsedSeconds >= deadline) {
                        super.state = 0;
                    }
                    taskState[3] = 64;
                    continue;
                case 48:
                    if (super.state != 12) {
                        taskState[3] = 49;
                        continue;
                    }
                    drawNamePanel();
                    if (elapsedSeconds >= deadline) {
                        super.state = 0;
                    }
                    taskState[3] = 64;
                    continue;
                case 49:
                    if (super.state != 13) {
                        taskState[3] = 54;
                        continue;
                    }
                    // State 13 with mask 4 of state[272] set calls addDiscipline and plays the
                    // hatch animation, returning to state 0; without it, screen 2 is shown.
                    if ((super.midlet.state[272] & 4) == 0) {
                        taskState[3] = 52;
                        continue;
                    }
                    savedState = 0;
                    super.midlet.addDiscipline();
                    super.midlet.animator.resetHatch();
                    taskState[3]++;
                    continue;
                case 50:
                    if (!super.midlet.animator.runHatch()) {
                        taskState[3] = 51;
                        continue;
                    }
                    taskState[3] = 50;
                    break;
                case 51:
                    taskState[3] = 53;
                    continue;
                case 52:
                    super.midlet.setScreen(2, true);
                    taskState[3]++;
                    break;
                case 53:
                    super.state = savedState;
                    taskState[3] = 64;
                    continue;
                case 54:
                    if (super.state != 14) {
                        taskState[3] = 57;
                        continue;
                    }
                    // State 14 plays the slide-in and slide-out of runPause, then returns to 0.
                    initPause();
                    taskState[3]++;
                    continue;
                case 55:
                    if (!runPause()) {
                        taskState[3] = 56;
                        continue;
                    }
                    taskState[3] = 55;
                    break;
                case 56:
                    super.state = 0;
                    taskState[3]++;
                    break;
                case 57:
                    if (super.state != 15) {
                        taskState[3] = 61;
                        continue;
                    }
                    // Clearing gameRunning stops acceleration while the pause menu is open. On
                    // close the clock is rewound to pausedAt, acceleration is held off,
                    // gameRunning comes back, and animator.counters[18] is zeroed.
                    super.gameRunning = false;
                    pausedAt = totalSeconds;
                    resetPauseMenu();
                    taskState[3]++;
                    continue;
                case 58:
                    if (!runPauseMenu()) {
                        Egg.dirtyFlags = 64;
                        setElapsed(pausedAt);
                        super.gameRunning = true;
                        taskState[3] = 59;
                        super.gameValues[22] = 1;
                        super.midlet.animator.counters[18] = 0;
                        continue;
                    }
                    taskState[3] = 58;
                    break;
                case 59:
                    super.state = savedState;
                    if (status != 4) {
                        taskState[3] = 60;
                        super.gameValues[22] = 1;
                        continue;
                    }
                    taskState[3] = 65;
                    continue;
                case 60:
                    taskState[3] = 64;
                    continue;
                case 61:
                    if (super.state != 16) {
                        taskState[3] = 64;
                        continue;
                    }
                    // State 16 runs the collection browser with inLevelSelect set, so advanceClock
                    // uses selectSpeed; each frame it runs also requests a redraw.
                    inLevelSelect = true;
                    initLevelSelect();
                    taskState[3]++;
                    continue;
                case 62:
                    if (!runSelect()) {
                        inLevelSelect = false;
                        taskState[3] = 63;
                        continue;
                    }
                    super.gameValues[22] = 1;
                    taskState[3] = 62;
                    break;
                case 63:
                    super.state = 0;
                    taskState[3] = 64;
                    continue;
                case 64:
                    // Every completed path ends the frame here and resumes at the idle step on the
                    // next call.
                    taskState[3] = 1;
                    break;
                case 65:
                    // Reached only when a pause menu closed on row 4. runMainLoop then stores the
                    // clock, saves and returns to the main menu.
                    super.gameRunning = false;
                    return false;
                default:
                    continue;
            }
            return true;
        }
    }

    private void initLevelSelect() {
        taskState[4] = 0;
        // Bit i of state[0] unlocks entry i. Example: state[0] = 5 sets bits 0 and 2, giving
        // selectable = {1, 0, 3, 0, ...}.
        int unlocked = super.midlet.state[0];
        for (int index = 0; index < 11; index++) {
            int mask = 1 << index;
            selectable[index] = 0;
            if ((unlocked & mask) != 0) {
                selectable[index] = index + 1;
            }
        }
        selectedIndex = 0;
        // The cursor range is 0 to 10, covering all 11 entries.
        selectionCount = 10;
    }

    private void setupSelection(int i) {
        // Clamps to 0..selectionCount, and redraws only when the index actually changed; the click
        // sound plays even at an edge.
        int clamped = ResourceUtil.clamp(i, 0, selectionCount);
        if (selectedIndex != clamped) {
            selectedIndex = clamped;
            drawCollection(selectedIndex, selectionCount, selectable);
        }
        playSound(4);
    }

    private boolean runSelect() {
        flushButtons();
        // A dirty screen is redrawn before the step runs, so a repaint after a pause shows the
        // grid again.
        if (super.dirtyFlag) {
            super.dirtyFlag = false;
            drawCollection(selectedIndex, selectionCount, selectable);
        }
        while (true) {
            switch (taskState[4]) {
                case 0:
                    taskData[7] = 0;
                    selectedIndex = 0;
                    taskData[9] = 2;
                    taskData[10] = 0;
                    taskData[12] = 7;
                    taskData[13] = 16;
                    taskData[13] = super.gameValues[6] - taskData[13] * 2;
                    taskData[13] -= 72;
                    taskData[12] = taskData[13] / 4;
                    super.lastKey = -1;
                    drawCollection(selectedIndex, selectionCount, selectable);
                    taskState[4]++;
                    taskData[12] = GameCanvas.tableSize;
                    continue;
                case 1:
                    if (super.lastKey != super.gameValues[0] || super.gameValues[0] == -1) {
                        super.gameValues[0] = super.lastKey;
                    }
                    taskData[14] = consumeKeyCode();
                    super.lastKey = -1;
                    // taskData[7] is 1 while an entry's pages are open. Keys then go to step 4
                    // instead of the grid.
                    if (taskData[7] != 0) {
                        taskState[4] = 4;
                        continue;
                    }
                    if (taskData[14] != 3844) {
                        taskState[4] = 2;
                        continue;
                    }
                    playSound(4);
                    taskState[4] = 6;
                    continue;
                case 2:
                    // Opens an unlocked entry at page 0. The page count is the entry's table count
                    // divided by tableSize, rounded up: 23 items with a tableSize of 8 give (23 +
                    // 7) / 8 = 3 pages, numbered 0 to 2.
                    if ((taskData[14] == Canvas.FIRE || taskData[14] == 3842) && super.midlet.state[0] != 0 && selectable[selectedIndex] != 0) {
                        taskData[7] = 1;
                        taskData[10] = 0;
                        taskData[11] = (GameCanvas.tableCounts[selectedIndex] + GameCanvas.tableSize - 1) / GameCanvas.tableSize;
                        drawCollectionEntry(selectable[selectedIndex], taskData[10], taskData[11] - 1);
                        playSound(4);
                    }
                    switch (taskData[14]) {
                        case Canvas.UP:
                        case Canvas.DOWN:
                            // The grid is two rows with entries paired by column: even indexes on
                            // one row, odd on the other. UP or DOWN toggles within the pair (4 to
                            // 5, 5 to 4), while LEFT and RIGHT move by 2; RIGHT from 9 clamps to
                            // 10.
                            if ((selectedIndex & 1) == 0) {
                                setupSelection(selectedIndex + 1);
                                break;
                            }
                            setupSelection(selectedIndex - 1);
                            break;
                        case Canvas.LEFT:
                            setupSelection(selectedIndex - 2);
                            break;
                        case Canvas.RIGHT:
                            setupSelection(selectedIndex + 2);
                            break;
                    }
                    taskState[4]++;
                    break;
                case 3:
                    taskState[4] = 5;
                    continue;
                case 4:
                    if (taskData[14] == 3844) {
                        taskData[7] = 0;
                        drawCollection(selectedIndex, selectionCount, selectable);
                        taskState[4] = 1;
                        playSound(4);
                        continue;
                    }
                    if (taskData[14] == Canvas.RIGHT) {
                        taskData[11] = (GameCanvas.tableCounts[selectedIndex] + GameCanvas.tableSize - 1) / GameCanvas.tableSize;
                        // Pages clamp at both ends: with 3 pages, RIGHT on page 2 stays on 2 and
                        // LEFT on page 0 stays on 0, though the page is still redrawn.
                        taskData[10] = Math.min(taskData[10] + 1, taskData[11] - 1);
                        drawCollectionEntry(selectable[selectedIndex], taskData[10], taskData[11] - 1);
                        playSound(4);
                    }
                    if (taskData[14] == Canvas.LEFT) {
                        taskData[11] = (GameCanvas.tableCounts[selectedIndex] + GameCanvas.tableSize - 1) / GameCanvas.tableSize;
                        taskData[10] = Math.max(taskData[10] - 1, 0);
                        drawCollectionEntry(selectable[selectedIndex], taskData[10], taskData[11] - 1);
                        playSound(4);
                    }
                    taskState[4]++;
                    break;
                case 5:
                    taskState[4] = 1;
                    break;
                case 6:
                    // Step 6 requests a redraw and ends the frame; step 7 calls resetFaceCache and
                    // returns false on the next call.
                    super.gameValues[22] = 1;
                    taskState[4]++;
                    break;
                case 7:
                    resetFaceCache();
                    return false;
                default:
                    continue;
            }
            return true;
        }
    }

    private void initScore() {
        listIndex = 0;
        int clamped;
        // Two records per page. Example: state[1] = 5 gives (5 + 1) / 2 - 1 = 2, so pages 0 to 2;
        // a count of 0 gives -1, which max raises to 0. The count is first clamped to 14, so at
        // most 7 pages.
        listMax = Math.max(0, ((clamped = ResourceUtil.clamp(super.midlet.state[1], 0, 14)) + 1) / 2 - 1);
        flushButtons();
        drawRecords(listIndex, listMax);
    }

    private boolean runListSelect() {
        flushButtons();
        if (super.dirtyFlag) {
            super.dirtyFlag = false;
            drawRecords(listIndex, listMax);
        }
        int action;
        switch (action = consumeKeyCode()) {
            case 3844:
                playSound(4);
                resetFaceCache();
                return false;
            case Canvas.LEFT:
                playSound(4);
                // At the first or last page the index is clamped and nothing is redrawn.
                listIndex--;
                if (listIndex < 0) {
                    listIndex = 0;
                    break;
                }
                drawRecords(listIndex, listMax);
                break;
            case Canvas.RIGHT:
                playSound(4);
                listIndex++;
                if (listIndex > listMax) {
                    listIndex = listMax;
                    break;
                }
                drawRecords(listIndex, listMax);
                break;
        }
        return true;
    }

    private void initPause() {
        taskState[6] = 0;
    }

    private boolean runPause() {
        flushButtons();
        while (true) {
            switch (taskState[6]) {
                case 0:
                    super.gameValues[22] = 1;
                    // The panel slides by 6 per frame from -6. Example: with gameValues[9] 30 it
                    // draws at -6, -12, -18 and -24 and stops at -30.
                    super.gameValues[19] = -6;
                    taskState[6]++;
                    continue;
                case 1:
                    if (super.gameValues[19] <= -super.gameValues[9]) {
                        taskState[6] = 2;
                        continue;
                    }
                    drawPanel(true, true, true, null, null);
                    // The background is the pet image when the light is on, the clock when
                    // state[257] is 0, and the sleep icon otherwise.
                    if (super.midlet.isLightOn()) {
                        drawImageClipped(super.midlet.animator.img, super.animationValues[23], super.animationValues[24], super.animationValues[25], super.animationValues[26], super.animationValues[27], super.animationValues[28]);
                    } else if (super.midlet.state[257] == 0) {
                        drawClock();
                    } else {
                        drawSleepIcon(0);
                    }
                    clearTimeBar();
                    drawMenuFrame(true);
                    super.gameValues[19] -= 6;
                    taskState[6] = 1;
                    break;
                case 2:
                    // Parks the panel 4 pixels past its width, then waits for FIRE or KEY_NUM2.
                    super.gameValues[19] = -super.gameValues[9] - 4;
                    taskState[6]++;
                    continue;
                case 3:
                    if (super.keyDownFlag) {
                        taskData[19] = consumeKeyCode();
                        if (taskData[19] == Canvas.FIRE || taskData[19] == Canvas.KEY_NUM2) {
                            taskState[6] = 4;
                            continue;
                        }
                    }
                    drawPanel(true, true, true, null, null);
                    clearTimeBar();
                    drawMenuFrame(true);
                    taskState[6] = 3;
                    break;
                case 4:
                    // Slides back by 6 per frame until at or past 0. From -34 that is -34, -28,
                    // ..., -4, after which the position is set to exactly 0.
                    if (super.gameValues[19] >= 0) {
                        taskState[6] = 5;
                        continue;
                    }
                    drawPanel(true, true, true, null, null);
                    if (super.midlet.isLightOn()) {
                        drawImageClipped(super.midlet.animator.img, super.animationValues[23], super.animationValues[24], super.animationValues[25], super.animationValues[26], super.animationValues[27], super.animationValues[28]);
                    } else if (super.midlet.state[257] == 0) {
                        drawClock();
                    } else {
                        drawSleepIcon(0);
                    }
                    clearTimeBar();
                    drawMenuFrame(true);
                    super.gameValues[19] += 6;
                    taskState[6] = 4;
                    break;
                case 5:
                    super.gameValues[19] = 0;
                    super.gameValues[22] = 1;
                    taskState[6]++;
                    break;
                case 6:
                    return false;
                default:
                    continue;
            }
            return true;
        }
    }

    private void setPrompt(String title, String subtitle, int i) {
        taskState[7] = 0;
        // taskData[22] is the answer preselected when runToggle starts.
        taskData[22] = i;
        this.title = title;
        this.subtitle = subtitle;
    }

    private boolean runToggle() {
        flushButtons();
        if (super.dirtyFlag) {
            super.dirtyFlag = false;
            drawTwoLineMessage(super.animationValues[9], title, subtitle);
        }
        while (true) {
            switch (taskState[7]) {
                case 0:
                    // Resetting status means an earlier row 4 cannot end this prompt; only a row 4
                    // chosen from this prompt's own pause menu does.
                    status = 0;
                    super.animationValues[9] = taskData[22];
                    drawTwoLineMessage(super.animationValues[9], title, subtitle);
                    taskState[7]++;
                    continue;
                case 1:
                    taskData[23] = consumeKeyCode();
                    // KEY_NUM1 flips the answer between 0 and 1, and KEY_NUM3 cancels with -1 and
                    // shows screen 0.
                    if (taskData[23] == Canvas.KEY_NUM1) {
                        if (super.animationValues[9] == 0) {
                            playSound(4);
                            super.animationValues[9] = 1;
                            drawTwoLineMessage(super.animationValues[9], title, subtitle);
                        } else {
                            playSound(4);
                            super.animationValues[9] = 0;
                            drawTwoLineMessage(super.animationValues[9], title, subtitle);
                        }
                    }
                    if (taskData[23] != Canvas.KEY_NUM3) {
                        taskState[7] = 2;
                        continue;
                    }
                    playSound(4);
                    super.animationValues[9] = -1;
                    super.midlet.setScreen(0, true);
                    taskState[7] = 8;
                    continue;
                case 2:
                    // UP and DOWN move only between 0 and 1. FIRE, 3842 or KEY_NUM2 confirm
                    // whatever is highlighted.
                    if (taskData[23] == Canvas.UP && super.animationValues[9] > 0) {
                        playSound(4);
                        super.animationValues[9]--;
                        drawTwoLineMessage(super.animationValues[9], title, subtitle);
                    }
                    if (taskData[23] == Canvas.DOWN && super.animationValues[9] == 0) {
                        playSound(4);
                        super.animationValues[9]++;
                        drawTwoLineMessage(super.animationValues[9], title, subtitle);
                    }
                    if (taskData[23] != Canvas.FIRE && taskData[23] != 3842 && taskData[23] != Canvas.KEY_NUM2) {
                        taskState[7] = 3;
                        continue;
                    }
                    playSound(4);
                    taskState[7] = 8;
                    continue;
                case 3:
                    // 3844 opens a nested pause menu. Row 4 ends the prompt with -1; any other
                    // close redraws the prompt and keeps waiting.
                    if (taskData[23] != 3844) {
                        taskState[7] = 7;
                        continue;
                    }
                    playSound(4);
                    resetPauseMenu();
                    taskState[7]++;
                    continue;
                case 4:
                    if (!runPauseMenu()) {
                        taskState[7] = 5;
                        continue;
                    }
                    taskState[7] = 4;
                    break;
                case 5:
                    if (status != 4) {
                        taskState[7] = 6;
                        continue;
                    }
                    super.animationValues[9] = -1;
                    taskState[7] = 8;
                    continue;
                case 6:
                    drawTwoLineMessage(super.animationValues[9], title, subtitle);
                    taskState[7]++;
                    break;
                case 7:
                    taskState[7] = 1;
                    break;
                case 8:
                    return false;
                default:
                    continue;
            }
            return true;
        }
    }

    private boolean runLanguageMenu() {
        flushButtons();
        int action;
        switch (action = consumeKeyCode()) {
            case Canvas.UP:
                playSound(4);
                // Language rows wrap in both directions: UP from 0 goes to languageCount - 1.
                if (--GameCanvas.languageIndex < 0) {
                    GameCanvas.languageIndex = GameCanvas.languageCount - 1;
                }
                drawLanguageMenu(GameCanvas.languageIndex);
                break;
            case Canvas.DOWN:
                playSound(4);
                if (++GameCanvas.languageIndex >= GameCanvas.languageCount) {
                    GameCanvas.languageIndex = 0;
                }
                drawLanguageMenu(GameCanvas.languageIndex);
                break;
            case Canvas.FIRE:
            case 3842:
                playSound(4);
                // Confirming reloads the text tables only when the highlighted language differs
                // from the one in use on entry.
                if (GameCanvas.languageIndex != GameCanvas.languageChoice) {
                    loadTextTables();
                    applyTextTables();
                }
                return false;
            case 3844:
                playSound(4);
                // 3844 restores the language held on entry and reloads only if the highlight had
                // moved off it.
                if (GameCanvas.languageIndex != GameCanvas.languageChoice) {
                    GameCanvas.languageIndex = GameCanvas.languageChoice;
                    loadTextTables();
                    applyTextTables();
                }
                return false;
            default:
                if (super.dirtyFlag) {
                    super.dirtyFlag = false;
                    drawLanguageMenu(GameCanvas.languageIndex);
                }
                break;
        }
        return true;
    }

    private void setInfoPage(String itemLabel, String itemDetail, int i, String[] itemOptions, boolean singleMode) {
        optionIndex = i;
        this.itemOptions = itemOptions;
        this.itemLabel = itemLabel;
        this.itemDetail = itemDetail;
        this.singleMode = singleMode;
        // Draws the page at once, so the caller sees it the same frame.
        drawMenuListTitle(optionIndex, this.itemLabel, this.itemDetail, this.itemOptions, singleMode);
    }

    private boolean runYesNo() {
        flushButtons();
        if (super.dirtyFlag) {
            super.dirtyFlag = false;
            drawMenuListTitle(optionIndex, itemLabel, itemDetail, itemOptions, singleMode);
        }
        int action;
        switch (action = consumeKeyCode()) {
            case Canvas.UP:
            case Canvas.DOWN:
                // (optionIndex + 1) & 1 flips 0 to 1 and 1 to 0.
                optionIndex = optionIndex + 1 & 1;
                drawMenuListTitle(optionIndex, itemLabel, itemDetail, itemOptions, singleMode);
                playSound(4);
                break;
            case Canvas.FIRE:
            case 3842:
                // The answer goes out through animationValues[10], which the pause and options
                // menus read after this returns false.
                super.animationValues[10] = optionIndex;
                playSound(4);
                return false;
            case 3844:
                if (!singleMode) {
                    break;
                }
                super.animationValues[10] = -1;
                return false;
        }
        return true;
    }

    private void initCountdown() {
        taskState[11] = 0;
    }

    private boolean runSlideOut() {
        while (true) {
            switch (taskState[11]) {
                case 0:
                    // Slides from gameValues[9] down to 0 by 6 per frame, drawing the stage intro
                    // at -remaining each frame. Example: 100 draws at -100, -94, ..., -4 (17
                    // frames), then sets 0.
                    taskData[32] = super.gameValues[9];
                    taskData[31] = super.midlet.stage - 1;
                    taskData[30] = super.midlet.getMode();
                    taskState[11]++;
                    continue;
                case 1:
                    if (taskData[32] <= 0) {
                        taskState[11] = 2;
                        continue;
                    }
                    super.gameValues[19] = -taskData[32];
                    drawStageIntro(super.midlet.stage, taskData[30]);
                    taskData[32] -= 6;
                    taskState[11] = 1;
                    break;
                case 2:
                    super.gameValues[19] = 0;
                    taskState[11]++;
                    break;
                case 3:
                    return false;
                default:
                    continue;
            }
            return true;
        }
    }

    private void initRetry() {
        taskState[12] = 0;
    }

    private boolean runEggSequence() {
        // Five rounds (taskData[34]) of guessing a side, counting hits in taskData[33];
        // taskData[35] counts idle frames in a round.
        flushButtons();
        while (true) {
            switch (taskState[12]) {
                case 0:
                    playSound(10);
                    initCountdown();
                    taskState[12]++;
                    continue;
                case 1:
                    if (!runSlideOut()) {
                        taskState[12] = 2;
                        continue;
                    }
                    taskState[12] = 1;
                    break;
                case 2:
                    taskData[33] = 0;
                    taskData[34] = 0;
                    taskData[35] = 0;
                    flags[0] = false;
                    // taskData[37] is stage - 1 and taskData[36] the mode; together they pick the
                    // sprite frames for this run.
                    taskData[37] = super.midlet.stage - 1;
                    taskData[36] = super.midlet.getMode();
                    super.midlet.animator.startSwing(8, 33, 34, false);
                    status = -1;
                    taskState[12]++;
                    continue;
                case 3:
                    {
                        if (taskData[34] >= 5) {
                            taskState[12] = 22;
                            continue;
                        }
                        // A sound plays every sixth frame while waiting for a guess.
                        if (taskData[35] % 6 == 0) {
                            playSound(8);
                        }
                        taskData[35]++;
                        super.midlet.animator.runSwing();
                        taskData[39] = consumeKeyCode();
                        // KEY_NUM3, or more than 720 frames without a guess, aborts: screen 0 is
                        // shown, flags[0] is set, and the game ends with no weight change and no
                        // result.
                        if (taskData[39] != Canvas.KEY_NUM3 && taskData[35] <= 720) {
                            taskState[12] = 4;
                            continue;
                        }
                        playSound(4);
                        super.midlet.setScreen(0, false);
                        flags[0] = true;
                        taskState[12] = 22;
                        continue;
                    }
                case 4:
                    {
                        // A left guess scores when the random draw is 0, a right guess when it is
                        // 1. The drawn frame index is 6 plus the draw, so the sprite shows the
                        // side that came up.
                        if (taskData[39] != Canvas.LEFT && taskData[39] != Canvas.KEY_NUM1 && taskData[39] != Canvas.KEY_NUM4) {
                            taskState[12] = 11;
                            continue;
                        }
                        taskData[35] = 0;
                        taskData[34]++;
                        taskData[38] = GameCanvas.randomInt(0, 1);
                        drawHeader(false, true, true);
                        short[] tile = GameCanvas.stageTiles[taskData[37]][taskData[36]];
                        short[] frame = GameCanvas.stageFrames[taskData[37]][taskData[36]][6 + taskData[38]];
                        drawSpriteArea(super.midlet.animator.img, tile[33], tile[34], frame[2], frame[3], frame[0], frame[1]);
                        drawIconAt(59, 0, 36);
                        drawMenuFrame(true);
                        timeStamps[1] = totalSeconds;
                        taskState[12]++;
                        continue;
                    }
                case 5:
                    // Waits until the game clock, which runs at dialogSpeed here, has moved at
                    // least one second since the guess.
                    if (totalSeconds - timeStamps[1] >= 1) {
                        taskState[12] = 6;
                        continue;
                    }
                    taskState[12] = 5;
                    break;
                case 6:
                    if (taskData[38] != 0) {
                        taskState[12] = 9;
                        continue;
                    }
                    playSound(9);
                    taskData[33]++;
                    super.midlet.animator.resetCharge();
                    taskState[12]++;
                    continue;
                case 7:
                    if (!super.midlet.animator.runCharge()) {
                        taskState[12] = 8;
                        continue;
                    }
                    taskState[12] = 7;
                    break;
                case 8:
                    taskState[12] = 18;
                    continue;
                case 9:
                    playSound(12);
                    super.midlet.animator.resetHatch();
                    taskState[12]++;
                    continue;
                case 10:
                    if (!super.midlet.animator.runHatch()) {
                        taskState[12] = 18;
                        continue;
                    }
                    taskState[12] = 10;
                    break;
                case 11:
                    if (taskData[39] != Canvas.RIGHT && taskData[39] != Canvas.KEY_NUM2 && taskData[39] != Canvas.KEY_NUM6) {
                        taskState[12] = 18;
                        continue;
                    }
                    taskData[35] = 0;
                    taskData[34]++;
                    taskData[38] = GameCanvas.randomInt(0, 1);
                    drawHeader(false, true, true);
                    drawSpriteArea(super.midlet.animator.img, GameCanvas.stageTiles[taskData[37]][taskData[36]][33], GameCanvas.stageTiles[taskData[37]][taskData[36]][34], GameCanvas.stageFrames[taskData[37]][taskData[36]][6 + taskData[38]][2], GameCanvas.stageFrames[taskData[37]][taskData[36]][6 + taskData[38]][3], GameCanvas.stageFrames[taskData[37]][taskData[36]][6 + taskData[38]][0], GameCanvas.stageFrames[taskData[37]][taskData[36]][6 + taskData[38]][1]);
                    drawIconAt(58, 106, 36);
                    drawMenuFrame(true);
                    timeStamps[2] = totalSeconds;
                    taskState[12]++;
                    continue;
                case 12:
                    if (totalSeconds - timeStamps[2] >= 1) {
                        taskState[12] = 13;
                        continue;
                    }
                    taskState[12] = 12;
                    break;
                case 13:
                    if (taskData[38] != 1) {
                        taskState[12] = 16;
                        continue;
                    }
                    playSound(9);
                    taskData[33]++;
                    super.midlet.animator.resetCharge();
                    taskState[12]++;
                    continue;
                case 14:
                    if (!super.midlet.animator.runCharge()) {
                        taskState[12] = 15;
                        continue;
                    }
                    taskState[12] = 14;
                    break;
                case 15:
                    taskState[12] = 18;
                    continue;
                case 16:
                    playSound(12);
                    super.midlet.animator.resetHatch();
                    taskState[12]++;
                    continue;
                case 17:
                    if (!super.midlet.animator.runHatch()) {
                        taskState[12] = 18;
                        continue;
                    }
                    taskState[12] = 17;
                    break;
                case 18:
                    // 3844 opens the pause menu between rounds. Row 4 ends the game as an abort;
                    // any other close rereads the mode, since row 3 may have changed it.
                    if (taskData[39] != 3844) {
                        taskState[12] = 21;
                        continue;
                    }
                    resetPauseMenu();
                    taskState[12]++;
                    continue;
                case 19:
                    if (!runPauseMenu()) {
                        taskState[12] = 20;
                        taskData[36] = super.midlet.getMode();
                        continue;
                    }
                    taskState[12] = 19;
                    break;
                case 20:
                    if (status != 4) {
                        taskState[12] = 21;
                        continue;
                    }
                    flags[0] = true;
                    taskState[12] = 22;
                    continue;
                case 21:
                    taskState[12] = 3;
                    break;
                case 22:
                    if (flags[0]) {
                        taskState[12] = 24;
                        continue;
                    }
                    // Only a game played to the fifth round costs loseWeight(1) and shows the
                    // result.
                    super.midlet.loseWeight(1);
                    placeResult(taskData[33], taskData[36]);
                    taskState[12]++;
                    continue;
                case 23:
                    if (!runResult()) {
                        taskState[12] = 24;
                        continue;
                    }
                    taskState[12] = 23;
                    break;
                case 24:
                    return false;
                default:
                    continue;
            }
            return true;
        }
    }

    private void initOptions() {
        taskState[13] = 0;
    }

    private boolean runHelpList() {
        flushButtons();
        while (true) {
            switch (taskState[13]) {
                case 0:
                    playSound(10);
                    taskData[42] = super.gameValues[9];
                    stageRow = super.midlet.stage - 1;
                    stageCol = super.midlet.getMode();
                    initCountdown();
                    taskState[13]++;
                    continue;
                case 1:
                    if (!runSlideOut()) {
                        taskState[13] = 2;
                        continue;
                    }
                    taskState[13] = 1;
                    break;
                case 2:
                    taskData[43] = 0;
                    taskData[44] = 0;
                    taskData[48] = 0;
                    flags[2] = false;
                    status = -1;
                    taskState[13]++;
                    continue;
                case 3:
                    {
                        // Five drops (taskData[44]), with hits counted in taskData[43] and
                        // taskData[48] as a frame counter for the sound.
                        if (taskData[44] >= 5) {
                            taskState[13] = 20;
                            continue;
                        }
                        facing = 0;
                        imgWidth = GameCanvas.stageFrames[stageRow][stageCol][6 + facing][2];
                        imgHeight = GameCanvas.stageFrames[stageRow][stageCol][6 + facing][3];
                        short itemWidth = GameCanvas.spriteRects[71 + stageCol][2];
                        int i = 0;
                        // The item's left edge is random within 0..130 - itemWidth so it fits the
                        // field; the player starts centered facing left.
                        startX = GameCanvas.randomInt(0, 130 - itemWidth);
                        stepOffset = 0;
                        xPos = (130 - imgWidth) / 2;
                        taskState[13]++;
                        continue;
                    }
                case 4:
                    {
                        if (taskData[48] % 6 == 0) {
                            playSound(8);
                        }
                        taskData[48]++;
                        // The item drops 8 per frame. With an item 16 high the round is a miss
                        // once stepOffset passes 104, at 112 after 14 frames, unless a hit was
                        // scored first.
                        stepOffset += 8;
                        int i = 0;
                        short itemHeight = GameCanvas.spriteRects[71 + stageCol][3];
                        if (stepOffset > 120 - itemHeight) {
                            flags[1] = false;
                            taskState[13] = 14;
                            continue;
                        }
                        taskData[52] = consumeKeyCode();
                        switch (taskData[52]) {
                            case Canvas.LEFT:
                            case Canvas.KEY_NUM1:
                            case Canvas.KEY_NUM4:
                                facing = 0;
                                // Moves 8 per key. x clamps to 0 on the left and to 130 - imgWidth
                                // on the right, so a sprite 24 wide stops at 106.
                                xPos -= 8;
                                if (xPos < 0) {
                                    xPos = 0;
                                }
                                break;
                            case Canvas.RIGHT:
                            case Canvas.KEY_NUM2:
                            case Canvas.KEY_NUM6:
                                facing = 1;
                                xPos += 8;
                                if (xPos > 130 - imgWidth) {
                                    xPos = 130 - imgWidth;
                                }
                                break;
                        }
                        // The size is reread after the key because the two facings may use frames
                        // of different size.
                        imgWidth = GameCanvas.stageFrames[stageRow][stageCol][6 + facing][2];
                        imgHeight = GameCanvas.stageFrames[stageRow][stageCol][6 + facing][3];
                        if (taskData[52] != Canvas.KEY_NUM3) {
                            taskState[13] = 5;
                            continue;
                        }
                        flags[2] = true;
                        taskState[13] = 20;
                        continue;
                    }
                case 5:
                    if (taskData[52] != 3844) {
                        taskState[13] = 8;
                        continue;
                    }
                    resetPauseMenu();
                    taskState[13]++;
                    continue;
                case 6:
                    if (!runPauseMenu()) {
                        taskState[13] = 7;
                        // After the pause menu the mode and the sprite size are reread, since row
                        // 3 may have changed the mode.
                        stageCol = super.midlet.getMode();
                        imgWidth = GameCanvas.stageFrames[stageRow][stageCol][6 + facing][2];
                        imgHeight = GameCanvas.stageFrames[stageRow][stageCol][6 + facing][3];
                        continue;
                    }
                    taskState[13] = 6;
                    break;
                case 7:
                    if (status != 4) {
                        taskState[13] = 8;
                        continue;
                    }
                    flags[2] = true;
                    taskState[13] = 20;
                    continue;
                case 8:
                    {
                        short itemWidth = GameCanvas.spriteRects[71 + stageCol][2];
                        short itemHeight = GameCanvas.spriteRects[71 + stageCol][3];
                        yPos = 120 - imgHeight;
                        drawHeader(false, false, true);
                        drawSpriteAt(71 + stageCol, 21 + startX, 31 + stepOffset);
                        drawSpriteCentered(super.midlet.animator.img, 21 + xPos, 31 + yPos, GameCanvas.stageFrames[stageRow][stageCol][6 + facing][2], GameCanvas.stageFrames[stageRow][stageCol][6 + facing][3], GameCanvas.stageFrames[stageRow][stageCol][6 + facing][0], GameCanvas.stageFrames[stageRow][stageCol][6 + facing][1]);
                        drawMenuFrame(false);
                        // The catch check starts only once the item's bottom reaches the sprite's
                        // top at 120 - imgHeight. From then on each frame tests x overlap: an item
                        // 16 wide at 40 and a sprite 24 wide at 50 overlap, since 50 < 56 and 40 <
                        // 74.
                        if (stepOffset + itemHeight <= 120 - imgHeight) {
                            taskState[13] = 13;
                            continue;
                        }
                        if (xPos < startX + itemWidth && startX < xPos + imgWidth) {
                            flags[1] = true;
                            taskState[13]++;
                            continue;
                        }
                        taskState[13] = 13;
                        continue;
                    }
                case 9:
                    // Steps 9 to 12 end one frame, then pass straight on to scoring the hit on the
                    // next call.
                    taskData[53] = 0;
                    taskState[13]++;
                    break;
                case 10:
                    if (taskData[53] >= 2) {
                        taskState[13] = 12;
                        continue;
                    }
                    taskState[13] = 11;
                    continue;
                case 11:
                    taskData[53]++;
                    taskState[13] = 10;
                    continue;
                case 12:
                    taskState[13] = 14;
                    continue;
                case 13:
                    taskState[13] = 4;
                    break;
                case 14:
                    // The highlight is stored and cleared while the charge or hatch animation
                    // plays, then put back at step 19.
                    taskData[54] = super.gameValues[21];
                    super.gameValues[21] = -1;
                    if (!flags[1]) {
                        taskState[13] = 17;
                        continue;
                    }
                    playSound(9);
                    taskData[43]++;
                    super.midlet.animator.resetCharge();
                    taskState[13]++;
                    continue;
                case 15:
                    if (!super.midlet.animator.runCharge()) {
                        taskState[13] = 16;
                        continue;
                    }
                    taskState[13] = 15;
                    break;
                case 16:
                    taskState[13] = 19;
                    continue;
                case 17:
                    playSound(12);
                    super.midlet.animator.resetHatch();
                    taskState[13]++;
                    continue;
                case 18:
                    if (!super.midlet.animator.runHatch()) {
                        taskState[13] = 19;
                        continue;
                    }
                    taskState[13] = 18;
                    break;
                case 19:
                    super.gameValues[21] = taskData[54];
                    taskData[44]++;
                    taskState[13] = 3;
                    break;
                case 20:
                    if (flags[2]) {
                        taskState[13] = 22;
                        continue;
                    }
                    // A finished game costs loseWeight(1) and shows the hit count; an aborted one
                    // skips both.
                    super.midlet.loseWeight(1);
                    placeResult(taskData[43], stageCol);
                    taskState[13]++;
                    continue;
                case 21:
                    if (!runResult()) {
                        taskState[13] = 22;
                        continue;
                    }
                    taskState[13] = 21;
                    break;
                case 22:
                    return false;
                default:
                    continue;
            }
            return true;
        }
    }

    private void placeResult(int hits, int variant) {
        taskState[14] = 0;
        taskData[55] = hits;
        taskData[56] = variant;
        digit = hits;
        label = GameCanvas.uiTexts[15];
        // Centers the label in the 130-pixel field offset by 21. Example: a label 60 wide gives
        // textX = 21 + 35 = 56.
        textWidth = BitmapFont.stringWidth(4, label);
        textX = 21 + (130 - textWidth) / 2;
    }

    private boolean runResult() {
        while (true) {
            switch (taskState[14]) {
                case 0:
                    {
                        // Three or more hits out of five call addHappiness.
                        if (taskData[55] >= 3) {
                            super.midlet.addHappiness();
                            playSound(9);
                        } else {
                            playSound(12);
                        }
                        drawHeader(false, true, true);
                        drawIconAt(71 + taskData[56], 16, 2);
                        drawIconAt(67, 88, 0);
                        int i = 0;
                        BitmapFont.drawString(4, label, textX, 91, 0);
                        // The left digit shows hits and the right shows 5 - hits, as characters
                        // counted from '0' and '5'. Example: 3 hits shows "3" and "2". Both stay
                        // single digits because hits range from 0 to 5.
                        int charWidth = BitmapFont.charWidth(5, '0') * 4 / 5;
                        char leftDigit = (char) (48 + digit);
                        char rightDigit = (char) (53 - digit);
                        drawCharAt(5, leftDigit, textX - 2 * charWidth, 91);
                        drawCharAt(5, rightDigit, textX + textWidth + charWidth, 91);
                        drawMenuFrame(true);
                        taskData[57] = 0;
                        taskState[14]++;
                        continue;
                    }
                case 1:
                    if (super.keyDownFlag) {
                        taskState[14] = 2;
                        continue;
                    }
                    // The result stays until a key goes down or 55 frames have passed.
                    if (taskData[57] > 54) {
                        taskState[14] = 2;
                        continue;
                    }
                    taskData[57]++;
                    taskState[14] = 1;
                    return true;
                case 2:
                    return false;
                default:
                    continue;
            }
        }
    }

    private void initHelp() {
        taskState[15] = 0;
    }

    private boolean runMenuSwipe() {
        flushButtons();
        while (true) {
            switch (taskState[15]) {
                case 0:
                    playSound(10);
                    taskData[60] = super.gameValues[9];
                    stageRow = super.midlet.stage - 1;
                    stageCol = super.midlet.getMode();
                    initCountdown();
                    taskState[15]++;
                    continue;
                case 1:
                    if (!runSlideOut()) {
                        taskState[15] = 2;
                        continue;
                    }
                    taskState[15] = 1;
                    break;
                case 2:
                    // flags[3] stays true unless the player is caught on the ground, and
                    // taskData[61] counts cleared cycles. taskData[64] is a phase from 0 to 3 that
                    // starts at 2 and lasts 3 frames each (taskData[68]); taskData[65] is the jump
                    // frame, where 0 means on the ground.
                    flags[3] = true;
                    taskData[61] = 0;
                    imgWidth = GameCanvas.stageFrames[stageRow][stageCol][8][2];
                    imgHeight = GameCanvas.stageFrames[stageRow][stageCol][8][3];
                    status = -1;
                    taskData[62] = (130 - imgWidth) / 2;
                    taskData[63] = 88 - imgHeight;
                    taskData[65] = 0;
                    taskData[64] = 2;
                    taskData[68] = 3;
                    taskData[69] = 0;
                    flags[4] = false;
                    taskState[15]++;
                    continue;
                case 3:
                    if (taskData[61] >= 5) {
                        taskState[15] = 8;
                        continue;
                    }
                    if (taskData[69] % 6 == 0) {
                        playSound(8);
                    }
                    taskData[69]++;
                    imgWidth = GameCanvas.stageFrames[stageRow][stageCol][8][2];
                    imgHeight = GameCanvas.stageFrames[stageRow][stageCol][8][3];
                    xPos = (130 - imgWidth) / 2;
                    yPos = 88 - imgHeight;
                    centerX = (130 - GameCanvas.spriteRects[77 + stageCol][2]) / 2;
                    taskData[70] = consumeKeyCode();
                    // A jump key starts a jump only from the ground, and the jump is drawn in the
                    // same frame.
                    if ((taskData[70] == Canvas.LEFT || taskData[70] == Canvas.KEY_NUM1 || taskData[70] == Canvas.FIRE || taskData[70] == Canvas.KEY_NUM2 || taskData[70] == Canvas.KEY_NUM5) && taskData[65] == 0) {
                        taskData[65] = 1;
                    }
                    if (taskData[70] != Canvas.KEY_NUM3) {
                        taskState[15] = 4;
                        continue;
                    }
                    flags[4] = true;
                    taskState[15] = 8;
                    continue;
                case 4:
                    if (taskData[70] != 3844) {
                        taskState[15] = 7;
                        continue;
                    }
                    resetPauseMenu();
                    taskState[15]++;
                    continue;
                case 5:
                    if (!runPauseMenu()) {
                        taskState[15] = 6;
                        stageCol = super.midlet.getMode();
                        imgWidth = GameCanvas.stageFrames[stageRow][stageCol][8][2];
                        imgHeight = GameCanvas.stageFrames[stageRow][stageCol][8][3];
                        xPos = (130 - imgWidth) / 2;
                        yPos = 88 - imgHeight;
                        centerX = (130 - GameCanvas.spriteRects[77 + stageCol][2]) / 2;
                        continue;
                    }
                    taskState[15] = 5;
                    break;
                case 6:
                    if (status != 4) {
                        taskState[15] = 7;
                        continue;
                    }
                    flags[4] = true;
                    taskState[15] = 8;
                    continue;
                case 7:
                    drawHeader(false, false, true);
                    // The sprite is drawn under the obstacle in every phase but 1 and over it in
                    // phase 1. Its lift is 8 or 16 for jump frames 1 and 2 and 8 for frame 3,
                    // halved in phase 1.
                    if (taskData[64] != 1) {
                        int x = 21 + xPos;
                        int drawY;
                        if (taskData[65] == 3) {
                            drawY = 31 + yPos - 8;
                        } else {
                            drawY = 31 + yPos - taskData[65] * 8;
                        }
                        drawSpriteCentered(super.midlet.animator.img, x, drawY, imgWidth, imgHeight, GameCanvas.stageFrames[stageRow][stageCol][8][0], GameCanvas.stageFrames[stageRow][stageCol][8][1]);
                    }

                    switch (taskData[64]) {
                        case 0:
                            drawSpriteAt(77 + stageCol, 21 + centerX, 103);
                            break;
                        case 1:
                            drawSpriteAt(75 + stageCol, 21 + centerX, 79);
                            break;

                        case 2:
                            drawSpriteAt(73 + stageCol, 21 + centerX, 43);
                            break;

                        case 3:
                            drawSpriteAt(75 + stageCol, 21 + centerX, 79);
                            break;

                    }

                    if (taskData[64] == 1) {
                        int x = 21 + xPos;
                        int drawY;
                        if (taskData[65] == 3) {
                            drawY = 31 + yPos - 4;
                        } else {
                            drawY = 31 + yPos - taskData[65] * 4;
                        }
                        drawSpriteCentered(super.midlet.animator.img, x, drawY, imgWidth, imgHeight, GameCanvas.stageFrames[stageRow][stageCol][8][0], GameCanvas.stageFrames[stageRow][stageCol][8][1]);
                    }

                    drawMenuFrame(false);
                    // Being on the ground while phase 0 is drawn fails the game. The jump spans
                    // frames 1 to 3 of taskData[65], so a jump pressed on the first phase-0 frame
                    // covers all three.
                    if (taskData[64] == 0 && taskData[65] == 0) {
                        flags[3] = false;
                        taskState[15] = 8;
                        continue;
                    }
                    // After three frames the phase advances. Leaving phase 0 counts a cleared
                    // cycle, and five cycles end the game with flags[3] still true.
                    taskData[68]--;
                    if (taskData[68] <= 0) {
                        if (taskData[64] == 0) {
                            taskData[61]++;
                        }
                        taskData[64]++;
                        taskData[64] %= 4;
                        taskData[68] = 3;
                    }

                    // A jump runs 1, 2, 3 and wraps to 0 through % 4, landing on the fourth frame.
                    if (taskData[65] != 0) {
                        taskData[65]++;
                        taskData[65] %= 4;
                    }

                    taskState[15] = 3;
                    break;
                case 8:
                    if (flags[4]) {
                        taskState[15] = 14;
                        continue;
                    }
                    // Both success and failure cost loseWeight(1); only success adds happiness.
                    super.midlet.loseWeight(1);
                    taskData[71] = super.gameValues[21];
                    super.gameValues[21] = -1;
                    if (!flags[3]) {
                        taskState[15] = 11;
                        continue;
                    }
                    super.midlet.addHappiness();
                    playSound(9);
                    super.midlet.animator.resetCharge();
                    taskState[15]++;
                    continue;
                case 9:
                    if (!super.midlet.animator.runCharge()) {
                        taskState[15] = 10;
                        continue;
                    }
                    taskState[15] = 9;
                    break;
                case 10:
                    taskState[15] = 13;
                    continue;
                case 11:
                    playSound(12);
                    super.midlet.animator.resetHatch();
                    taskState[15]++;
                    continue;
                case 12:
                    if (!super.midlet.animator.runHatch()) {
                        taskState[15] = 13;
                        continue;
                    }
                    taskState[15] = 12;
                    break;
                case 13:
                    super.gameValues[21] = taskData[71];
                    taskState[15]++;
                    break;
                case 14:
                    return false;
                default:
                    continue;
            }
            return true;
        }
    }

    private void setCursor(int i) {
        cursor = i;
        drawMainMenu(i);
    }

    private void initMainMenu() {
        cursor = 0;
        drawMainMenu(cursor);
    }

    private boolean runMainMenu() {
        flushButtons();
        int action;
        switch (action = consumeKeyCode()) {
            case Canvas.UP:
                playSound(4);
                // Seven rows that wrap: UP from 0 goes to 6, DOWN from 6 goes to 0.
                if (cursor > 0) {
                    setCursor(cursor - 1);
                } else {
                    setCursor(6);
                }
                break;
            case Canvas.DOWN:
                playSound(4);
                if (cursor < 6) {
                    setCursor(cursor + 1);
                } else {
                    setCursor(0);
                }
                break;
            case Canvas.FIRE:
            case 3842:
                // Row 6 confirms silently; runMainLoop treats it as Quit.
                if (cursor != 6) {
                    playSound(4);
                }
                selectedAction = cursor;
                return false;
            default:
                if (super.dirtyFlag) {
                    super.dirtyFlag = false;
                    drawMainMenu(cursor);
                }
                break;
        }
        return true;
    }

    private void setStatus(int i) {
        status = i;
        drawPauseMenu(status);
    }

    private void resetPauseMenu() {
        status = 0;
        statusStep = 0;
    }

    private boolean runPauseMenu() {
        flushButtons();
        switch (statusStep) {
            case 0:
                stopSound();
                drawPauseMenu(status);
                statusStep = 1;
                break;
            case 1:
                int action;
                if ((action = consumeKeyCode()) == Canvas.UP) {
                    // Five rows that wrap in both directions; any other key redraws only when the
                    // screen is dirty.
                    if (status > 0) {
                        setStatus(status - 1);
                    } else {
                        setStatus(4);
                    }
                } else if (action == Canvas.DOWN) {
                    if (status < 4) {
                        setStatus(status + 1);
                    } else {
                        setStatus(0);
                    }
                } else if (super.dirtyFlag) {
                    super.dirtyFlag = false;
                    setStatus(status);
                }

                if (action == Canvas.FIRE || action == 3842) {
                    switch (status) {
                        // Rows 0 and 4 close the menu; callers tell them apart by reading status.
                        case 0:
                        case 4:
                            super.gameValues[22] = 1;
                            return false;
                        case 1:
                            // Rows 1 to 3 open a yes/no page preselected from the current setting:
                            // 0 for sound on or nights skipped, 1 for off, and the mode value for
                            // row 3.
                            super.animationValues[10] = GameCanvas.soundEnabled ? 0 : 1;
                            break;
                        case 2:
                            super.animationValues[10] = super.midlet.isSkipNights() ? 0 : 1;
                            break;
                        case 3:
                            super.animationValues[10] = super.midlet.getMode();
                            break;
                    }
                    setInfoPage(GameCanvas.labels[17], GameCanvas.labels[18], super.animationValues[10], null, true);
                    statusStep = 2;
                }
                break;
            case 2:
                if (runYesNo()) {
                    break;
                }
                // -1 from the yes/no page (back key) leaves the setting untouched.
                if (super.animationValues[10] != -1) {
                    switch (status) {
                        case 1:
                            setSoundEnabled(super.animationValues[10] == 0);
                            break;
                        case 2:
                            super.midlet.setSkipNights(super.animationValues[10] == 0);
                            break;
                        case 3:
                            super.midlet.setMode(super.animationValues[10]);
                            break;
                    }
                }
                drawPauseMenu(status);
                statusStep = 1;
                break;
        }
        return true;
    }

    private void setMenuItem(int item) {
        this.menuChoice = item;
        drawOptionsMenu(this.menuChoice);
    }

    private void initOptionsMenu() {
        menuChoice = 0;
        menuPhase = 0;
        drawOptionsMenu(menuChoice);
    }

    private boolean runOptionsMenu() {
        flushButtons();
        switch (menuPhase) {
            case 0:
            case 1:
                int action;
                // 3844 leaves with menuChoice 5, which runMainLoop step 21 does not treat as a
                // reset.
                if ((action = consumeKeyCode()) == 3844) {
                    playSound(4);
                    menuChoice = 5;
                    return false;
                }
                if (action == Canvas.UP) {
                    playSound(4);
                    if (menuChoice > 0) {
                        setMenuItem(menuChoice - 1);
                    } else {
                        setMenuItem(4);
                    }
                } else if (action == Canvas.DOWN) {
                    playSound(4);
                    if (menuChoice < 4) {
                        setMenuItem(menuChoice + 1);
                    } else {
                        setMenuItem(0);
                    }
                } else if (super.dirtyFlag) {
                    super.dirtyFlag = false;
                    setMenuItem(menuChoice);
                }

                if (action == Canvas.FIRE || action == 3842) {
                    switch (menuChoice) {
                        case 0:
                            // Items 0 to 2 mirror pause-menu rows 1 to 3. Item 3 asks with the
                            // help texts, preselecting 0, and item 4 opens the language list,
                            // first recording the current language so it can be restored.
                            super.animationValues[10] = soundEnabled ? 0 : 1;
                            break;
                        case 1:
                            super.animationValues[10] = super.midlet.isSkipNights() ? 0 : 1;
                            break;
                        case 2:
                            super.animationValues[10] = super.midlet.getMode();
                            break;
                        case 3:
                            super.animationValues[10] = 0;
                            break;
                        case 4:
                            playSound(4);
                            menuPhase = 4;
                            languageChoice = languageIndex;
                            drawLanguageMenu(languageIndex);
                            return true;
                    }
                    playSound(4);
                    if (menuChoice == 3) {
                        setInfoPage(GameCanvas.labels[19], GameCanvas.labels[20], super.animationValues[10], GameCanvas.helpTexts, true);
                    } else {
                        setInfoPage(GameCanvas.labels[17], GameCanvas.labels[18], super.animationValues[10], null, true);
                    }
                    menuPhase = 2;
                }
                break;
            case 2:
                if (runYesNo()) {
                    break;
                }
                if (super.animationValues[10] != -1) {
                    switch (menuChoice) {
                        case 0:
                            setSoundEnabled(super.animationValues[10] == 0);
                            break;
                        case 1:
                            super.midlet.setSkipNights(super.animationValues[10] == 0);
                            break;
                        case 2:
                            super.midlet.setMode(super.animationValues[10]);
                            break;
                        case 3:
                            // Confirming 0 on item 3 starts name entry; animationValues[6] 0 marks
                            // a reset in progress. Answer 1 is changed to -1.
                            if (super.animationValues[10] == 0) {
                                playSound(13);
                                initNameEntry();
                                super.animationValues[6] = 0;
                                menuPhase = 3;
                                return true;
                            }
                            super.animationValues[10] = -1;
                            break;
                    }
                }
                drawOptionsMenu(menuChoice);
                menuPhase = 1;
                break;

            case 3:
                if (runNameEntry()) {
                    break;
                }
                // A name was entered and the game reset, so the options menu ends; step 21 of
                // runMainLoop sees item 3 with animationValues[6] still 0.
                if (super.cursorX > 0) {
                    return false;
                }
                // An empty name cancels the reset and returns to the options menu.
                super.animationValues[6] = 1;
                drawOptionsMenu(menuChoice);
                menuPhase = 1;
                break;
            case 4:
                if (runLanguageMenu()) {
                    break;
                }
                drawOptionsMenu(menuChoice);
                menuPhase = 1;
                break;
        }
        return true;
    }

    private void initNameEntry() {
        taskState[17] = 0;
        // typedChars holds up to five letters plus a terminating '\0', and cursorX is the number
        // typed so far.
        taskData[74] = 0;
        super.cursorIndex = 0;
        if (super.typedChars == null) {
            super.typedChars = new char[6];
        }
    }

    private boolean runNameEntry() {
        flushButtons();
        // A dirty screen is redrawn unless the level choice page (step 16) is up, since that page
        // redraws itself in runYesNo.
        if (super.dirtyFlag && taskState[17] != 16) {
            super.dirtyFlag = false;
            drawNameEntry(super.cursorIndex);
        }
        while (true) {
            switch (taskState[17]) {
                case 0:
                    flags[5] = true;
                    super.typedChars[0] = '\0';
                    super.cursorX = 0;
                    super.cursorIndex = 0;
                    super.gameValues[0] = -1;
                    super.gameValues[22] = 1;
                    drawNameEntry(0);
                    taskState[17]++;
                    continue;
                case 1:
                    taskData[73] = consumeKeyCode();
                    // The index held before the move is kept in taskData[74] and passed to
                    // drawNameEntry after each move.
                    taskData[74] = super.cursorIndex;
                    // Letters 0 to 25 form rows 0-8, 9-17 and 18-25; 26 is delete and 27 is
                    // confirm. LEFT and RIGHT wrap within a row and swap 26 with 27. Example:
                    // RIGHT on 17 gives 9.
                    if (taskData[73] == Canvas.LEFT) {
                        if (super.cursorIndex == 26) {
                            super.cursorIndex = 27;
                        } else if (super.cursorIndex == 27) {
                            super.cursorIndex = 26;
                        } else if (0 <= super.cursorIndex && super.cursorIndex <= 8) {
                            if (super.cursorIndex == 0) {
                                super.cursorIndex = 8;
                            } else {
                                super.cursorIndex--;
                            }
                        } else if (9 <= super.cursorIndex && super.cursorIndex <= 17) {
                            if (super.cursorIndex == 9) {
                                super.cursorIndex = 17;
                            } else {
                                super.cursorIndex--;
                            }
                        } else if (18 <= super.cursorIndex && super.cursorIndex <= 25) {
                            if (super.cursorIndex == 18) {
                                super.cursorIndex = 25;
                            } else {
                                super.cursorIndex--;
                            }
                        }
                        drawNameEntry(taskData[74]);
                    }
                    if (taskData[73] == Canvas.RIGHT) {
                        if (super.cursorIndex == 26) {
                            super.cursorIndex = 27;
                        } else if (super.cursorIndex == 27) {
                            super.cursorIndex = 26;
                        } else if (0 <= super.cursorIndex && super.cursorIndex <= 8) {
                            if (super.cursorIndex == 8) {
                                super.cursorIndex = 0;
                            } else {
                                super.cursorIndex++;
                            }
                        } else if (9 <= super.cursorIndex && super.cursorIndex <= 17) {
                            if (super.cursorIndex == 17) {
                                super.cursorIndex = 9;
                            } else {
                                super.cursorIndex++;
                            }
                        } else if (18 <= super.cursorIndex && super.cursorIndex <= 25) {
                            if (super.cursorIndex == 25) {
                                super.cursorIndex = 18;
                            } else {
                                super.cursorIndex++;
                            }
                        }
                        drawNameEntry(taskData[74]);
                    }
                    // UP from the top row goes to 26 for columns 0 to 4 and to 27 from column 5
                    // on; 26 goes up to 20 and 27 to 24. Other rows move up by 9.
                    if (taskData[73] == Canvas.UP) {
                        if (super.cursorIndex == 26) {
                            super.cursorIndex = 20;
                        } else if (super.cursorIndex == 27) {
                            super.cursorIndex = 24;
                        } else if (0 <= super.cursorIndex && super.cursorIndex <= 8) {
                            if (super.cursorIndex < 5) {
                                super.cursorIndex = 26;
                            } else {
                                super.cursorIndex = 27;
                            }
                        } else {
                            super.cursorIndex -= 9;
                        }
                        drawNameEntry(taskData[74]);
                    }
                    // DOWN from the bottom row goes to 26 below index 21 and to 27 from 21 on; 26
                    // goes to 2 and 27 to 6. Others move down by 9, so 17 lands on 26.
                    if (taskData[73] == Canvas.DOWN) {
                        if (super.cursorIndex == 26) {
                            super.cursorIndex = 2;
                        } else if (super.cursorIndex == 27) {
                            super.cursorIndex = 6;
                        } else if (18 <= super.cursorIndex && super.cursorIndex <= 25) {
                            if (super.cursorIndex < 21) {
                                super.cursorIndex = 26;
                            } else {
                                super.cursorIndex = 27;
                            }
                        } else {
                            super.cursorIndex += 9;
                        }
                        drawNameEntry(taskData[74]);
                    }
                    taskState[17] = 5;
                    continue;
                case 2:
                    taskState[17] = 4;
                    continue;
                case 3:
                    flags[5] = false;
                    taskState[17] = 14;
                    continue;
                case 4:
                    super.typedChars[super.cursorX] = '\0';
                    super.gameValues[22] = 1;
                    drawNameEntry(0);
                    taskState[17]++;
                    break;
                case 5:
                    if (taskData[73] != Canvas.FIRE && taskData[73] != 3842) {
                        taskState[17] = 13;
                        continue;
                    }
                    if (super.cursorIndex != 26) {
                        taskState[17] = 7;
                        continue;
                    }
                    // Delete removes the last letter, or just rewrites the terminator when nothing
                    // is typed.
                    if (super.cursorX > 0) {
                        super.cursorX--;
                    }
                    super.typedChars[super.cursorX] = '\0';
                    taskState[17]++;
                    break;
                case 6:
                    taskState[17] = 12;
                    continue;
                case 7:
                    if (super.cursorIndex != 27) {
                        taskState[17] = 11;
                        continue;
                    }
                    // Confirming with an empty name only plays a sound and redraws.
                    if (super.cursorX != 0) {
                        taskState[17] = 9;
                        continue;
                    }
                    playSound(12);
                    taskState[17]++;
                    break;
                case 8:
                    taskState[17] = 10;
                    continue;
                case 9:
                    taskState[17] = 14;
                    continue;
                case 10:
                    taskState[17] = 12;
                    continue;
                case 11:
                    // Appends 'A' plus the index while fewer than five letters are typed. Example:
                    // index 2 at cursorX 0 stores 'C', then '\0', and cursorX becomes 1.
                    if (super.cursorX < 5) {
                        super.typedChars[super.cursorX] = (char) (super.cursorIndex + 65);
                        super.typedChars[super.cursorX + 1] = '\0';
                        super.cursorX++;
                    }
                    taskState[17]++;
                    break;
                case 12:
                    super.gameValues[22] = 1;
                    drawNameEntry(0);
                    taskState[17]++;
                    break;
                case 13:
                    taskState[17] = 1;
                    break;
                case 14:
                    if (flags[5]) {
                        super.midlet.resetGame();
                        // Play restores the clock to lastTime: take it from the new pet's stamp.
                        lastTime = totalSeconds;
                        super.midlet.setName(new String(super.typedChars));
                        super.animationValues[10] = 0;
                        // After a reset the player must pick a level on a page without cancel;
                        // answer 0 or 1 then goes to setLevel.
                        setInfoPage(GameCanvas.labels[26], GameCanvas.labels[27], super.animationValues[10], GameCanvas.hintTexts, false);
                        taskState[17] = 16;
                        return true;
                    }
                    taskState[17]++;
                    break;
                case 15:
                    return false;
                case 16:
                    if (!runYesNo()) {
                        setLevel(super.animationValues[10]);
                        return false;
                    }
                    return true;
                default:
                    continue;
            }
            return true;
        }
    }

    private void initStart() {
        taskState[18] = 0;
        super.inputLocked = true;
    }

    private boolean checkBonus() {
        // The logo is shown at most once, and only after nextBonusTime has passed; it stays for
        // 3000 ms.
        if (bonusShown || System.currentTimeMillis() <= nextBonusTime) {
            return false;
        }
        timerTask.drawLogoScreen();
        bonusShown = true;
        bonusEndTime = System.currentTimeMillis() + 3000L;
        return true;
    }

    /**
     * Drives loading, the title screen and the main menu as a state machine over taskState[18].
     * Returns false when the game should quit.
     */
    private boolean runMainLoop() {
        // Step 1 draws the splash and hands off to step 111, which loads one resource per frame.
        // Step 2 waits for a key, step 3 finishes loading, and step 4 goes to name entry or the
        // menu; step 10 dispatches the menu choice, and every sub-screen returns through 25 to the
        // menu at 8.
        while (true) {
            switch (taskState[18]) {
                case 0:
                    flags[6] = false;
                    flags[7] = false;
                    taskState[18]++;
                    continue;
                case 1:
                    timerTask.drawBrSplash();
                    // The first pass schedules the logo 3 seconds ahead and clears gameLoaded;
                    // later passes through step 1 leave both alone.
                    if (nextBonusTime == 0L) {
                        gameLoaded = false;
                        nextBonusTime = System.currentTimeMillis() + 3000L;
                    }
                    taskState[18] = 111;
                    break;
                case 2:
                    timerTask.update(true);
                    super.inputLocked = false;
                    // Input is unlocked here for the first time since start.
                    if (super.keyDownFlag) {
                        taskState[18] = 3;
                        continue;
                    }
                    taskState[18] = 2;
                    break;
                case 3:
                    timerTask.update(false);
                    tickCount++;
                    // tickCount carries on from the loading steps (5), so text tables apply at 20,
                    // images load at 30, and at 31 the splash images are released.
                    if (tickCount == 20) {
                        applyTextTables();
                        break;
                    }
                    if (tickCount == 30) {
                        loadImages();
                        break;
                    }
                    if (tickCount == 31) {
                        timerTask.releaseImages();
                        taskState[18] = 4;
                        continue;
                    }
                    break;
                case 4:
                    // Name entry is skipped after a reset from options (flags[7]) or when a saved
                    // game loaded.
                    if (flags[7]) {
                        taskState[18] = 7;
                        continue;
                    }
                    if (gameLoaded) {
                        taskState[18] = 7;
                        continue;
                    }
                    initNameEntry();
                    taskState[18]++;
                    continue;
                case 5:
                    if (!runNameEntry()) {
                        taskState[18] = 6;
                        continue;
                    }
                    taskState[18] = 5;
                    break;
                case 6:
                    // An empty name quits the game through step 27.
                    if (super.cursorX > 0) {
                        taskState[18] = 7;
                        continue;
                    }
                    taskState[18] = 27;
                    continue;
                case 7:
                    flags[7] = false;
                    taskState[18]++;
                    continue;
                case 8:
                    initMainMenu();
                    taskState[18]++;
                    break;
                case 9:
                    if (!runMainMenu()) {
                        taskState[18] = 10;
                        continue;
                    }
                    taskState[18] = 9;
                    break;
                case 10:
                    switch (selectedAction) {
                        case 0:
                            // Play restores the saved game clock and holds off acceleration before
                            // entering the room screen.
                            Egg.dirtyFlags = 64;
                            setElapsed(lastTime);
                            startPetScreen();
                            taskState[18] = 11;
                            continue;
                        case 1:
                            initLevelSelect();
                            taskState[18] = 14;
                            continue;
                        case 2:
                            initScore();
                            taskState[18] = 17;
                            continue;
                        case 3:
                            initOptionsMenu();
                            taskState[18] = 20;
                            continue;
                        case 4:
                            initStageList();
                            taskState[18] = 28;
                            continue;
                        case 5:
                            initCredits();
                            taskState[18] = 29;
                            continue;
                        case 6:
                            flags[6] = true;
                            taskState[18] = 27;
                            continue;
                        default:
                            taskState[18] = 24;
                            continue;
                    }
                case 11:
                    if (!runPetScreen()) {
                        // Leaving the room stores the clock for the next Play, then step 12 saves.
                        lastTime = totalSeconds;
                        taskState[18] = 12;
                        continue;
                    }
                    taskState[18] = 11;
                    break;
                case 12:
                    saveGame();
                    taskState[18] = 25;
                    continue;
                case 14:
                    if (!runSelect()) {
                        taskState[18] = 15;
                        continue;
                    }
                    taskState[18] = 14;
                    break;
                case 15:
                    taskState[18] = 25;
                    continue;
                case 17:
                    if (!runListSelect()) {
                        taskState[18] = 18;
                        continue;
                    }
                    taskState[18] = 17;
                    break;
                case 18:
                    taskState[18] = 25;
                    continue;
                case 20:
                    if (!runOptionsMenu()) {
                        taskState[18] = 21;
                        continue;
                    }
                    taskState[18] = 20;
                    break;
                case 21:
                    // After a completed reset from the options menu, flags[7] makes the next pass
                    // through step 4 skip name entry.
                    if (menuChoice == 3 && super.animationValues[6] == 0) {
                        flags[7] = true;
                        flags[6] = true;
                        taskState[18] = 22;
                        continue;
                    }
                    taskState[18] = 22;
                    continue;
                case 22:
                    taskState[18] = 25;
                    continue;
                case 23:
                    if (selectedAction != 6) {
                        taskState[18] = 24;
                        continue;
                    }
                    flags[6] = true;
                    taskState[18] = 27;
                    continue;
                case 24:
                    taskState[18] = 25;
                    continue;
                case 25:
                    taskState[18] = 8;
                    break;
                case 26:
                    taskState[18] = 1;
                    break;
                case 27:
                    return false;
                case 28:
                    // Steps 28 and 29 keep running the help and credits lists each frame until
                    // they return false.
                    if (!runStageList()) {
                        taskState[18] = 18;
                        continue;
                    }
                    break;
                case 29:
                    if (!runInfoList()) {
                        taskState[18] = 18;
                        continue;
                    }
                    break;
                case 111:
                    // Loads resources step by step while the splash screen is shown.
                    if (tickCount == 0) {
                        // Each stage runs once per frame and advances tickCount. The logo, once
                        // due, may interrupt between stages, and loading resumes on later frames.
                        super.midlet.resetGame();
                        gameLoaded = loadGame();
                        lastTime = totalSeconds;
                        tickCount = 1;
                        if (checkBonus()) {
                            break;
                        }
                    }
                    if (tickCount == 1) {
                        loadLanguages();
                        tickCount = 2;
                        if (checkBonus()) {
                            break;
                        }
                    }
                    if (tickCount == 2) {
                        loadTextTables();
                        tickCount = 3;
                        if (checkBonus()) {
                            break;
                        }
                    }
                    if (tickCount == 3) {
                        loadLogos();
                        tickCount = 4;
                        if (checkBonus()) {
                            break;
                        }
                    }
                    if (tickCount == 4) {
                        timerTask.loadImages();
                        tickCount = 5;
                        if (checkBonus()) {
                            break;
                        }
                    }
                    // If loading finished before the logo was due, it is forced now, so the logo
                    // shows once in every case.
                    if (!bonusShown) {
                        nextBonusTime = 0L;
                        checkBonus();
                    }
                    if (System.currentTimeMillis() < bonusEndTime) {
                        break;
                    }
                    timerTask.releaseLogos();
                    // A key pressed during the logo is swallowed so it does not skip step 2.
                    if (super.keyDownFlag) {
                        consumeKeyCode();
                    }
                    taskState[18] = 2;
                    break;
                default:
                    continue;
            }
            return true;
        }
    }

    private void initCredits() {
        scrollPos = 0;
        // Lines per screen are 145 divided by the font's line height. Example: height 12 shows 12
        // lines, so 30 lines give a largest offset of 18.
        int i = 145 / BitmapFont.lineHeight(2);
        scrollMaxOffset = Math.max(0, GameCanvas.infoLines.length - i);
        drawScrollList(scrollPos, scrollMaxOffset);
    }

    private boolean runInfoList() {
        flushButtons();
        int action;
        switch (action = consumeKeyCode()) {
            case 3844:
                playSound(4);
                return false;
            case Canvas.UP:
                playSound(4);
                scrollPos--;
                // Scrolling clamps to 0..scrollMaxOffset and redraws even when already at an edge.
                if (scrollPos < 0) {
                    scrollPos = 0;
                }
                drawScrollList(scrollPos, scrollMaxOffset);
                break;
            case Canvas.DOWN:
                playSound(4);
                scrollPos++;
                if (scrollPos > scrollMaxOffset) {
                    scrollPos = scrollMaxOffset;
                }
                drawScrollList(scrollPos, scrollMaxOffset);
                break;
            default:
                if (super.dirtyFlag) {
                    super.dirtyFlag = false;
                    drawScrollList(scrollPos, scrollMaxOffset);
                }
                break;
        }
        return true;
    }

    private void initStageList() {
        gridRow = 0;
        gridMax = GameCanvas.wrappedText.length - 1;
        gridScroll = 0;
        gridScrollMax = scrollLimit(gridRow);
        drawHelpPage(gridRow, gridMax, gridScroll, gridScrollMax);
    }

    private int scrollLimit(int i) {
        int lineHeight = BitmapFont.lineHeight(2);
        // Same rule per page: a page of 20 lines at 12 lines per screen scrolls up to 8.
        return Math.max(0, GameCanvas.wrappedText[i].length - 145 / lineHeight);
    }

    private boolean runStageList() {
        flushButtons();
        int action;
        switch (action = consumeKeyCode()) {
            case 3844:
                playSound(4);
                return false;
            case Canvas.LEFT:
                playSound(4);
                gridRow--;
                // Changing page resets the scroll to the top and recomputes its limit. At the
                // first or last page nothing is redrawn.
                if (gridRow < 0) {
                    gridRow = 0;
                    break;
                } else {
                    gridScroll = 0;
                    gridScrollMax = scrollLimit(gridRow);
                }
                drawHelpPage(gridRow, gridMax, gridScroll, gridScrollMax);
                break;
            case Canvas.RIGHT:
                playSound(4);
                gridRow++;
                if (gridRow > gridMax) {
                    gridRow = gridMax;
                    break;
                } else {
                    gridScroll = 0;
                    gridScrollMax = scrollLimit(gridRow);
                }
                drawHelpPage(gridRow, gridMax, gridScroll, gridScrollMax);
                break;
            case Canvas.UP:
                playSound(4);
                gridScroll--;
                // Scrolling within a page clamps at both ends and redraws each time.
                if (gridScroll < 0) {
                    gridScroll = 0;
                }
                drawHelpPage(gridRow, gridMax, gridScroll, gridScrollMax);
                break;
            case Canvas.DOWN:
                playSound(4);
                gridScroll++;
                if (gridScroll > gridScrollMax) {
                    gridScroll = gridScrollMax;
                }
                drawHelpPage(gridRow, gridMax, gridScroll, gridScrollMax);
                break;
            default:
                if (super.dirtyFlag) {
                    super.dirtyFlag = false;
                    drawHelpPage(gridRow, gridMax, gridScroll, gridScrollMax);
                }
                break;
        }
        return true;
    }
}
