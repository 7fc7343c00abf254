package com.nokia.mid.sound;

/**
 * Stand-in for the phone vendor's Sound API (the phone's speaker), which no registry serves. It
 * makes no noise and does not decode the tune data: it keeps only the play state, 0 while
 * playing after play() and 1 before any play() and after stop().
 */
public class Sound {

    private static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int format) {
    }

    public void play(int loops) {
        // In this stub the state stays playing until stop(), and loops is ignored, unlike the
        // Nokia Sound, which goes back to stopped once the tune ends.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
