/*
 * Draws a box's figure from image sets indexed by figure id. It chooses among opening, closing,
 * wrong-choice and selection animations, and otherwise falls back to a tinted color frame with the
 * plain base image drawn over it. Each set has its own load method, which builds one entry per
 * figure from numbered resource names; the animated sets are kept only if every entry loads.
 * Drawing checks each set for null and readiness, so any set may be absent. The dispose methods
 * release the animated sets and null them, after which drawing falls back to the static layers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class FigureRenderer {
      /**
       * Class object handed to the logger; it is looked up once in the static initializer.
       */
      static Class classCache;
      /**
       * Plain figure images from f_1, f_2 and so on, one per figure id; entries that were not
       * reached before a load failure stay null.
       */
      private Image[] baseImages;
      private TileSheet[] closeSprites;
      /**
       * Tinted sheets from fc_<n>, one per figure; the frame drawn is chosen by the box's color
       * id.
       */
      private SpriteSheet[] colorImages;
      /**
       * Tinted selection overlays from fc_select_<n>, drawn with both a select frame and a color
       * id.
       */
      private SpriteSheet[] selectedColorSprites;
      private TileSheet[] openSprites;
      private TileSheet[] selectedSprites;
      private TileSheet[] wrongSprites;
      private static Logger log;

      static {
            // classCache is checked first so the class lookup happens only once.
            log = new Logger(classCache == null ? (classCache = loadClass("FigureRenderer")) : classCache);
      }

      public FigureRenderer() {
      }

      /**
       * Resolves a class by name and rethrows ClassNotFoundException as NoClassDefFoundError with
       * the same message, so callers need not catch a checked exception.
       */
      static Class loadClass(String s) {
            try {
                  return Class.forName(s);
            } catch (ClassNotFoundException classnotfoundexception) {
                  throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
      }

      /**
       * Unloads each non-null close sheet and drops the array so drawFigure stops using close
       * animations; when the array is already null it only logs.
       */
      public final void disposeCloseSprites() {
            if (closeSprites != null) {
                  for (int j = 0; j < closeSprites.length; j++)
                        if (closeSprites[j] != null)
                              closeSprites[j].unload();

                  closeSprites = null;
            }
            log.info("figureCloseSprites is disposed");
      }

      public final void disposeOpenSprites() {
            if (openSprites != null) {
                  for (int j = 0; j < openSprites.length; j++)
                        if (openSprites[j] != null)
                              openSprites[j].unload();

                  openSprites = null;
            }
            log.info("figureOpenSprites is disposed.");
      }

      /**
       * Releases both selection sets together, because loadSelectedSprites treats them as one
       * unit; each set is null-checked on its own.
       */
      public final void disposeSelectedSprites() {
            if (selectedSprites != null) {
                  for (int j = 0; j < selectedSprites.length; j++)
                        if (selectedSprites[j] != null)
                              selectedSprites[j].unload();

                  selectedSprites = null;
            }
            if (selectedColorSprites != null) {
                  for (int j = 0; j < selectedColorSprites.length; j++)
                        if (selectedColorSprites[j] != null)
                              selectedColorSprites[j].release();

                  selectedColorSprites = null;
            }
            log.info("figureSelectedSprites and figureColorSelected are disposed.");
      }

      /**
       * LeaderBox instances take the leader path, which draws only static layers gated by mode
       * flags; all other boxes take the animated path.
       */
      public final void draw(Graphics g, Box b, int x, int y) {
            if (b instanceof LeaderBox)
                  drawLeaderFigure(g, (LeaderBox) b, x, y);
            else
                  drawFigure(g, b, x, y);
      }

      /**
       * Picks one layer stack per call. An opening box with a loaded open sheet draws frame
       * getOpenIndex and returns. An animating box with a loaded close sheet draws frame
       * getCloseIndex only when it is non-negative, and returns either way, so a negative index
       * leaves the cell blank. A selected non-goal box draws its wrong frame. A selected goal box
       * draws the tinted selection frame with the plain selection frame on top. When none of these
       * painted, the color frame and then the base image are drawn.
       */
      protected final void drawFigure(Graphics g, Box b, int x, int y) {
            Figure f;
            int figureId = (f = b.getFigure()).getId();
            boolean painted = false;
            // If the open sheet is missing or not loaded, execution falls through to the selection
            // and static drawing below instead of returning.
            if (b.isOpening()) {
                  if (openSprites != null && openSprites[figureId] != null
                        && openSprites[figureId].isLoaded()) {
                        int frame = b.getOpenIndex();
                        openSprites[f.getId()].drawTile(g, frame, x, y, Graphics.VCENTER | Graphics.HCENTER);
                        return;
                  }
            } else if (b.isAnimating() && closeSprites != null
                  && closeSprites[figureId] != null && closeSprites[figureId].isLoaded()) {
                  int animFrame;
                  if ((animFrame = b.getCloseIndex()) >= 0)
                        closeSprites[f.getId()].drawTile(g, animFrame, x, y, Graphics.VCENTER | Graphics.HCENTER);
                  return;
            }
            if (b.isSelected())
                  if (!b.isGoal()) {
                        if (wrongSprites != null && wrongSprites[figureId] != null
                              && wrongSprites[figureId].isLoaded()) {
                              int frame = b.getWrongIndex();
                              wrongSprites[f.getId()].drawTile(g, frame, x, y, Graphics.VCENTER | Graphics.HCENTER);
                              painted = true;
                        }
                  } else {
                        // Tinted sheets are drawn from a top-left corner, so half the frame size
                        // is subtracted from the center; a 40x30 frame centered at (100, 80) is
                        // drawn from (80, 65).
                        if (GameBoard.colorEnabled && selectedColorSprites != null && selectedColorSprites[figureId] != null && selectedColorSprites[figureId].isReady()) {
                              int selectFrame = b.getSelectIndex();
                              int colorId = b.getFigureColor().getId();
                              int w = selectedColorSprites[figureId].getFrameWidth();
                              int h = selectedColorSprites[figureId].getFrameHeight();
                              selectedColorSprites[figureId].drawFrame(g, selectFrame, colorId, x - (w >> 1), y - (h >> 1));
                              painted = true;
                        }
                        if (selectedSprites != null && selectedSprites[figureId] != null && selectedSprites[figureId].isLoaded()) {
                              int frame = b.getSelectIndex();
                              selectedSprites[figureId].drawTile(g, frame, x, y, Graphics.VCENTER | Graphics.HCENTER);
                              painted = true;
                        }
                  }
            // painted stays false for unselected boxes and for selected boxes whose sheets are
            // absent, so the static image covers every case that did not return early.
            if (!painted) {
                  // The color layer goes first so that the base image, drawn centered afterwards,
                  // sits over it.
                  if (GameBoard.colorEnabled && hasColorImage(figureId)) {
                        int colorId = b.getFigureColor().getId();
                        int frameWidth = colorImages[figureId].getFrameWidth();
                        int frameHeight = colorImages[figureId].getFrameHeight();
                        colorImages[figureId].drawFrame(g, colorId, x - (frameWidth >> 1), y - (frameHeight >> 1));
                  }
                  if (hasBaseImage(figureId))
                        g.drawImage(baseImages[f.getId()], x, y, Graphics.VCENTER
                              | Graphics.HCENTER);
            }
      }

      /**
       * Leader figures have no animation; mode flag 0 gates the tinted layer and the base layer
       * separately, so either can be shown alone.
       */
      protected final void drawLeaderFigure(Graphics g, LeaderBox b, int x, int y) {
            Figure f;
            int figureId = (f = b.getFigure()).getId();
            if (GameBoard.colorEnabled && hasColorImage(figureId) && b.hasFigureColorMode(0)) {
                  int colorId = b.getFigureColor().getId();
                  int frameWidth = colorImages[figureId].getFrameWidth();
                  int frameHeight = colorImages[figureId].getFrameHeight();
                  colorImages[figureId].drawFrame(g, colorId, x - (frameWidth >> 1), y - (frameHeight >> 1));
            }
            if (hasBaseImage(figureId) && b.hasFigureMode(0)) {
                  g.drawImage(baseImages[f.getId()], x, y, Graphics.VCENTER
                        | Graphics.HCENTER);
            }
      }

      /**
       * True only when base images were loaded and this figure's entry is non-null; index must be
       * a valid figure id whenever the array exists.
       */
      public final boolean hasBaseImage(int index) {
            if (baseImages != null && baseImages[index] != null)
                  return true;
            else
                  return false;
      }

      public final boolean hasColorImage(int index) {
            if (colorImages != null && colorImages[index] != null)
                  return true;
            else
                  return false;
      }

      /**
       * Builds close sheets f_close_1 up to f_close_<count>, using Figure.count(). The first sheet
       * that fails to load discards the whole array and makes the method return false, so close
       * animations are all or nothing.
       */
      public final boolean loadCloseSprites() {
            int count = Figure.count();
            closeSprites = new TileSheet[count];
            for (int i = 0; i < closeSprites.length; i++) {
                  String fileName = (new StringBuffer()).append("f_close_")
                        .append(i + 1).toString();
                  closeSprites[i] = new TileSheet(fileName, 5, 1);
                  if (!closeSprites[i].isLoaded()) {
                        closeSprites = null;
                        break;
                  }
            }

            log.info(new StringBuffer().append("figureCloseSprites is ")
                  .append(closeSprites == null ? "not " : "loaded").toString());

            if (closeSprites == null) {
                  disposeCloseSprites();
                  return false;
            } else {
                  return true;
            }
      }

      /**
       * Same all-or-nothing loading as the close sheets, using the f_open_<n> names.
       */
      public final boolean loadOpenSprites() {
            int count = Figure.count();
            openSprites = new TileSheet[count];
            for (int i = 0; i < openSprites.length; i++) {
                  String fileName = (new StringBuffer()).append("f_open_")
                        .append(i + 1).toString();
                  openSprites[i] = new TileSheet(fileName, 5, 1);
                  if (!openSprites[i].isLoaded()) {
                        openSprites = null;
                        break;
                  }
            }

            log.info(new StringBuffer().append("figureOpenSprites is ")
                  .append(openSprites == null ? "not " : "loaded").toString());

            if (openSprites == null) {
                  disposeOpenSprites();
                  return false;
            } else {
                  return true;
            }
      }

      /**
       * Loads plain selection sheets (f_select_<n>) and tinted ones (fc_select_<n>) built with
       * Color.getShades(). The tinted loop runs even if the plain set failed. If either set is
       * incomplete, both are disposed and false is returned, so selection drawing needs both sets.
       */
      public final boolean loadSelectedSprites() {
            int count = Figure.count();
            selectedSprites = new TileSheet[count];
            for (int i = 0; i < selectedSprites.length; i++) {
                  String fileName = (new StringBuffer()).append("f_select_")
                        .append(i + 1).toString();
                  selectedSprites[i] = new TileSheet(fileName, 2, 1);
                  if (!selectedSprites[i].isLoaded()) {
                        selectedSprites = null;
                        break;
                  }
            }

            log.info(new StringBuffer().append("figureSelectedSprintes is ")
                  .append(selectedSprites == null ? "not " : "loaded").toString());

            selectedColorSprites = new SpriteSheet[count];
            for (int i = 0; i < selectedColorSprites.length; i++) {
                  String fileName = (new StringBuffer()).append("fc_select_")
                        .append(i + 1).toString();
                  selectedColorSprites[i] = new TintedSpriteSheet(fileName, 2, 1, Color.getShades());
                  if (!selectedColorSprites[i].isReady()) {
                        selectedColorSprites = null;
                        break;
                  }
            }

            log
                  .info(new StringBuffer().append("figureColorSelected is ")
                        .append(selectedColorSprites == null ? "not " : "")
                        .append("loaded").toString());
            if (selectedSprites == null || selectedColorSprites == null) {
                  disposeSelectedSprites();
                  return false;
            } else {
                  return true;
            }
      }

      /**
       * Loads one plain image (f_<n>) and one tinted sheet (fc_<n>) per figure. An
       * OutOfMemoryError stops loading and returns false, keeping the entries already loaded and
       * leaving the rest null; hasBaseImage and hasColorImage check this per figure.
       */
      public final boolean loadBaseImages() {
            int count = Figure.count();
            baseImages = new Image[count];
            for (int i = 0; i < baseImages.length; i++) {
                  String fileName = (new StringBuffer()).append("f_")
                        .append(i + 1).toString();
                  try {
                        baseImages[i] = ResourceLoader.loadImage(fileName);
                  } catch (OutOfMemoryError outofmemoryerror) {
                        log.error((new StringBuffer()).append(
                              "Cann't load file=").append(fileName).toString());
                        return false;
                  }
            }

            log.info("figureBaseImages is loaded");
            colorImages = new SpriteSheet[count];
            // Bounded by baseImages.length, which equals count, so both arrays have one entry per
            // figure.
            for (int i = 0; i < baseImages.length; i++) {
                  String fileName = (new StringBuffer()).append("fc_")
                        .append(i + 1).toString();
                  try {
                        colorImages[i] = new TintedSpriteSheet(fileName, Color.getShades());
                  } catch (OutOfMemoryError outofmemoryerror) {
                        log.error((new StringBuffer()).append(
                              "Cann't load file=").append(fileName).toString());
                        return false;
                  }
            }

            log.info("figureColorImages is loaded");
            return true;
      }

      /**
       * Loads f_no_<n> sheets; any failure nulls the array so drawFigure skips wrong frames, and
       * false is returned.
       */
      public final boolean loadWrongSprites() {
            int count = Figure.count();
            wrongSprites = new TileSheet[count];
            for (int i = 0; i < wrongSprites.length; i++) {
                  String fileName = (new StringBuffer()).append("f_no_")
                        .append(i + 1).toString();
                  wrongSprites[i] = new TileSheet(fileName, 8, 1);
                  if (!wrongSprites[i].isLoaded()) {
                        wrongSprites = null;
                        break;
                  }
            }

            log.info(new StringBuffer().append("figureWrongSprites is ").append(
                  wrongSprites == null ? "not " : "loaded").toString());
            if (wrongSprites == null)
                  return false;
            return true;
      }

}
