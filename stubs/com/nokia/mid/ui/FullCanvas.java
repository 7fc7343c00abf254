package com.nokia.mid.ui;

import com.alcatelonetouchx.CanvasPlus;

/**
 * Stand-in for the phone vendor's FullCanvas API, which no registry serves. It is an abstract
 * canvas that covers the whole screen: the constructor puts it in MIDP 2.0 full-screen mode.
 */
public abstract class FullCanvas extends CanvasPlus {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
