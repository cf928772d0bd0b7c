package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a plain MIDP
 * Canvas in full-screen mode, with the key codes that the emulator's soft keys send.
 */
public abstract class FullCanvas extends Canvas{
	/**
	 * Unlike Nokia's FullCanvas, only two soft-key codes exist here.
	 */
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;

	protected FullCanvas(){
		setFullScreenMode(true);
	}
}
