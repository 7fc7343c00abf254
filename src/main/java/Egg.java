/*
 * Runs a virtual pet as a MIDlet: a background thread redraws the canvas at a fixed frame delay,
 * and the game's whole progress lives in the 280-slot state array, which is saved to and loaded
 * from record 1 of a RecordStore as little-endian bytes. Per-frame logic enters through runFrame,
 * which may start a phase transition and otherwise dispatches on screenId to updateGame or to an
 * EggAnimator routine. updateGame compares slot 259, the running time, with deadline slots to
 * lower stats, raise calls, roll sicknesses and put the pet to sleep, and advanceDay wakes it and
 * restores the saved time. Each start method sets one stage's limits and timers, and startPhase
 * picks one from the outcome chosen when an intro began.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Egg extends MIDlet implements Runnable {

    private Thread thread = null;
    /**
     * Target milliseconds per frame; run waits out whatever part of it the redraw did not use.
     */
    private int frameDelay;
    /**
     * Set by quit; run calls destroyApp once its loop has ended.
     */
    public boolean destroyRequested;
    /**
     * Loop condition for run; clearing it ends the thread after the current frame.
     */
    public boolean running;
    public static GameScreen canvas;
    /**
     * Selects the per-frame branch in runFrame and the animation started in setScreen; fallAsleep
     * uses 9 and a sickness uses 11.
     */
    public int screenId;
    public EggAnimator animator;
    /**
     * Passed to animator.startEating when screen 8 is entered.
     */
    public boolean meal;
    public boolean musicEnabled;
    /**
     * Current phase, 0 to 12; loadState wipes the slots when a saved value falls outside that
     * range, and stages 0 and 12 skip all timers in updateGame.
     */
    public int stage;
    /**
     * Slot 228 holds flag bits: 1 skip nights, 2 mode 0, 4 sound, 8 vibration, 16 light on. Slot
     * 259 is the running time every timer slot is compared with. Slot 257 is 1 while the pet
     * sleeps.
     * Slot 0 gets bit 1 << (stage - 1) when a stage is entered.
     */
    public int[] state = new int[280];
    /**
     * Reused by readName; its five chars cap what readName can return.
     */
    private char[] nameBuffer;
    /**
     * This is separate from isLightOn(). It is true while a phase intro runs, and it blocks
     * runFrame from starting another transition.
     */
    public boolean busy;
    /**
     * -1 matches neither valid mode, so the first setMode call applies.
     */
    private int mode = -1;
    /**
     * Phase chosen by resolveOutcome when an intro starts and run by startPhase when it ends; 14
     * matches no phase, so startPhase does nothing with it.
     */
    private int lastResult = 14;
    public static Display display;
    /**
     * Bits set here: 1 on a nonzero startCall, 2 in checkDroppings, 4 in resolveOutcome, 8 in
     * fallSick, 16 in fallAsleep, 32 in advanceDay.
     */
    public static int dirtyFlags;
    /**
     * Calls since the sleep icon last flipped in drawLightsOff.
     */
    private int cycleStep;
    /**
     * Which of two sleep images drawLightsOff shows, 0 or 1.
     */
    private int cycleIndex;

    public Egg() {
        // Order matters here. animator needs canvas, and resetState calls setMode, which uses
        // animator.
        canvas = new GameScreen(this);
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        animator = new EggAnimator(canvas);
        resetState();
        canvas.start();
    }

    public final void startApp() {
        canvas.onResumeGame();
    }

    public final void pauseApp() {
        canvas.setPaused(false);
    }

    public final void destroyApp(boolean force) {
        canvas.exitGame();
        notifyDestroyed();
    }

    /**
     * Synchronized with the exit block in run, so a call either keeps the live thread going by
     * setting running again or finds thread null and starts a new one.
     */
    public final synchronized void startLoop(int frameDelay) {
        this.frameDelay = frameDelay;
        running = true;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void stopLoop() {
        running = false;
    }

    /**
     * One frame per pass: redraw, then wait out the rest of frameDelay. With frameDelay 50 and a
     * redraw of 20 ms it waits 30 ms; a redraw of 50 ms or more only yields.
     */
    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            canvas.redraw();
            int elapsed = (int) (System.currentTimeMillis() - start);
            int remaining;
            if ((remaining = frameDelay - elapsed) > 0) {
                try {
                    synchronized (this) {
                        // wait releases this monitor while pausing, so startLoop is not blocked
                        // for the rest of the frame.
                        wait(remaining);
                    }
                } catch (InterruptedException ex) {
                }
            } else {
                Thread.yield();
            }
        }
        // Clearing the thread lets a later startLoop create a new one. A startLoop that came while
        // this loop was leaving still saw the thread, so its loop starts here.
        synchronized (this) {
            thread = null;
            if (running) {
                startLoop(frameDelay);
            }
        }
        // quit sets this before stopping the loop, so the app is destroyed from the loop thread
        // after its last frame.
        if (destroyRequested) {
            destroyApp(true);
        }
    }

    public final void quit() {
        destroyRequested = true;
        stopLoop();
    }

    /**
     * Wipes every slot, including the history in slots 0 to 212 that resetGame keeps, then
     * restores defaults: skip nights off, mode 0, empty name, and light, sound and vibration on.
     * The stage field is not changed here.
     */
    public final void resetState() {
        screenId = 0;
        for (int index = 0; index < 280; index++) {
            state[index] = 0;
        }
        // Slot 257 was just zeroed, so this only clears bit 1 and never reaches advanceDay.
        setSkipNights(false);
        // The slots were cleared, so setMode must apply again to set the mode's bit in slot 228.
        mode = -1;
        setMode(0);
        setName("");
        state[228] |= 16;
        state[228] |= 4;
        state[228] |= 8;
        busy = false;
    }

    public final void saveState(RecordStore store) {
        // Values held outside the array are copied into slots 222, 223 and 229 so the one record
        // carries them.
        state[222] = canvas.totalSeconds;
        state[223] = canvas.level;
        state[229] = stage;
        // each slot as four little-endian bytes, followed by the language index
        byte[] bytes = new byte[state.length * 4 + 1];
        for (int index = 0; index < state.length; index++) {
            bytes[index * 4] = (byte) (state[index] & 255);
            bytes[index * 4 + 1] = (byte) (state[index] >> 8 & 255);
            bytes[index * 4 + 2] = (byte) (state[index] >> 16 & 255);
            bytes[index * 4 + 3] = (byte) (state[index] >> 24 & 255);
        }
        bytes[bytes.length - 1] = (byte) GameCanvas.languageIndex;
        try {
            // In a new store the first record added gets id 1, the id setRecord and loadState use.
            // A RecordStoreException is ignored, so a failed write gives the caller no signal.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Returns false with no slot changed when record 1 cannot be read or is shorter than 1120
     * bytes, that is 280 slots of four bytes.
     */
    public final boolean loadState(RecordStore store) {
        byte[] record;
        try {
            record = store.getRecord(1);
        } catch (Exception ex) {
            return false;
        }
        // The language byte is taken before the length check, so even a record too short to load
        // sets it.
        GameCanvas.languageIndex = record[record.length - 1];
        if (record.length < 4 * state.length) {
            return false;
        }
        for (int index = 0; index < state.length; index++) {
            // Each byte is masked because Java bytes are signed: a byte of -1 shifted left 8 gives
            // -256, and the mask 65280 turns that into the intended 65280.
            state[index] = record[index * 4] & 255;
            state[index] |= record[index * 4 + 1] << 8 & 65280;
            state[index] |= record[index * 4 + 2] << 16 & 16711680;
            state[index] |= record[index * 4 + 3] << 24 & -16777216;
        }
        canvas.setElapsed(state[222]);
        canvas.setLevel(state[223]);
        stage = state[229];
        // An out-of-range stage wipes all slots through resetState.
        if (stage < 0 || stage > 12) {
            resetState();
        }
        // Restores the animator mode that the loaded stage's start method had set.
        startLevel(stage);
        // A save made while the pet sleeps reopens the sleep screen.
        if (state[257] == 1) {
            setScreen(9, true);
        } else {
            screenId = 0;
            // Awake with the light off, only the sleep-icon counters reset; updateGame then draws
            // through drawLightsOff.
            if (isLightOn()) {
                animator.resetSequence();
            } else {
                resetCounters();
            }
        }
        // Like fallAsleep and advanceDay, loading restamps slot 269 with canvas.totalSeconds.
        state[269] = canvas.totalSeconds;
        busy = false;
        // Bit 2 clear means mode 1. The slots were already replaced, so if the field already
        // matches, setMode's early return leaves the loaded bit as it is.
        if ((state[228] & 2) == 0) {
            setMode(1);
        } else {
            setMode(0);
        }
        return true;
    }

    /**
     * Throws IllegalArgumentException outside 0 and 1. Only a real change reloads the animator
     * image and updates bit 2, set for mode 0 and cleared for mode 1.
     */
    public final void setMode(int newMode) {
        if (newMode < 0 || newMode > 1) {
            throw new IllegalArgumentException();
        }
        if (mode == newMode) {
            return;
        }
        mode = newMode;
        animator.variant = newMode;
        animator.loadImage();
        if (newMode == 0) {
            state[228] |= 2;
        } else {
            state[228] &= -3;
        }
    }

    public final void applyMusic(boolean enabled) {
        musicEnabled = enabled;
    }

    /**
     * Reads bit 2 of slot 228, not the mode field, so after loadState it reports the saved mode.
     */
    public final int getMode() {
        if ((state[228] & 2) == 0) {
            return 1;
        }
        return 0;
    }

    public final void setSkipNights(boolean skipNights) {
        if (skipNights) {
            state[228] |= 1;
            // Skipping nights while slot 257 is nonzero wakes the pet through advanceDay.
            if (state[257] != 0) {
                advanceDay();
            }
        } else {
            // 65534 keeps bits 1 to 15 only, so any bit above 15 in slot 228 is cleared as well.
            // The masks in setSoundOn, setVibrationOn and setLightOn do the same.
            state[228] &= 65534;
        }
    }

    public final boolean isSkipNights() {
        if ((state[228] & 1) == 0) {
            return false;
        }
        return true;
    }

    public final void setSoundOn(boolean flag) {
        if (flag) {
            state[228] |= 4;
        } else {
            state[228] &= 65531;
        }
    }

    public final boolean isSoundOn() {
        if ((state[228] & 4) == 0) {
            return false;
        }
        return true;
    }

    public final void setVibrationOn(boolean flag) {
        if (flag) {
            state[228] |= 8;
        } else {
            state[228] &= 65527;
        }
    }

    public final boolean isVibrationOn() {
        if ((state[228] & 8) == 0) {
            return false;
        }
        return true;
    }

    // packs up to 12 characters, four per slot, into slots 230..232
    public final void setName(String name) {
        for (int index = 0; index < 3; index++) {
            state[230 + index] = 0;
        }
        for (int index = 0; index < 12; index++) {
            if (name.length() <= index) {
                // Shorter names stop here with their remaining bytes zero, which readName treats
                // as the end.
                return;
            }
            // Only the low eight bits of each char are kept. For "AB", slot 230 becomes 65 | 66 <<
            // 8 = 16961.
            byte ch = (byte) name.charAt(index);
            int slot = index / 4;
            int shift = index % 4;
            int word = state[230 + slot];
            if (shift == 0) {
                // A slot's first byte replaces the whole word, which also clears its upper three
                // bytes.
                word = 255 & ch;
            }
            if (shift == 1) {
                word = word & -65281 | ch << shift * 8;
            }
            if (shift == 2) {
                word = word & -16711681 | ch << shift * 8;
            }
            if (shift == 3) {
                word = word & 16777215 | ch << shift * 8;
            }
            state[230 + slot] = word;
        }
    }

    /**
     * Reads up to eight bytes from slots offset and offset + 1, low byte first, stopping at a zero
     * byte or after five chars. With offset 230 and the stored name "AB" it returns "AB".
     */
    public final String readName(int offset) {
        if (nameBuffer == null) {
            nameBuffer = new char[5];
        }
        int length = 0;
        for (int pos = 0; pos < 8; pos++) {
            int word = pos / 4;
            int shift = pos % 4;
            char c = (char) (state[offset + word] >> shift * 8 & 255);
            if (c == 0) {
                break;
            }
            nameBuffer[length++] = c;
            if (length == nameBuffer.length) {
                break;
            }
        }
        return new String(nameBuffer, 0, length);
    }

    /**
     * Slot 241 never drops below slot 242 here, and feed never raises it above slot 243.
     */
    public final void loseWeight(int amount) {
        state[241] -= amount;
        if (state[241] < state[242]) {
            state[241] = state[242];
        }
    }

    public final void addHappiness() {
        // Slot 237 is capped at 4; updateGame lowers it and starts call 2 when it reaches 0.
        state[237]++;
        if (state[237] > 4) {
            state[237] = 4;
        }
        // Each call code in slot 272 is cleared by its remedy: 2 by addHappiness, 4 by
        // addDiscipline and 1 by feed. Clearing sets the whole slot to 0.
        if ((state[272] & 2) != 0) {
            state[272] = 0;
        }
    }

    public final void addDiscipline() {
        // Slot 239 is capped at 4, the level at which checkDisciplineCall stops starting call 4.
        state[239]++;
        if (state[239] > 4) {
            state[239] = 4;
        }
        if ((state[272] & 4) != 0) {
            state[272] = 0;
        }
    }

    /**
     * Call 0 still resets both deadlines and plays sound 3; only the dirty bit is skipped.
     */
    private void startCall(int call) {
        if (call != 0) {
            dirtyFlags |= 1;
        }
        // Slot 273 is the deadline at which updateStatus clears the call, 120 ticks later. At slot
        // 274, 600 ticks ahead, updateGame calls again if the stat is still 0.
        int now = state[259];
        state[272] = call;
        state[273] = now + 120;
        state[274] = now + 600;
        SoundPlayer.play(3);
    }

    public final void feed(boolean meal) {
        // A meal adds 1 to slot 241 and a snack 2. With slot 241 at 19 and slot 243 at 20, a snack
        // gives 21, clamped back to 20.
        int amount = 1;
        // A snack gives twice the weight, bumps slots 245 and 246, and also adds happiness.
        if (!meal) {
            amount = 2;
            state[245]++;
            state[246]++;
            addHappiness();
        }
        state[241] += amount;
        if (state[241] > state[243]) {
            state[241] = state[243];
        }
        // Slot 238 is capped at 4; updateGame lowers it at each slot 254 deadline and starts call
        // 1 at 0.
        state[238]++;
        if (state[238] > 4) {
            state[238] = 4;
        }
        if ((state[272] & 1) != 0) {
            state[272] = 0;
        }
    }

    public final void startLevel(int level) {
        int rate = 2;
        // These are the same second arguments the start methods pass to animator.setMode, so a
        // reload restores the same setting.
        if (level == 4 || level == 5 || level == 7 || level == 8 || level == 9 || level == 11 || level == 12) {
            rate = 4;
        }
        animator.setMode(level, rate);
        animator.resetSequence();
    }

    /**
     * Starts a new game in stage 0 but keeps slots 0 to 228, so the per-stage bits, the history
     * ring, the name and the settings flags survive.
     */
    public final void resetGame() {
        canvas.resetLayout();
        for (int index = 229; index < 280; index++) {
            state[index] = 0;
        }
        stage = 0;
        busy = false;
        setLightOn(true);
        state[269] = canvas.totalSeconds;
        // With slot 259 cleared these count from 0: the first sickness roll at 7200, the first
        // dropping at 7200 and the first dropping-driven sickness check after 110 to 130 minutes.
        state[250] = 7200;
        state[236] = 7200;
        state[247] = 60 * GameCanvas.randomInt(110, 130);
        // In stage 0, runFrame starts the intro for phase 1 once slot 259 reaches 300.
        state[258] = 300;
        animator.setMode(0, 2);
        setScreen(0, true);
    }

    /**
     * Slot 259 restarts at 0, so the timers here are absolute. runFrame moves on to phase 2 once
     * slot 259 reaches the 3600 in slot 258.
     */
    private void startTutorial() {
        stage = 1;
        state[0] |= 1;
        state[269] = canvas.totalSeconds;
        state[258] = 3600;
        state[241] = 5;
        state[242] = 5;
        state[243] = 5;
        state[259] = 0;
        state[278] = 0;
        // Slot 254 at 1 makes the first decrease of slot 238 fire as soon as slot 259 reaches 1;
        // stage 1 then repeats it every 600.
        state[254] = 1;
        state[255] = 120;
        state[234] = 60 * GameCanvas.randomInt(20, 30);
        state[275] = 4200;
        state[277] = 60 * GameCanvas.randomInt(19, 21);
        state[236] = GameCanvas.randomInt(35, 45) * 60;
        setScreen(0, true);
    }

    /**
     * Unlike stage 1, these deadlines are offsets from the current slot 259.
     */
    private void startDay() {
        stage = 2;
        state[0] |= 2;
        state[239] = 0;
        // Slot 258 holds a day count here, 2 in 20 percent of rolls and 3 otherwise. runFrame
        // ignores values up to 1000, and advanceDay replaces it with a time once slot 233, which
        // advanceDay increments, reaches it.
        if (GameCanvas.randomInt(1, 100) <= 20) {
            state[258] = 2;
        } else {
            state[258] = 3;
        }
        state[233] = 1;
        state[242] = 10;
        state[243] = 20;
        state[241] = state[242];
        int now = state[259];
        state[249] = 10800;
        state[255] = now + 10020;
        state[261] = 100;
        state[275] = now + 60 * GameCanvas.randomInt(170, 220);
        state[277] = now + 60 * GameCanvas.randomInt(300, 340);
        animator.setMode(2, 2);
        setScreen(0, true);
        canvas.updateTime();
        int hours = canvas.clockValues[0];
        int minutes = canvas.clockValues[1];
        int seconds = canvas.clockValues[2];
        int remaining;
        // This is the time until the next 9:00 or 20:00. For example, at 7:30:00 it is
        // (120 - 30) * 60 = 5400.
        if (hours < 9) {
            remaining = ((9 - hours) * 60 - minutes) * 60 - seconds;
        } else if (hours < 20) {
            remaining = ((20 - hours) * 60 - minutes) * 60 - seconds;
        } else {
            // After 20:00 the target is 9:00 next day; at 21:00:00 that is (33 - 21) * 3600 =
            // 43200.
            remaining = ((33 - hours) * 60 - minutes) * 60 - seconds;
        }
        state[234] = remaining;
    }

    /**
     * Clears the counters in slots 261 to 268 that updateStats fills, sets the day count in slot
     * 258 to slot 233 plus 3 in 80 percent of rolls or plus 4 otherwise, and pushes the pending
     * bedtime in slot 234 out by 3600.
     */
    private void startEvening() {
        stage = 3;
        state[0] |= 4;
        state[239] = 2;
        state[246] = 0;
        state[240] = 0;
        state[261] = 0;
        state[262] = 0;
        state[263] = 0;
        state[264] = 0;
        state[265] = 0;
        state[266] = 0;
        state[267] = 0;
        state[268] = 0;
        if (GameCanvas.randomInt(1, 100) <= 80) {
            state[258] = state[233] + 3;
        } else {
            state[258] = state[233] + 4;
        }
        state[234] += 3600;
        state[242] = 20;
        state[243] = 30;
        state[260] = 1;
        state[241] = state[242];
        int now = state[259];
        state[249] = 43200;
        state[254] = now + 16200;
        state[255] = now + 14520;
        state[275] = now + 60 * GameCanvas.randomInt(360, 720);
        state[277] = now + 60 * GameCanvas.randomInt(300, 340);
        animator.setMode(3, 2);
        setScreen(0, true);
    }

    /**
     * Same as startEvening except that the day offsets are 2 or 3, slot 260 is 0 and the animator
     * rate is 4.
     */
    private void startNight() {
        stage = 4;
        state[0] |= 8;
        state[239] = 2;
        state[246] = 0;
        state[240] = 0;
        state[261] = 0;
        state[262] = 0;
        state[263] = 0;
        state[264] = 0;
        state[265] = 0;
        state[266] = 0;
        state[267] = 0;
        state[268] = 0;
        if (GameCanvas.randomInt(1, 100) <= 80) {
            state[258] = state[233] + 2;
        } else {
            state[258] = state[233] + 3;
        }
        state[234] += 3600;
        state[242] = 20;
        state[243] = 30;
        state[241] = state[242];
        state[260] = 0;
        int now = state[259];
        state[249] = 43200;
        state[254] = now + 16200;
        state[255] = now + 14520;
        state[275] = now + 60 * GameCanvas.randomInt(360, 720);
        state[277] = now + 60 * GameCanvas.randomInt(300, 340);
        animator.setMode(4, 4);
        setScreen(0, true);
    }

    /**
     * Slot 258 is 0, and runFrame has no case for stages above 5, so runFrame starts no transition
     * out of this stage.
     */
    private void startRecovery() {
        stage = 6;
        state[0] |= 32;
        state[258] = 0;
        state[242] = 30;
        state[243] = 99;
        state[241] = state[242];
        state[234] += 3600;
        int now = state[259];
        state[255] = now + 15720;
        // 864000 is ten days of 86400, which keeps checkDisciplineCall quiet for this stage.
        state[275] = now + 864000;
        state[277] = now + 60 * GameCanvas.randomInt(300, 340);
        state[239] = 4;
        animator.setMode(6, 2);
        setScreen(0, true);
    }

    /**
     * The first discipline deadline is 390 to 780 minutes away; after it checkDisciplineCall uses
     * 165 to 220 minutes for this stage.
     */
    private void startShift() {
        stage = 7;
        state[0] |= 64;
        state[242] = 30;
        state[243] = 55;
        state[241] = state[242];
        state[234] += 3600;
        int now = state[259];
        state[255] = now + 15720;
        state[275] = now + 60 * GameCanvas.randomInt(390, 780);
        state[277] = now + 60 * GameCanvas.randomInt(300, 340);
        state[239] = 2;
        animator.setMode(7, 4);
        setScreen(0, true);
    }

    private void startBreak() {
        stage = 8;
        state[0] |= 128;
        state[242] = 20;
        state[243] = 45;
        state[241] = state[242];
        state[234] += 3600;
        int now = state[259];
        state[255] = now + 11820;
        // Ten days ahead, as in startRecovery, so no discipline call comes in this stage.
        state[275] = now + 864000;
        state[277] = now + 60 * GameCanvas.randomInt(300, 340);
        state[239] = 4;
        animator.setMode(8, 4);
        setScreen(0, true);
    }

    /**
     * The first sickness check comes after 220 to 260 minutes, and checkSickness then repeats it
     * every 360 to 390 minutes at a 100 percent chance.
     */
    private void startSearch() {
        stage = 9;
        state[0] |= 256;
        state[242] = 10;
        state[243] = 40;
        state[241] = state[242];
        state[234] += 3600;
        int now = state[259];
        state[255] = now + 11820;
        state[275] = now + 60 * GameCanvas.randomInt(390, 780);
        state[277] = now + 60 * GameCanvas.randomInt(220, 260);
        state[239] = 2;
        animator.setMode(9, 4);
        setScreen(0, true);
    }

    /**
     * Slot 239 starts at 0, so the first discipline deadline, 180 to 240 minutes on, starts call 4
     * unless enough discipline is added first.
     */
    private void startRoute() {
        stage = 10;
        state[0] |= 512;
        state[242] = 20;
        state[243] = 45;
        state[241] = state[242];
        state[234] += 3600;
        int now = state[259];
        state[255] = now + 8760;
        state[275] = now + 60 * GameCanvas.randomInt(180, 240);
        state[277] = now + 60 * GameCanvas.randomInt(300, 340);
        state[239] = 0;
        animator.setMode(10, 2);
        setScreen(0, true);
    }

    private void startMarket() {
        stage = 5;
        state[0] |= 16;
        state[239] = 0;
        state[261] = 0;
        state[264] = 0;
        state[265] = 0;
        state[266] = 0;
        state[267] = 0;
        state[268] = 0;
        int roll;
        // Day count for slot 258: rolls 1 to 5 give 10, 6 to 10 give 11, 11 to 20 give 12, 21 to
        // 25 give 13, 26 to 30 give 14, and the rest 0, which the next advanceDay turns into a
        // time.
        if ((roll = GameCanvas.randomInt(1, 100)) <= 5) {
            state[258] = 10;
        } else if (roll <= 10) {
            state[258] = 11;
        } else if (roll <= 20) {
            state[258] = 12;
        } else if (roll <= 25) {
            state[258] = 13;
        } else if (roll <= 30) {
            state[258] = 14;
        } else {
            state[258] = 0;
        }
        state[242] = 30;
        state[243] = 45;
        state[241] = state[242];
        // Two hours are added to the pending bedtime here, not one.
        state[234] += 7200;
        int now = state[259];
        state[249] = 129600;
        state[254] = now + 12600;
        state[255] = now + 10920;
        state[275] = now + 60 * GameCanvas.randomInt(184, 240);
        state[277] = now + 60 * GameCanvas.randomInt(300, 340);
        animator.setMode(5, 4);
        setScreen(0, true);
    }

    private void startFinale() {
        // This takes the recovery stats and timers, then overrides the stage, the slot 0 bit and
        // the animator mode.
        startRecovery();
        stage = 11;
        state[0] |= 1024;
        animator.setMode(11, 4);
        setScreen(0, true);
    }

    /**
     * Leaves slot 259 and the deadlines as they are; stage 12 makes updateGame, isWakeTime,
     * checkBedtime and advanceDay skip their timer work.
     */
    private void startDeath() {
        stage = 12;
        state[235] = 0;
        state[272] = 0;
        state[251] = 0;
        animator.setMode(12, 4);
        state[257] = 0;
        setLightOn(true);
        setScreen(0, true);
    }

    /**
     * screenId is set before the branches, so a screen with no branch, such as 4, is entered with
     * no animator reset. flag matters only for screen 3.
     */
    public final void setScreen(int screen, boolean flag) {
        screenId = screen;
        if (screen == 0) {
            animator.resetSequence();
        }
        if (screen == 1) {
            screenId = 1;
            animator.resetIntro();
        }
        if (screen == 2) {
            animator.startFlash(0);
        }
        if (screen == 3) {
            if (flag) {
                animator.startFlash(1);
            } else {
                animator.startFlash(2);
            }
        }
        if (screen == 5) {
            animator.startSwing(8, 33, 34, false);
        }
        if (screen == 6) {
            animator.resetCharge();
        }
        if (screen == 7) {
            animator.resetHatch();
        }
        if (screen == 8) {
            animator.startEating(meal);
        }
        if (screen == 9) {
            animator.resetSleep();
        }
        if (screen == 10) {
            animator.resetDropping();
        }
        if (screen == 11) {
            animator.startSwing(21, 57, 58, true);
        }
    }

    /**
     * A value with no branch, such as 14, leaves the game unchanged.
     */
    private void startPhase(int phase) {
        if (phase == 0) {
            resetGame();
        }
        if (phase == 1) {
            startTutorial();
        }
        if (phase == 2) {
            startDay();
        }
        if (phase == 3) {
            startEvening();
        }
        if (phase == 4) {
            startNight();
        }
        if (phase == 6) {
            startRecovery();
        }
        if (phase == 5) {
            startMarket();
        }
        if (phase == 7) {
            startShift();
        }
        if (phase == 8) {
            startBreak();
        }
        if (phase == 9) {
            startSearch();
        }
        if (phase == 10) {
            startRoute();
        }
        if (phase == 11) {
            startFinale();
        }
        if (phase == 12) {
            startDeath();
        }
    }

    /**
     * Stage 0 leads to phase 1 and stage 1 to phase 2, stages 2 to 5 let the animator choose, and
     * any other stage yields 14, which startPhase ignores. Bit 4 is set on every path.
     */
    private int resolveOutcome() {
        dirtyFlags |= 4;
        int result = 14;
        if (stage == 0) {
            return 1;
        }
        if (stage == 1) {
            return 2;
        }
        if (stage == 2 || stage == 3 || stage == 4) {
            result = animator.pickAnimation(this);
        }
        if (stage == 5) {
            result = animator.pickAnimation(this);
        }
        return result;
    }

    public final void setLightOn(boolean lightOn) {
        boolean wasOn;
        // This acts only on a change. Turning the light on picks the screen before setting bit 16,
        // and skips that step while animator is null.
        if ((wasOn = isLightOn()) != lightOn) {
            if (wasOn) {
                resetCounters();
                state[228] &= 65519;
            } else {
                if (animator != null) {
                    if (screenId == 9) {
                        animator.resetSequence();
                    } else if (state[251] == 1) {
                        setScreen(11, true);
                    } else {
                        setScreen(0, true);
                    }
                }
                state[228] |= 16;
            }
        }
    }

    public final boolean isLightOn() {
        if ((state[228] & 16) == 0) {
            return false;
        }
        return true;
    }

    private void resetCounters() {
        cycleStep = 0;
        cycleIndex = 0;
    }

    /**
     * While the pet sleeps the icon alternates between images 0 and 1 every seventh call:
     * cycleStep counts 0 to 6, and the call that finds 6 flips the image. It returns true in every
     * case.
     */
    private boolean drawLightsOff() {
        if (state[257] != 1) {
            canvas.drawHeader(true, true, true);
            canvas.clearTimeBar();
            canvas.drawMenuFrame(true);
        } else {
            canvas.drawHeader(true, true, true);
            canvas.drawSleepIcon(cycleIndex);
            canvas.drawMenuFrame(true);
            if (cycleStep >= 6) {
                cycleStep = 0;
                cycleIndex = (cycleIndex + 1) % 2;
            } else {
                cycleStep++;
            }
        }
        return true;
    }

    /**
     * Returns true when a dropping was due, which makes updateGame end the frame before
     * updateStats. Either way the next dropping comes 170 to 190 minutes later.
     */
    private boolean checkDroppings(int now) {
        if (now >= state[236]) {
            if (isLightOn()) {
                setScreen(10, true);
            } else {
                state[235]++;
                dirtyFlags |= 2;
            }
            state[236] = now + GameCanvas.randomInt(170, 190) * 60;
            return true;
        }
        return false;
    }

    /**
     * This saves the current time in slot 278 and restarts slot 259 from 0 while slot 257 is 1.
     * advanceDay copies slot 278 back, so time-based slots keep their meaning after the pet
     * wakes.
     */
    private void fallAsleep() {
        dirtyFlags |= 16;
        state[272] = 0;
        state[278] = state[259];
        state[257] = 1;
        state[259] = 0;
        state[269] = canvas.totalSeconds;
        // This deadline counts from the restarted 0, so checkLightLeftOn compares it with the
        // night's slot 259.
        state[271] = 60 * GameCanvas.randomInt(20, 30);
        setScreen(9, true);
        // When skip-nights bit 0 is set, the sleep that just started ends at once.
        if ((state[228] & 1) != 0) {
            advanceDay();
        }
    }

    public final void checkLightLeftOn() {
        // When the light is still on at the deadline in slot 271, one unit comes off slot 237.
        // Slot 271 is then zeroed so this happens only once per night.
        if (state[257] == 1 && state[271] > 0 && state[259] >= state[271]) {
            if (state[237] > 0) {
                state[237] = state[237] - 1;
            }
            state[271] = 0;
        }
    }

    /**
     * In stage 1 a due deadline is moved an hour on here; other stages leave slot 234 for
     * advanceDay to set.
     */
    private boolean isWakeTime() {
        int now = state[259];
        if (stage != 0 && stage != 12) {
            if (stage == 1) {
                if (now >= state[234]) {
                    state[234] = now + 3600;
                    return true;
                }
                return false;
            }
            if (now >= state[234]) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean checkBedtime(int now) {
        int startHour = 9;
        int endHour = 22;
        if (stage != 0 && stage != 12) {
            if (stage == 1) {
                if (now >= state[234]) {
                    // The stage 1 nap lasts 300 ticks of slot 259, counted from the 0 that
                    // fallAsleep sets.
                    state[234] = 300;
                    fallAsleep();
                    return true;
                }
                return false;
            }
            if (now >= state[234]) {
                if (stage == 2) {
                    endHour = 20;
                }
                if (stage == 3 || stage == 4) {
                    endHour = 21;
                }
                // Stage 5 (11 to 23) and stage 10 (10 to 22) both give 3600 * 12 = 43200.
                if (stage == 5) {
                    startHour = 11;
                    endHour = 23;
                }
                if (stage == 10) {
                    startHour = 10;
                }
                // The night ends when slot 259, counting from 0, reaches this length. For the
                // default hours 9 to 22 that is 3600 * (24 - 13) = 39600. For stage 2 (9 to 20) it
                // is 46800.
                state[234] = 3600 * (24 - (endHour - startHour));
                fallAsleep();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Due once slot 277 passes; the roll uses the stage's percent chance, 100 unless set below,
     * and the next check is 86400 later except in stage 9.
     */
    public final void checkSickness(int now) {
        if (now >= state[277]) {
            int chance = 100;
            int nextTime = now + 86400;
            if (stage == 2 || stage == 8) {
                chance = 50;
            }
            if (stage == 3) {
                chance = 33;
            }
            if (stage == 6 || stage == 11) {
                chance = 14;
            }
            if (stage == 7 || stage == 5) {
                chance = 25;
            }
            if (stage == 9) {
                nextTime = now + 60 * GameCanvas.randomInt(360, 390);
            }
            // No new sickness is rolled while one is active in slot 251.
            if (state[251] != 1 && GameCanvas.randomInt(1, 100) <= chance) {
                fallSick();
            }
            state[277] = nextTime;
        }
    }

    /**
     * Does nothing while a sickness is active, so slot 252 counts only new sicknesses.
     */
    public final void fallSick() {
        if (state[251] != 1) {
            dirtyFlags |= 8;
            state[251] = 1;
            // Slot 252 counts sicknesses per day and is reset in advanceDay. Slot 279 is the
            // doses that cure counts down.
            state[252]++;
            // Slot 270 is when updateGame next raises an alert for this sickness, 60 to 80 minutes
            // on.
            state[270] = state[259] + 60 * GameCanvas.randomInt(60, 80);
            int doses = 2;
            if (stage == 6 || stage == 7 || stage == 5 || stage == 11) {
                doses = 1;
            }
            if (stage == 9) {
                doses = 3;
            }
            state[279] = doses;
            raiseAlert();
            if (isLightOn()) {
                setScreen(11, true);
            }
        }
    }

    /**
     * Slot 253 counts alerts, and advanceDay resets it. The twelfth alert sets slot 256, which
     * blocks runFrame transitions and the slot 258 rescheduling in advanceDay and shortens the
     * timers in slots 254 and 249; only resetGame and resetState clear slot 256.
     */
    private void raiseAlert() {
        state[253] = state[253] + 1;
        if (state[253] >= 12) {
            state[256] = 1;
            state[254] = state[259] + GameCanvas.randomInt(330, 390);
            state[249] = state[259] + 60 * GameCanvas.randomInt(20, 25);
        }
    }

    public final void cure() {
        // One dose in ten raises an alert, whether or not the pet is sick.
        if (GameCanvas.randomInt(1, 100) <= 10) {
            raiseAlert();
        }
        // After four sicknesses in a day, the doses no longer count down.
        if (state[251] == 1 && state[252] < 4) {
            state[279]--;
            if (state[279] <= 0) {
                state[251] = 0;
                state[279] = 0;
            }
        }
    }

    /**
     * Runs when slot 249 comes due. Stage 2 takes 5 off slot 261 for each of slots 237 and 238 at
     * 3 or below, so with both at 2 it drops by 10; other stages count shortfalls into slots 261
     * to 268. The next run is 3 hours on in stage 2 and 6 hours otherwise.
     */
    private void updateStats(int now) {
        if (state[249] > now) {
            return;
        }
        int next;
        if (stage == 2) {
            if (state[237] <= 3) {
                state[261] = state[261] - 5;
            }
            if (state[238] <= 3) {
                state[261] = state[261] - 5;
            }
            next = now + 10800;
        } else {
            if (stage == 5) {
                if (state[239] <= 2 || state[239] == 4) {
                    state[261]++;
                }
                if (state[237] < 4) {
                    state[264]++;
                }
                if (state[238] < 4) {
                    state[266]++;
                }
                next = now + 21600;
            } else {
                if (state[239] < 1) {
                    state[263]++;
                }
                if (state[239] < 2) {
                    state[262]++;
                }
                if (state[239] < 4) {
                    state[261]++;
                }
                if (state[237] < 3) {
                    state[265]++;
                }
                if (state[237] < 4) {
                    state[264]++;
                }
                if (state[238] < 3) {
                    state[267]++;
                }
                if (state[238] < 4) {
                    state[266]++;
                }
                if (state[235] > 0) {
                    state[268]++;
                }
                next = now + 21600;
            }
        }
        // With slot 256 set, each run may end the game through logRecord at a chance of 30 minus 5
        // per unit of slot 238, so 30 at 0 and 10 at 4, and runs then repeat every 20 to 25
        // minutes. Otherwise half the runs raise an alert.
        if (state[256] == 1) {
            if (GameCanvas.randomInt(1, 100) <= 30 - state[238] * 5) {
                logRecord();
            }
            next = now + 60 * GameCanvas.randomInt(20, 25);
        } else if (GameCanvas.randomInt(1, 100) <= 50) {
            raiseAlert();
        }
        state[249] = next;
    }

    private void checkDisciplineCall(int now) {
        if (now >= state[275]) {
            // A discipline level in slot 239 below 4 raises call 4 in stages 2, 3, 4, 5, 7, 9 and
            // 10. Other stages only reschedule.
            int discipline = state[239];
            // Stages other than 3, 4, 7 and 9 keep this interval.
            int next = now + 60 * GameCanvas.randomInt(180, 240);
            if (stage == 3 || stage == 4) {
                next = now + 60 * GameCanvas.randomInt(180, 240);
                if (discipline < 4) {
                    startCall(4);
                }
            }
            if ((stage == 2 || stage == 5 || stage == 10) && discipline < 4) {
                startCall(4);
            }
            if (stage == 7 || stage == 9) {
                next = now + 60 * GameCanvas.randomInt(165, 220);
                if (discipline < 4) {
                    startCall(4);
                }
            }
            state[275] = next;
        }
    }

    private void updateStatus(int now) {
        if (state[272] != 0 && now >= state[273]) {
            state[272] = 0;
        }
        canvas.checkTimeout();
    }

    /**
     * Appends the stage, slot 233, slot 241 and the three name slots to the history ring, then
     * ends the pet through startDeath.
     */
    public final void logRecord() {
        SoundPlayer.play(14);
        // ring buffer of 14 entries, 15 slots each, starting at slot 3
        int slot = 3 + 15 * (state[2] % 14);
        state[slot + 0] = stage;
        state[slot + 1] = state[233];
        state[slot + 2] = state[241];
        for (int k = 0; k < 3; k++) {
            state[slot + 3 + k] = state[230 + k];
        }
        state[1] = Math.min(state[1] + 1, 14);
        state[2] = (state[2] + 1) % 14;
        state[235] = 0;
        startDeath();
    }

    public final void updateGame() {
        // With the light off, the frame only redraws, and no timers advance.
        if (!isLightOn()) {
            drawLightsOff();
            return;
        }
        // Screens 0 and 11 both come here from runFrame; 11 plays the swing that setScreen started
        // for it.
        if (screenId == 0) {
            animator.runSequence();
        } else {
            animator.runSwing();
        }
        if (stage != 0 && stage != 12) {
            int now = state[259];
            // While the pet sleeps, only the end of the night is checked.
            if (state[257] == 1) {
                if (isWakeTime()) {
                    advanceDay();
                    return;
                }
            } else {
                if (now >= state[255]) {
                    // The value hits 0 instead of going negative, and call 2 starts then.
                    if (state[237] <= 1) {
                        state[237] = 0;
                        startCall(2);
                    } else {
                        state[237] = state[237] - 1;
                    }
                    // Next decrease of slot 237: 11700 by default, 600 in stage 1, 8640 in stages
                    // 7 and 10, and 14400 in stages 3, 4, 6 and 11.
                    int next = now + 11700;
                    if (stage == 3 || stage == 4) {
                        next = now + 14400;
                    }
                    if (stage == 1) {
                        next = now + 600;
                    }
                    if (stage == 7 || stage == 10) {
                        next = now + 8640;
                    }
                    if (stage == 6 || stage == 11) {
                        next = now + 14400;
                    }
                    state[255] = next;
                }
                // Slot 250 gives a sickness roll with the same per-stage chances as checkSickness;
                // the next roll is (endHour - startHour) * 3600 later, such as 11 * 3600 = 39600
                // in stage 2, or 25200 in stage 9.
                if (now >= state[250]) {
                    int startHour = 9;
                    int endHour = 22;
                    if (stage == 2) {
                        endHour = 20;
                    }
                    if (stage == 3 || stage == 4) {
                        endHour = 21;
                    }
                    if (stage == 5) {
                        startHour = 11;
                        endHour = 23;
                    }
                    if (stage == 10) {
                        startHour = 10;
                    }
                    int chance = 100;
                    if (stage == 2 || stage == 8) {
                        chance = 50;
                    }
                    if (stage == 3) {
                        chance = 33;
                    }
                    if (stage == 6 || stage == 11) {
                        chance = 14;
                    }
                    if (stage == 7 || stage == 5) {
                        chance = 25;
                    }
                    if (GameCanvas.randomInt(1, 100) <= chance) {
                        fallSick();
                    }
                    int nextTime = now + 3600 * (endHour - startHour);
                    if (stage == 9) {
                        nextTime = now + 25200;
                    }
                    state[250] = nextTime;
                }
                if (now >= state[247]) {
                    // Each dropping counted in slot 235 adds 10 percent, so three droppings give
                    // 30.
                    if (GameCanvas.randomInt(1, 100) <= state[235] * 10) {
                        fallSick();
                    }
                    state[247] = now + 60 * GameCanvas.randomInt(110, 130);
                }
                checkDisciplineCall(now);
                checkSickness(now);
                // With no call active and the repeat time in slot 274 passed, call 1 takes
                // priority over call 2.
                if (state[272] == 0 && now >= state[274]) {
                    if (state[238] == 0) {
                        startCall(1);
                    } else if (state[237] == 0) {
                        startCall(2);
                    }
                }
                if (state[251] == 1 && now >= state[270]) {
                    raiseAlert();
                    state[270] = now + 60 * GameCanvas.randomInt(60, 80);
                }
                // Slot 238 falls like slot 237, reaching 0 with call 1; with slot 256 set the next
                // fall is only 330 to 390 ticks away.
                if (now >= state[254]) {
                    if (state[238] <= 1) {
                        state[238] = 0;
                        startCall(1);
                    } else {
                        state[238] = state[238] - 1;
                    }
                    if (state[256] == 1) {
                        state[254] = now + GameCanvas.randomInt(330, 390);
                    } else {
                        int next = now + 11700;
                        if (stage == 3 || stage == 4) {
                            next = now + 14400;
                        }
                        if (stage == 1) {
                            next = now + 600;
                        }
                        if (stage == 7 || stage == 10) {
                            next = now + 8640;
                        }
                        if (stage == 6 || stage == 11) {
                            next = now + 14400;
                        }
                        state[254] = next;
                    }
                }
                // Bedtime or a new dropping ends the frame before updateStats.
                if (checkBedtime(now)) {
                    return;
                }
                if (checkDroppings(now)) {
                    return;
                }
                updateStats(now);
            }
            return;
        }
    }

    private void advanceDay() {
        dirtyFlags |= 32;
        // In stages 0 and 12 only the dirty bit is set.
        if (stage != 0 && stage != 12) {
            state[269] = canvas.totalSeconds;
            state[259] = state[278];
            state[257] = 0;
            state[233]++;
            state[252] = 0;
            state[253] = 0;
            setLightOn(true);
            int startHour = 9;
            int endHour = 22;
            if (stage == 2) {
                endHour = 20;
            }
            if (stage == 3 || stage == 4) {
                endHour = 21;
            }
            if (stage == 5) {
                startHour = 11;
                endHour = 23;
            }
            if (stage == 10) {
                startHour = 10;
            }
            if (stage != 1 && stage != 0 && stage != 12) {
                // The next bedtime uses the same span checkBedtime sets for the night; in stage 3,
                // 9 to 21, that is slot 259 + 43200.
                state[234] = state[259] + 3600 * (24 - (endHour - startHour));
            } else {
                state[234] = state[259] + 3600;
            }
            // Once slot 233 reaches the day count in stages 2 to 5, slot 258 becomes a time (18 -
            // startHour) hours plus 0 to 60 minutes on, 32400 to 36000 after waking in stage 2,
            // which runFrame accepts because it exceeds 1000.
            if (state[233] >= state[258] && state[256] == 0) {
                switch (stage) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        state[258] = state[259] + 60 * ((18 - startHour) * 60 + GameCanvas.randomInt(0, 60));
                        break;
                }
            }
            // One alert roll per six counts of slot 233, so 13 gives two. With slot 245 at 5, slot
            // 241 at 12 and slot 243 at 20, the chance value is 40 + 5 - 8 = 37.
            for (int k = 0; k < state[233] / 6; k++) {
                int chance = 40 + state[245] + (state[241] - state[243]);
                if (GameCanvas.randomInt(1, 100) < chance) {
                    raiseAlert();
                }
            }
            if (state[251] == 0) {
                setScreen(0, true);
            } else {
                setScreen(11, true);
            }
        }
    }

    /**
     * Each call either starts a phase transition and does nothing else that frame, or advances the
     * current screen.
     */
    public final void runFrame() {
        int now = state[259];
        int proceed = 1;
        // Transitions start only while the pet is awake, away from screens 10, 6, 8, 2 and 3,
        // while no intro is running and slot 256 is clear.
        if (state[257] != 1 && screenId != 10 && screenId != 6 && screenId != 8 && screenId != 2 && screenId != 3 && !busy && state[256] == 0) {
            switch (stage) {
                case 0:
                case 1:
                    if (now >= state[258]) {
                        animator.resetSequence();
                        animator.runSequence();
                        lastResult = resolveOutcome();
                        busy = true;
                        setScreen(1, true);
                        proceed = 0;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    // Above 1000 means slot 258 holds a time rather than a day count.
                    if (state[258] > 1000 && now >= state[258]) {
                        animator.resetSequence();
                        animator.runSequence();
                        lastResult = resolveOutcome();
                        busy = true;
                        setScreen(1, true);
                        proceed = 0;
                    }
                    break;
                case 5:
                    if (state[258] > 1000 && now >= state[258]) {
                        animator.resetSequence();
                        animator.runSequence();
                        lastResult = resolveOutcome();
                        // An outcome of 14 starts nothing; clearing slot 258 lets the next
                        // advanceDay schedule another try.
                        if (lastResult != 14) {
                            busy = true;
                            setScreen(1, true);
                            proceed = 0;
                            break;
                        }
                        state[258] = 0;
                    }
                    break;
            }
        }
        if (proceed != 0) {
            updateStatus(state[259]);
            // An active sickness on the main screen switches to screen 11, except in stage 12.
            if (state[251] != 0 && screenId != 11 && state[257] != 1 && screenId == 0 && stage != 12) {
                setScreen(11, true);
            }
            // Screen 4 has no case, so it does no per-frame work here.
            switch (screenId) {
                case 0:
                case 11:
                    updateGame();
                    break;
                case 1:
                    // When the intro ends, the chosen phase starts, and the screen is then picked
                    // from the sleep and sickness slots.
                    if (!animator.runIntro()) {
                        busy = false;
                        startPhase(lastResult);
                        if (state[257] == 0) {
                            if (state[251] != 0) {
                                setScreen(11, true);
                            } else {
                                setScreen(0, true);
                            }
                        } else {
                            setScreen(9, true);
                        }
                        return;
                    }
                    break;
                case 2:
                case 3:
                    if (!animator.runFlash()) {
                        setScreen(0, true);
                        return;
                    }
                    break;
                case 5:
                    animator.runSwing();
                    break;
                case 6:
                    animator.runCharge();
                    break;
                case 7:
                    animator.runHatch();
                    break;
                case 8:
                    animator.runEating();
                    break;
                case 9:
                    // Screen 9 runs only the wake check, so the other timers in updateGame wait
                    // while it shows.
                    if (isLightOn()) {
                        animator.runSleep();
                    } else {
                        drawLightsOff();
                    }
                    if (isWakeTime()) {
                        advanceDay();
                    }
                    break;
                case 10:
                    animator.runDropping();
                    break;
            }
        }
    }
}
