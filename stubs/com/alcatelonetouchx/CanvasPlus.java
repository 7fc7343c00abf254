package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone vendor's CanvasPlus API, which no registry serves. It is a plain
 * abstract MIDP Canvas, the base class of the FullCanvas stand-in that the game's canvas extends.
 */
public abstract class CanvasPlus extends Canvas {
}
