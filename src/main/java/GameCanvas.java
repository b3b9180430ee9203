/*
 * Canvas that reports a fixed 240x320 logical size while still exposing the device's real size,
 * plus static helpers for the game's drawing and input. Translucent rectangles are filled with
 * Nokia DirectGraphics when a one-pixel test shows that it really blends alpha. Otherwise they are
 * drawn through drawRGB from a reused pixel row, and as a last resort as an opaque fill.
 * Device-specific key codes are mapped onto the soft key and fire codes used elsewhere.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
   /**
    * Fixed logical height; getCanvasHeight returns the device's real value.
    */
   public int getHeight() {
      return 320;
   }
   public final int getCanvasHeight() {
      return super.getHeight();
   }
   
   public int getWidth() {
      return 240;
   }
   
   public final int getCanvasWidth() {
      return super.getWidth();
   }
   
   public void paint(Graphics g) {
   }
   
   // Paints half-transparent black over white; a mid-grey result means ARGB colors blend.
   static final boolean isDirectSupported() {
      // 0 means not yet tested. After the first call directMode holds one of two markers, and only
      // 0x28 means blending works, so the test runs once.
      if(directMode == 0) {
         directMode = 0x3C;
         try {
            Class.forName("com.nokia.mid.ui.DirectUtils");
            Class.forName("com.nokia.mid.ui.DirectGraphics");
            
            Image image = Image.createImage(1, 1);
            Graphics g = image.getGraphics();
            
            g.setColor(0x00ffffff);
            g.fillRect(0, 0, 1, 1);
            com.nokia.mid.ui.DirectUtils
                  .getDirectGraphics(g)
                  .setARGBColor(0x7f000000);
            g.fillRect(0, 0, 1, 1);
            int rgbData[] = new int[1];
            image.getRGB(rgbData, 0, 1, 0, 0, 1, 1);
            
            // Half-alpha black over white leaves each channel near 0x80. Only a value strictly
            // between 0x60 and 0xA0 counts as blending.
            int blue = rgbData[0] & 0xff;
            if (blue > 0x60 && blue < 0xA0)
               directMode = 0x28;
         } catch(Exception e) {
         }
      }
      if(directMode == 0x28)
         return true;
      return false;
   }
   static final void fillRectDirect(Graphics g, int sx, int sy, int sw, int sh, int color, int alpha) {
      try {
         int prevColor = g.getColor();
         // Assumes color has no alpha bits of its own. For example, 0x000000 with alpha 0x7f gives
         // 0x7f000000.
         int argb = color + (alpha << 24);
         try {
            DirectUtils.getDirectGraphics(g).setARGBColor(argb);
         } catch(Exception e) {
         }
         g.fillRect(sx, sy, sw, sh);
         g.setColor(prevColor);
      } catch(Exception e) {
      }
   }
   static int [] pixelBuffer = null;    
   static final void fillAlphaRect(Graphics g, int sx, int sy, int sw, int sh, int color, int alpha) {
      if(isDirectSupported()) {
         fillRectDirect(g, sx, sy, sw, sh, color, alpha);
         return;
      }
      
      int gtx = g.getTranslateX();
      int gty = g.getTranslateY();
      
      // Converts to absolute coordinates with no translation; the original translation is restored
      // at the end.
      g.translate( -gtx, -gty );      
      sx += gtx;
      sy += gty;
      
      final int MAX_SCREEN_WIDTH = 480; 
      int requiredSize;
      // The buffer holds at least 480 entries or the rect width, whichever is larger, and never
      // shrinks below its current length.
      if((requiredSize = MAX_SCREEN_WIDTH) < sw) {
         requiredSize = sw;
      }
      if(pixelBuffer!=null && requiredSize < pixelBuffer.length) {
         requiredSize = pixelBuffer.length;
      }      
      
      boolean drawGraphicColor = true;
      try {
         int colorAlpha = color + (alpha << 24); 
         
         Display display = Display.getDisplay(NET_Lizard.instance);
         
         // Two or fewer alpha levels means no real blending, so it drops to the opaque fill.
         if (display.numAlphaLevels() <= 2)
            throw new Exception();
         
         // The buffer is refilled only when it is resized or its first entry no longer matches the
         // requested colour and alpha.
         if(pixelBuffer==null || (pixelBuffer.length != requiredSize || pixelBuffer[0] != colorAlpha)) {
            if(pixelBuffer==null || pixelBuffer.length != requiredSize) {
               if(pixelBuffer!=null)
                  pixelBuffer = null;
               pixelBuffer = new int[requiredSize];
            }
            for(int i=0; i<pixelBuffer.length; i++) {
               pixelBuffer[i] = colorAlpha;
            }
         }
         
         // A scan length of 0 makes every row read the same pixels from offset 0, so one row of sw
         // entries covers the whole rectangle.
         g.drawRGB(pixelBuffer, 0, 0, sx, sy, sw, sh, true);
         drawGraphicColor = false;                
      } catch(Exception e){
      } 
      
      // Fallback for any failure above: an opaque fill in the plain colour that ignores alpha and
      // restores the previous colour.
      if(drawGraphicColor) {
         try {
            int prevColor = g.getColor();
            g.setColor(color);                
            g.fillRect(sx, sy, sw, sh);         
            g.setColor(prevColor);                
         } catch(Exception e) {
         }         
      }
      
      g.translate( gtx, gty );      
   }
   
   // Other phones send these codes for the soft keys and fire.
   static int mapKey(int key) {
      switch (key) {
      case -21:
         return -6;
      case -22:
         return -7;
      case -20:
         return -5;
      default:
         return key;
      }
   }

   static final int identity(int color) {
      return color;   
   }
   static int directMode = 0;
}
