/*
 * Builds a grid of figures, lays it out centred in a canvas rectangle, marks a random few as
 * goals, and lets the player toggle figures with a cursor or by pressing at a point. Construction
 * runs in a fixed order: layout sizes the gaps and board, the drawers are loaded, tile centres and
 * the index grid are built, the level's figures are created, and the cursor is placed in the
 * middle cell. Drawing either copies a prepared DrawBuffer image or paints the board directly. The
 * HUD from ScorePanel decides which figures are goals, and that drives the completion and blocking
 * checks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Board {
   public static boolean loaded = true;
   /**
    * Cleared by startLevel; nothing in this class sets it back to true.
    */
   public boolean finished = false;
   private Backdrop boxDraw;
   private int gapX, gapY;
   private Point[] tiles;
   private static Screen cellDimension;
   private Figure[] boardBoxes;
   private ColorDraw colorDraw;
   private Cursor cursor;
   
   private Background background;
   private DrawBuffer drawBuffer;
   private FigureDraw figureDraw;
   
   private int columns;
   private int rows;
   
   /**
    * Maps [row][column] to the row-major index used by tiles and boardBoxes, so row 1, column 2 of
    * a 3-wide grid is 5.
    */
   private int[][] indexGrid;
   private static Logger log = new Logger(Board.class);
   
   
   /**
    * Call initCellSizeFromImage first: layout and createTiles read the static cellDimension, which
    * initCellSizeFromImage sets.
    */
   public Board(int columns, int rows, int left, int top, int width, int height) {
      this.columns = columns;
      this.rows = rows;
      layout(columns, rows, left, top, width, height);
      log.info("Started loading...");
      // Order matters: createBoxes reads tiles, createCursor reads indexGrid, and initDrawBuffer
      // reads boardSize set by layout.
      initDrawers();
      
      log.info("Started initialization...");
      createTiles();
      startLevel();
      createCursor();
      
      initDrawBuffer();
   }
   
   /**
    * Defaults to a 3 by 3 grid.
    */
   public Board(int left, int top, int width, int height) {
      this(3
            , 3
            , left, top, width, height);
   }
   
   public final void enableAll() {
      for (int i = 0; i < boardBoxes.length; i++)
         boardBoxes[i].setEnabled(true);
   }
   
   private void initDrawBuffer() {
      log.info("WITH_DRAW_BUFFER=true");
      // Sized to the board rather than the canvas, because drawBoard paints in board-relative
      // coordinates starting at (0,0).
      drawBuffer = new DrawBuffer(boardSize);
      log.info("DrawBuffer created"
            + " and drawBuffer.isBufferImageNotNull=" + drawBuffer.hasBufferImage());
   }
   
   
   /**
    * Clips to the board rectangle at its origin. The buffered image is drawn there, or else the
    * graphics is shifted so that board-relative drawing lands there.
    */
   public final void paint(Graphics g) {
      final int clipLeft = getOriginX();
      final int clipTop = getOriginY();
   
      g.setClip(clipLeft
            , clipTop
            , boardSize.getWidth()
            , boardSize.getHeight());
      
      if ((drawBuffer != null)
            && drawBuffer.hasBufferImage()) {
         drawBuffer.draw(g, clipLeft, clipTop);
      } else {
         g.translate(clipLeft, clipTop);
         drawBoard(g);
         // Undoes the translation so the caller's graphics is left as it was.
         g.translate(-clipLeft, -clipTop);
      }
   }
   
   /**
    * Paints into the buffer's own graphics with no translation; paint later places that image at
    * the board origin.
    */
   public final void renderToBuffer() {
      Graphics g = drawBuffer.getGraphics();
      if (g != null)
         drawBoard(g);
   }
   
   private void drawBoard(Graphics g) {
      final int appWidth = boardSize.getWidth();
      final int appHeight = boardSize.getHeight();
      
      g.setColor(0x2238);
      g.fillRect(0, 0, appWidth, appHeight);
      
      // Figures go over the fill, and the background is drawn last, on top of them.
      drawBoxes(g);
      
      drawBackground(g);
   }
   
   private void drawBoxes(Graphics g) {
      for (int i = 0; i < boardBoxes.length; i++)
         boxDraw.draw(g, boardBoxes[i]);
   }
   
   private void drawBackground(Graphics g) {
      if(background != null)
         Background.draw(g, cursor);
   }
   
   public final Backdrop getBoxDraw() {
      return boxDraw;
   }
   
   public final int getGapX() {
      return gapX;
   }
   
   public final int getGapY() {
      return gapY;
   }
   
   public static Screen getCellDimension() {
      return cellDimension;
   }
   
   public final Figure[] getBoxes() {
      return boardBoxes;
   }
   
   /**
    * Three cell heights stacked, with no gaps counted.
    */
   public static int getTripleCellHeight() {
      return cellDimension.getHeight() * 3;
   }
   
   public final int getBoardHeight() {
      return boardSize.getHeight();
   }
   
   public final int getBoardWidth() {
      return boardSize.getWidth();
   }
   
   public final int getOriginX() {
      return originX;
   }
   
   public final int getOriginY() {
      return originY;
   }
   
   /**
    * Every figure shares one cell size, taken from the pixel size of the image loaded under this
    * name.
    */
   public static void initCellSizeFromImage() {
      String imageName = "pl";
      Image image = null;
      try {
         image = ImageLoader.load(imageName);
      } catch (Exception e) {
         log.error("Cann't load file=" + imageName);
      } catch (OutOfMemoryError e) {
         log.info("Cann't load file=" + imageName);
      }
      
      Board.setCellDimension(image.getWidth(), image.getHeight());
   }
   
   /**
    * Creates one figure per tile in row-major order, so boardBoxes[n] sits on tiles[n].
    */
   private void createBoxes() {
      int figureCount = columns * rows;
      boardBoxes = new Figure[figureCount];
      
      int goalCount;
      
      final int MAX_GOALS = 4;
      int[] randomGoals;
      
      // Caps the goal count at 4 or at the number of cells if that is smaller. A 3 by 3 grid
      // allows 1 to 4 goals, drawn as distinct indices from 0 to 8.
      goalCount = MAX_GOALS > figureCount? figureCount : MAX_GOALS;
      randomGoals = RandomSource.randomDistinct(0, figureCount - 1, RandomSource.randomInt(1, goalCount));
      // Sorting is required because the loop only advances i when n reaches randomGoals[i]. In
      // unsorted order, a large index would stall i, and later smaller goals would never be
      // matched.
      ArrayUtil.sort(randomGoals);
      
      log.info("sorted goalArray: " + ArrayUtil.format(randomGoals));
      
      boolean isGoalFigure;
      int i = 0;
      int n = 0;
      for (int y = 0; y < rows ; y++) {
         for (int x = 0; x < columns ; x++) {
            isGoalFigure = i < randomGoals.length && n == randomGoals[i];
            if(isGoalFigure) {
               boardBoxes[n] = FigureFactory.createGoalFigure(ScorePanel.getHud(), tiles[n], cellDimension);
            } else {
               boardBoxes[n] = FigureFactory.createFigure(ScorePanel.getHud(), tiles[n], cellDimension);
            }
            if(isGoalFigure)
               i++;
            n++;
         }
      }
   }
   
   /**
    * Starts on the middle cell. For 3 by 3, columns >> 1 and rows >> 1 give (1,1), which is tile
    * index 4.
    */
   private void createCursor() {
      final int x = columns >> 1;
      final int y = rows >> 1;
      final Point point = tiles[indexGrid[y][x]];
      
      Screen dim = cellDimension;
      cursor = new Cursor(x, y, point, dim);
   }
   
   
   /**
    * Tile points are cell centres relative to the board origin. With 60-pixel cells and a gap of
    * 15, the column centres are 30, 105 and 180.
    */
   private void createTiles() {
      int y = 0 + (cellDimension.getHeight() >> 1); 
      int x;
      int n = 0;
      
      indexGrid = new int[rows][columns];
      tiles = new Point[rows * columns];
      
      for (int i = 0; i < rows; i++) {
         x = 0 + (cellDimension.getWidth() >> 1);
         for (int j = 0; j < columns; j++) {
            indexGrid[i][j] = n;
            tiles[n] = new Point(x, y);
            n++;
            x += cellDimension.getWidth() + getGapX();
         }
         y += cellDimension.getHeight() + getGapY();
      }
      
   }
   
   /**
    * Unlocks input and rebuilds every figure, so any earlier selections are lost. A level with no
    * goal is only logged.
    */
   public final void startLevel() {
      Engine.inputLocked = finished = false;
      createBoxes();
      if(isBadLevel()) {
         log.info("Bad level!");
      }
   }
   
   private Screen boardSize;
   private int originX, originY;
   
   /**
    * Gaps are split evenly between the cells and both canvas edges, then set to the smaller of the
    * two. Example: a 240x320 canvas with 60x60 cells in a 3x3 grid gives gapX 60/4=15 and gapY
    * 140/4=35, so both become 15. The board is 180+2*15=210 square, and its origin is at left+15,
    * top+55.
    */
   private void layout(int columns, int rows, int left, int top, int canvasWidth, int canvasHeight) {
      int cols = columns;
      int rws = rows;
      
      setGapX((canvasWidth - cellDimension.getWidth() * cols) / (cols + 1));
      setGapY((canvasHeight - cellDimension.getHeight() * rws) / (rws + 1));
      
      // Equal gaps keep the grid spacing square even when the canvas isn't.
      if (getGapX() > getGapY())
         setGapX(getGapY());
      else
         setGapY(getGapX());
      
      final int boardPixelsWidth = cellDimension.getWidth() * cols + getGapX() * (cols - 1);
      final int boardPixelsHeight =  cellDimension.getHeight() * rws + getGapY() * (rws - 1);
      boardSize = new Screen(boardPixelsWidth, boardPixelsHeight);
      
      // Centres the board in the canvas; any odd leftover pixel is dropped by the shift.
      originX = left + ((canvasWidth - boardSize.getWidth()) >> 1);
      originY = top + ((canvasHeight - boardSize.getHeight()) >> 1);
   }
   
   /**
    * True when the HUD counts none of the figures as a goal.
    */
   public final boolean isBadLevel() {
      Figure[] items = getBoxes();
      for (int i = 0; i < items.length; i++)
         if(ScorePanel.getHud().isGoal(items[i])) {
            return false;
         }
      
      return true;
   }
   
   public final boolean isComplete() {
      for (int i = 0; i < boardBoxes.length; i++)
         if(!boardBoxes[i].isFinished())
            return false;
      return true;
   }
   
   /**
    * True as soon as any selected figure isn't a goal. moveCursor and pressAt then ignore all
    * input.
    */
   public final boolean isBlocked() {
      Figure[] items = getBoxes();
      for (int i = 0; i < items.length; i++)
         if(items[i].isSelected())
            if(!ScorePanel.getHud().isGoal(items[i]))
               return true;
      return false;
   }
   
   
   /**
    * Checks only that every goal is selected. Selected non-goals are caught separately by
    * isBlocked.
    */
   public final boolean isSolvedCorrectly() {
      Figure[] items = getBoxes();
      for (int i = 0; i < items.length; i++)
         if(ScorePanel.getHud().isGoal(items[i]))
            if(!items[i].isSelected())
               return false;
      return true;
   }
   
   
   /**
    * Both drawers are loaded before init. initColors may hand a new colour image to figureDraw
    * before prepare, and the Backdrop is built only after both have finished.
    */
   public final void initDrawers() {
      figureDraw = new FigureDraw();
      log.info("FigureDraw instantiate.");
      
      colorDraw = new ColorDraw();
      log.info("ColorDraw instantiate.");
      
      loadDrawers();
      figureDraw.init();
      initColors();
      
      figureDraw.prepare();
      figureDraw.finish();
      colorDraw.init();
      colorDraw.prepare();
      colorDraw.finish();
      
      boxDraw = new Backdrop(colorDraw, figureDraw);
      log.info("BoxDraw instantiate.");
   }
   
   /**
    * The figure drawer is updated only when the colour drawer reports that it loaded a new image.
    */
   public final void initColors() {
      
      int i = 0;
      boolean isNewImageLoaded;
      if (isNewImageLoaded = colorDraw.loadNewImage()) {
         figureDraw.applyNewImage();
      }
   }
   
   
   public final void loadDrawers() {
      figureDraw.load();
      colorDraw.load();
   }
   
   /**
    * Advances every figure, then the shared box drawer, with the same timestamp.
    */
   public final void update(long currentTime) {
      for (int i = 0; i < boardBoxes.length; i++)
         boardBoxes[i].update(currentTime);
      
         boxDraw.update(currentTime);
   }
   
   /**
    * Toggles the selection of the figure under the cursor, found through indexGrid.
    */
   public final void onCursorPressed() {
      log.debug("Cursor Pressed");
      Engine.request(4);
      final int x = cursor.getColumn();
      final int y = cursor.getRow();
      Figure item = boardBoxes[indexGrid[y][x]];
      item.setSelected(!item.isSelected());
   }
   
   /**
    * Each move also toggles the figure at the cursor's new cell.
    */
   public final void moveCursor(int dx, int dy) {
      if(Engine.inputLocked)
         return;
      
      if (isBlocked()) {
         return;
      }
      
      cursor.moveColumn(dx);
      cursor.moveRow(dy);
      onCursorPressed();
   }
   
   public final void pressAt(int x, int y) {
      if(Engine.inputLocked)
         return;
      
      if (isBlocked()) {
         return;
      }
      
      // Each figure answers presses within half a cell-plus-gap of its centre. With a 60-pixel
      // cell and a gap of 15, the range is 37, so centres 30 and 105 cover up to 67 and from 68.
      int xrng = (cellDimension.getWidth() + gapX) >> 1;
      int yrng = (cellDimension.getHeight() + gapY) >> 1;
      
      // x and y are compared with each figure's getPosition(), so they must be in that same
      // coordinate space. Every figure in range is toggled, not just the first.
      for (int i = 0; i < boardBoxes.length; i++) {
         int cx = boardBoxes[i].getPosition().getX();
         int cy = boardBoxes[i].getPosition().getY();
         
         if (!( x >= cx - xrng && x <= cx + xrng
              && y >= cy - yrng && y <= cy + yrng)) {
            continue;
         }
         
         Engine.request(4);
         boardBoxes[i].setSelected(!boardBoxes[i].isSelected());
      }
   }
   
   public final void setGapX(int x1) {
      this.gapX = x1;
   }
   
   public final void setGapY(int y1) {
      this.gapY = y1;
   }
   
   private static void setCellDimension(int x1, int y1) {
      cellDimension = new Screen(x1, y1);
   }
}
