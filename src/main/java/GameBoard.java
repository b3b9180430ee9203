import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameBoard {
      public static boolean colorEnabled = true;
      private int columns;
      private int rows;
      public boolean locked = false;
      private BoxPainter boxDraw;
      private int cellWidth;
      private int cellHeight;
      private Point[] cells;
      private static Size cellDimension;
      private Box[] figures;
      static Class classCache;
      private CellPainter colorDraw;
      private Slot cursor;
      private BorderPainter backdrop;
      private DrawBuffer drawBuffer;
      private FigureRenderer figureDraw;
      private int[][] cellIndexes;
      private static Logger log;
      private Size boardDimension;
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
            this(3, 3, left, top, width, height);
      }

      static Class loadClass(String s) {
            try {
                  return Class.forName(s);
            } catch (ClassNotFoundException classnotfoundexception) {
                  throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
      }

      public final void selectAll() {
            for (int i = 0; i < figures.length; i++)
                  figures[i].setAnimating(true);

      }

      private void initDrawBuffer() {
            log.info("WITH_DRAW_BUFFER=true");
            drawBuffer = new DrawBuffer(boardDimension);
            log.info((new StringBuffer())
                  .append("DrawBuffer created and drawBuffer.isBufferImageNotNull=")
                  .append(drawBuffer.hasImage()).toString());
      }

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

      public final void repaintBuffer() {
            Graphics g;
            if ((g = drawBuffer.getGraphics()) != null)
                  paintContent(g);
      }

      private void paintContent(Graphics g) {
            g.setColor(8760);
            g.fillRect(0, 0, boardDimension.getWidth(),
                  boardDimension.getHeight());
            paintFigures(g);
            paintBackdrop(g);
      }

      private void paintFigures(Graphics g) {
            for (int i = 0; i < figures.length; i++)
                  boxDraw.paint(g, figures[i]);

      }

      private void paintBackdrop(Graphics g) {
            if (backdrop != null)
                  BorderPainter.drawBorder(g, cursor);
      }

      public final BoxPainter getBoxDraw() {
            return boxDraw;
      }

      public final int getCellWidth() {
            return cellWidth;
      }

      public final int getCellHeight() {
            return cellHeight;
      }

      public static Size getCellDimension() {
            return cellDimension;
      }

      public final Box[] getFigures() {
            return figures;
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

      private void createFigures() {
            int size = columns * rows;
            figures = new Box[size];
            int goalLength = 4;
            if (4 > size)
                  goalLength = size;
            int goalArray[];
            IntArrays.sort(goalArray = RandomUtil.uniqueRandomInts(0,
                  size - 1, RandomUtil.randomInt(1, goalLength)));
            log.info((new StringBuffer()).append("sorted goalArray: ")
                  .append(IntArrays.arrayToString(goalArray)).toString());
            int currentGoal = 0;
            int index = 0;
            for (int row = 0; row < rows; row++) {
                  for (int col = 0; col < columns; col++) {
                        boolean isGoal;
                        if (currentGoal < goalArray.length
                              && index == goalArray[currentGoal]) {
                              isGoal = true;
                        } else {
                              isGoal = false;
                        }
                        if (isGoal) {
                              figures[index] = BoxFactory.createGoalBox(
                                    ScorePanel.getLeader(), cells[index],
                                    cellDimension);
                        } else {
                              figures[index] = BoxFactory.createBox(ScorePanel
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
            int midColumn = columns >> 1;
            int midRow = rows >> 1;
            Point middleCell = cells[cellIndexes[midRow][midColumn]];
            Size dimension = cellDimension;
            cursor = new Slot(midColumn, midRow, middleCell, dimension);
      }

      private void createCells() {
            int y = 0;
            int halfHeight = cellDimension.getHeight() >> 1;
            cellIndexes = new int[rows][columns];
            cells = new Point[rows * columns];
            int index = 0;
            for (int row = 0; row < rows; row++) {
                  int x = cellDimension.getWidth() >> 1;
                  for (int col = 0; col < columns; col++) {
                        cellIndexes[row][col] = index;
                        cells[index] = new Point(x, halfHeight);
                        index++;
                        x += cellDimension.getWidth() + getCellWidth();
                  }

                  halfHeight += cellDimension.getHeight() + getCellHeight();
            }

      }

      public final void initLevel() {
            Engine.inDialog = false;
            locked = false;
            createFigures();
            if (isBadLevel())
                  log.info("Bad level!");
      }

      private void layout(int columns, int rows, int left, int top,
            int width, int height) {
            int theColumns = columns;
            int theRows = rows;
            int gapWidth = (width - cellDimension.getWidth() * theColumns)
                  / (theColumns + 1);
            setCellWidth(gapWidth);
            int gapHeight = (height - cellDimension.getHeight() * theRows)
                  / (theRows + 1);
            setCellHeight(gapHeight);
            if (getCellWidth() > getCellHeight())
                  setCellWidth(getCellHeight());
            else
                  setCellHeight(getCellWidth());
            int boardWidth = cellDimension.getWidth() * theColumns
                  + getCellWidth() * (theColumns - 1);
            int boardHeight = cellDimension.getHeight() * theRows
                  + getCellHeight() * (theRows - 1);
            boardDimension = new Size(boardWidth, boardHeight);
            offsetX = left + (width - boardDimension.getWidth() >> 1);
            offsetY = top + (height - boardDimension.getHeight() >> 1);
      }

      public final boolean isBadLevel() {
            Box[] boxes = getFigures();
            for (int i = 0; i < boxes.length; i++) {
                  if (ScorePanel.getLeader().isCompatible(boxes[i]))
                        return false;
            }

            return true;
      }

      public final boolean isSolved() {
            for (int i = 0; i < figures.length; i++)
                  if (!figures[i].isDone())
                        return false;

            return true;
      }

      public final boolean hasUnmatchedOpen() {
            Box[] boxes = getFigures();
            for (int i = 0; i < boxes.length; i++)
                  if (boxes[i].isSelected()
                        && !ScorePanel.getLeader().isCompatible(boxes[i]))
                        return true;

            return false;
      }

      public final boolean isAllMatched() {
            Box[] boxes = getFigures();
            for (int i = 0; i < boxes.length; i++)
                  if (ScorePanel.getLeader().isCompatible(boxes[i])
                        && !boxes[i].isSelected())
                        return false;

            return true;
      }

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

      public final void loadSelectedSprites() {
            int index = 0;
            boolean done;
            if (done = colorDraw.loadSelect())
                  figureDraw.loadSelectedSprites();
      }

      public final void loadBaseImages() {
            figureDraw.loadBaseImages();
            colorDraw.loadBase();
      }

      public final void update(long time) {
            for (int i = 0; i < figures.length; i++)
                  figures[i].advance(time);

            boxDraw.update(time);
      }

      public final void cursorPressed() {
            log.debug("Cursor Pressed");
            Engine.playSound(4);
            int columnIndex = cursor.getIndex();
            int rowIndex = cursor.getCount();
            Box box;
            (box = figures[cellIndexes[rowIndex][columnIndex]])
                  .setSelected(!box.isSelected());
      }

      public final void handlePress(int x, int y) {
            if (Engine.inDialog)
                  return;
            if (hasUnmatchedOpen())
                  return;
            cursor.setIndex(x);
            cursor.setCount(y);
            cursorPressed();
      }

      public final void handleRelease(int x, int y) {
            if (Engine.inDialog)
                  return;
            if (hasUnmatchedOpen())
                  return;
            int halfWidth = cellDimension.getWidth() + cellWidth >> 1;
            int halfHeight = cellDimension.getHeight() + cellHeight >> 1;
            for (int i = 0; i < figures.length; i++) {
                  int cellX = figures[i].getPosition().getX();
                  int cellY = figures[i].getPosition().getY();
                  if (x >= cellX - halfWidth && x <= cellX + halfWidth && y >= cellY
                        - halfHeight && y <= cellY + halfHeight) {
                        Engine.playSound(4);
                        figures[i].setSelected(!figures[i].isSelected());
                  }
            }
      }

      public final void setCellWidth(int val) {
            cellWidth = val;
      }

      public final void setCellHeight(int val) {
            cellHeight = val;
      }

      private static void setCellDimension(int width, int height) {
            cellDimension = new Size(width, height);
      }

}
