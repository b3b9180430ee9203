/*
 * Stand-in for the phone vendor's FullCanvas (com.nokia.mid.ui), which no registry serves: a plain
 * MIDP 2.0 Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      setFullScreenMode(true);
   }
}
