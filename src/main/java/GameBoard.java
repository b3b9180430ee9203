/*
 * Lays out a grid of boxes inside a given screen rectangle and creates them with random goal
 * cells. It renders and updates them through a BoxPainter built from a FigureRenderer and a
 * CellPainter. The constructor's order matters: layout needs the static cell size set by
 * initCellSizeFromImage and computes gaps, board size and offset. createCells and createCursor
 * then use those gaps and the index table, and initDrawBuffer uses the board size. Touch input
 * toggles a box's selection, and paint either copies the off-screen buffer refreshed by
 * repaintBuffer or draws directly; the query methods compare boxes against the leader from
 * ScorePanel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameBoard {
      /**
       * Shared by every board and read by FigureRenderer to switch the tinted layers on or off.
       */
      public static boolean colorEnabled = true;
      private int columns;
      private int rows;
      public boolean locked = false;
      private BoxPainter boxDraw;
      private int gapX;
      private int gapY;
      /**
       * Cell centers relative to the board's top-left corner, in row-major order.
       */
      private Point[] cells;
      /**
       * Static, so all boards share the size read from the pl image.
       */
      private static Size cellDimension;
      private Box[] boardBoxes;
      static Class classCache;
      private CellPainter colorDraw;
      private Slot cursor;
      private BorderPainter borderPainter;
      private DrawBuffer drawBuffer;
      private FigureRenderer figureDraw;
      /**
       * Maps [row][column] to the index used in cells and boardBoxes.
       */
      private int[][] cellIndexes;
      private static Logger log;
      private Size boardDimension;
      /**
       * Screen position of the board's top-left corner; paint moves the origin by it when no
       * buffer is used.
       */
      private int offsetX;
      private int offsetY;

      static {
            log = new Logger(classCache == null ? (classCache = loadClass("GameBoard")) : classCache);
      }

      public GameBoard(int columns, int rows, int left, int top,
            int width, int height) {
            this.columns = columns;
            this.rows = rows;
            layout(columns, rows, left, top, width, height);
            log.info("Started loading...");
            initDrawers();
            log.info("Started initialization...");
            createCells();
            initLevel();
            createCursor();
            initDrawBuffer();
      }

      public GameBoard(int left, int top, int width, int height) {
            // Defaults to a 3x3 grid.
            this(3, 3, left, top, width, height);
      }

      static Class loadClass(String s) {
            try {
                  return Class.forName(s);
            } catch (ClassNotFoundException classnotfoundexception) {
                  throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
      }

      /**
       * Puts every box into its animating state, which FigureRenderer draws with close frames.
       */
      public final void closeAll() {
            for (int i = 0; i < boardBoxes.length; i++)
                  boardBoxes[i].setAnimating(true);

      }

      private void initDrawBuffer() {
            log.info("WITH_DRAW_BUFFER=true");
            drawBuffer = new DrawBuffer(boardDimension);
            log.info((new StringBuffer())
                  .append("DrawBuffer created and drawBuffer.isBufferImageNotNull=")
                  .append(drawBuffer.hasImage()).toString());
      }

      /**
       * Clips to the board rectangle first. Without a usable buffer, content is drawn straight to
       * the screen with the origin moved to the board offset and then restored. With a buffer, the
       * image last drawn by repaintBuffer is copied, so repaintBuffer must run after state changes
       * for them to show.
       */
      public final void paint(Graphics g) {
            int x = getOffsetX();
            int y = getOffsetY();
            g.setClip(x, y, boardDimension.getWidth(), boardDimension
                  .getHeight());
            if (drawBuffer == null || !drawBuffer.hasImage()) {
                  g.translate(x, y);
                  paintContent(g);
                  g.translate(-x, -y);
            } else
                  drawBuffer.draw(g, x, y);
      }

      /**
       * Renders the board into the off-screen image; does nothing when the buffer has no image.
       */
      public final void repaintBuffer() {
            Graphics g;
            if ((g = drawBuffer.getGraphics()) != null)
                  paintContent(g);
      }

      private void paintContent(Graphics g) {
            // Fills the whole board with a fixed background color before boxes and border are
            // drawn over it.
            g.setColor(8760);
            g.fillRect(0, 0, boardDimension.getWidth(),
                  boardDimension.getHeight());
            paintBoxes(g);
            paintBorder(g);
      }

      private void paintBoxes(Graphics g) {
            for (int i = 0; i < boardBoxes.length; i++)
                  boxDraw.paint(g, boardBoxes[i]);

      }

      private void paintBorder(Graphics g) {
            if (borderPainter != null)
                  BorderPainter.drawBorder(g, cursor);
      }

      public final BoxPainter getBoxDraw() {
            return boxDraw;
      }

      public final int getGapX() {
            return gapX;
      }

      public final int getGapY() {
            return gapY;
      }

      public static Size getCellDimension() {
            return cellDimension;
      }

      public final Box[] getBoxes() {
            return boardBoxes;
      }

      public static int getTripleCellHeight() {
            return cellDimension.getHeight() * 3;
      }

      public final int getBoardHeight() {
            return boardDimension.getHeight();
      }

      public final int getBoardWidth() {
            return boardDimension.getWidth();
      }

      public final int getOffsetX() {
            return offsetX;
      }

      public final int getOffsetY() {
            return offsetY;
      }

      /**
       * Sets the shared cell size from the dimensions of the pl image; it must run before any
       * board is built, because layout and createCells read cellDimension.
       */
      public static void initCellSizeFromImage() {
            String fileName = "pl";
            Image image = null;
            try {
                  image = ResourceLoader.loadImage(fileName);
            } catch (Exception exception) {
                  log.error((new StringBuffer())
                        .append("Cann't load file=").append(fileName)
                        .toString());
            } catch (OutOfMemoryError outofmemoryerror) {
                  log.info((new StringBuffer()).append("Cann't load file=")
                        .append(fileName).toString());
            }
            setCellDimension(image.getWidth(), image.getHeight());
      }

      /**
       * Chooses between 1 and min(4, cell count) distinct goal indexes and sorts them. It then
       * walks the cells in row-major order, advancing a pointer into the sorted goals. On a 3x3
       * board with goals [2, 5], boxes 2 and 5 become goal boxes and the rest ordinary boxes, all
       * built for the current leader.
       */
      private void createBoxes() {
            int size = columns * rows;
            boardBoxes = new Box[size];
            int maxGoals = 4;
            if (4 > size)
                  maxGoals = size;
            int goalArray[];
            IntArrays.sort(goalArray = RandomUtil.uniqueRandomInts(0,
                  size - 1, RandomUtil.randomInt(1, maxGoals)));
            log.info((new StringBuffer()).append("sorted goalArray: ")
                  .append(IntArrays.arrayToString(goalArray)).toString());
            int currentGoal = 0;
            int index = 0;
            for (int row = 0; row < rows; row++) {
                  for (int col = 0; col < columns; col++) {
                        boolean isGoal;
                        // Sorting lets a single pointer do the job, since goal indexes are met in
                        // increasing order.
                        if (currentGoal < goalArray.length
                              && index == goalArray[currentGoal]) {
                              isGoal = true;
                        } else {
                              isGoal = false;
                        }
                        if (isGoal) {
                              boardBoxes[index] = BoxFactory.createGoalBox(
                                    ScorePanel.getLeader(), cells[index],
                                    cellDimension);
                        } else {
                              boardBoxes[index] = BoxFactory.createBox(ScorePanel
                                    .getLeader(), cells[index], cellDimension);
                        }
                        if (isGoal) {
                              currentGoal++;
                        }
                        index++;
                  }

            }

      }

      private void createCursor() {
            // Integer halving picks the middle cell; for 3x3 that is column 1, row 1, which is
            // index 4.
            int midColumn = columns >> 1;
            int midRow = rows >> 1;
            Point middleCell = cells[cellIndexes[midRow][midColumn]];
            cursor = new Slot(midColumn, midRow, middleCell, cellDimension);
      }

      /**
       * Stores each cell's center, starting half a cell in from the board corner and stepping by
       * cell size plus gap; with 50x50 cells and gap 7 the centers are at 25, 82 and 139 on each
       * axis.
       */
      private void createCells() {
            int centerY = cellDimension.getHeight() >> 1;
            cellIndexes = new int[rows][columns];
            cells = new Point[rows * columns];
            int index = 0;
            for (int row = 0; row < rows; row++) {
                  int x = cellDimension.getWidth() >> 1;
                  for (int col = 0; col < columns; col++) {
                        cellIndexes[row][col] = index;
                        cells[index] = new Point(x, centerY);
                        index++;
                        x += cellDimension.getWidth() + getGapX();
                  }

                  centerY += cellDimension.getHeight() + getGapY();
            }

      }

      /**
       * Starts a level: clears the dialog flag and the lock, then replaces every box. A level with
       * no box matching the leader is only logged, not regenerated.
       */
      public final void initLevel() {
            Engine.inDialog = false;
            locked = false;
            createBoxes();
            if (isBadLevel())
                  log.info("Bad level!");
      }

      /**
       * Each axis splits its spare space into count+1 gaps, then both axes use the smaller gap.
       * Example: width 200, height 180, 50x50 cells, 3x3 gives gapX = 50/4 = 12 and gapY = 30/4 =
       * 7, so both become 7. The board is then 164x164 and is centered, giving offsetX = left + 18
       * and offsetY = top + 8.
       */
      private void layout(int columns, int rows, int left, int top,
            int width, int height) {
            int gapWidth = (width - cellDimension.getWidth() * columns)
                  / (columns + 1);
            setGapX(gapWidth);
            int gapHeight = (height - cellDimension.getHeight() * rows)
                  / (rows + 1);
            setGapY(gapHeight);
            if (getGapX() > getGapY())
                  setGapX(getGapY());
            else
                  setGapY(getGapX());
            int boardWidth = cellDimension.getWidth() * columns
                  + getGapX() * (columns - 1);
            int boardHeight = cellDimension.getHeight() * rows
                  + getGapY() * (rows - 1);
            boardDimension = new Size(boardWidth, boardHeight);
            // Subtraction binds tighter than the shift, so this halves the leftover width.
            offsetX = left + (width - boardDimension.getWidth() >> 1);
            offsetY = top + (height - boardDimension.getHeight() >> 1);
      }

      /**
       * True when no box is compatible with the current leader.
       */
      public final boolean isBadLevel() {
            Box[] boxes = getBoxes();
            for (int i = 0; i < boxes.length; i++) {
                  if (ScorePanel.getLeader().isCompatible(boxes[i]))
                        return false;
            }

            return true;
      }

      public final boolean isSolved() {
            for (int i = 0; i < boardBoxes.length; i++)
                  if (!boardBoxes[i].isDone())
                        return false;

            return true;
      }

      /**
       * True if any selected box is incompatible with the leader; handlePress and handleRelease
       * ignore input while this holds.
       */
      public final boolean hasUnmatchedOpen() {
            Box[] boxes = getBoxes();
            for (int i = 0; i < boxes.length; i++)
                  if (boxes[i].isSelected()
                        && !ScorePanel.getLeader().isCompatible(boxes[i]))
                        return true;

            return false;
      }

      /**
       * True when every box compatible with the leader is selected; incompatible boxes do not
       * count, and a board with no compatible box counts as matched.
       */
      public final boolean isAllMatched() {
            Box[] boxes = getBoxes();
            for (int i = 0; i < boxes.length; i++)
                  if (ScorePanel.getLeader().isCompatible(boxes[i])
                        && !boxes[i].isSelected())
                        return false;

            return true;
      }

      /**
       * Loads the image sets in a fixed order and builds the BoxPainter last. Failed loads are not
       * checked here, since drawing falls back set by set.
       */
      public final void initDrawers() {
            figureDraw = new FigureRenderer();
            log.info("FigureDraw instantiate.");
            colorDraw = new CellPainter();
            log.info("ColorDraw instantiate.");
            loadBaseImages();
            figureDraw.loadWrongSprites();
            loadSelectedSprites();
            figureDraw.loadOpenSprites();
            figureDraw.loadCloseSprites();
            colorDraw.loadWrong();
            colorDraw.loadOpen();
            colorDraw.loadClose();
            boxDraw = new BoxPainter(colorDraw, figureDraw);
            log.info("BoxDraw instantiate.");
      }

      /**
       * Figure selection sprites are loaded only when the cell selection image loads.
       */
      public final void loadSelectedSprites() {
            if (colorDraw.loadSelect())
                  figureDraw.loadSelectedSprites();
      }

      public final void loadBaseImages() {
            figureDraw.loadBaseImages();
            colorDraw.loadBase();
      }

      /**
       * Advances every box's animation by time before the painter's own update.
       */
      public final void update(long time) {
            for (int i = 0; i < boardBoxes.length; i++)
                  boardBoxes[i].advance(time);

            boxDraw.update(time);
      }

      /**
       * Plays a sound, then toggles selection of the box under the cursor.
       */
      public final void cursorPressed() {
            log.debug("Cursor Pressed");
            Engine.playSound(4);
            int columnIndex = cursor.getColumn();
            int rowIndex = cursor.getRow();
            Box box;
            (box = boardBoxes[cellIndexes[rowIndex][columnIndex]])
                  .setSelected(!box.isSelected());
      }

      /**
       * Ignored during a dialog or while any selected box is incompatible with the leader.
       * Otherwise the arguments are used as the cursor's column and row before toggling.
       */
      public final void handlePress(int x, int y) {
            if (Engine.inDialog)
                  return;
            if (hasUnmatchedOpen())
                  return;
            cursor.setColumn(x);
            cursor.setRow(y);
            cursorPressed();
      }

      public final void handleRelease(int x, int y) {
            if (Engine.inDialog)
                  return;
            if (hasUnmatchedOpen())
                  return;
            // Each box's hit area reaches half of cell size plus gap from its position. With
            // 50-wide cells and gap 7, halfWidth is 28, and every box whose inclusive area
            // contains the point is toggled.
            int halfWidth = cellDimension.getWidth() + gapX >> 1;
            int halfHeight = cellDimension.getHeight() + gapY >> 1;
            for (int i = 0; i < boardBoxes.length; i++) {
                  int cellX = boardBoxes[i].getPosition().getX();
                  int cellY = boardBoxes[i].getPosition().getY();
                  if (x >= cellX - halfWidth && x <= cellX + halfWidth && y >= cellY
                        - halfHeight && y <= cellY + halfHeight) {
                        Engine.playSound(4);
                        boardBoxes[i].setSelected(!boardBoxes[i].isSelected());
                  }
            }
      }

      public final void setGapX(int val) {
            gapX = val;
      }

      public final void setGapY(int val) {
            gapY = val;
      }

      private static void setCellDimension(int width, int height) {
            cellDimension = new Size(width, height);
      }

}
