/*
 * Stand-in for the phone vendor's DirectGraphics (com.nokia.mid.ui): only the ARGB colour setter
 * that the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
   void setARGBColor(int argb);
}
