/*
 * Stand-in for the phone vendor's DirectUtils (com.nokia.mid.ui). Plain MIDP graphics have no
 * alpha colour, so setARGBColor sets the colour without its alpha; the game's own probe then finds
 * no blending and draws translucent areas with drawRGB instead.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
   public static DirectGraphics getDirectGraphics(final Graphics g) {
      return new DirectGraphics() {
         public void setARGBColor(int argb) {
            g.setColor(argb & 0xFFFFFF);
         }
      };
   }
}
