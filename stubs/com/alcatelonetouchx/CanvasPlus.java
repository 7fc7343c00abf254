package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone vendor's CanvasPlus API, which no registry serves. It is a plain
 * abstract MIDP Canvas: the game only calls getWidth, getHeight and getGameAction on it.
 */
public abstract class CanvasPlus extends Canvas {
}
