/*
 * Draws the game's screens on a MIDP Graphics: the board, level grid, message box, dialog, info
 * panel, result overlay, buttons and bordered frames. Most layout is derived at draw time from
 * shared static state such as screen size, padding, fonts and loaded images, so those must be set
 * before any draw method runs. Several draw methods also test for taps inside the areas they draw
 * and record the result in pendingAction with exitPending or buttonHandled. Each sprite helper
 * saves the current clip, narrows it to pick one frame or tile out of a larger image, and restores
 * the clip before returning.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Engine extends CanvasBase implements Runnable {
    static boolean running;
    static boolean loaded;
    static boolean interrupted;
    public static byte language;
    public static byte fontIndex;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    static final int[] primaryColors;
    static final int[] secondaryColors;
    static final int[] borderColors;
    static boolean gridVisible;
    public static boolean hudVisible;
    static boolean started;
    public static boolean backdropHidden;
    static boolean resultPositive;
    /**
     * Drives drawDialog: a negative value hides the dialog, values above 5 show its text, and
     * drawDialog resets it to 0 once it passes 20.
     */
    static int animTimer;
    static int cursorPhase;
    static int titlePhase;
    static String[] messageLines;
    public static boolean cursorHidden;
    static int levelIndex;
    public static int gameMode;
    static int padding;
    public static BitmapFont2[] fonts;
    static boolean compactLayout;
    private static int screenHeight;
    static int itemIndex;
    static Board board;
    static int gridColumns;
    static int gridRows;
    static int[] cellFrameInfo;
    static int rowGap;
    static int columnGap;
    static int cellHeight;
    static Image[] cellImages;
    static int cellWidth;
    static int messageBoxHeight;
    static int messageBoxWidth;
    /**
     * Holds the action chosen by a tap during drawing: 53 for a level cell, -6 or -7 for the left
     * or right half or button.
     */
    static int pendingAction;
    static String[] labels;
    static int labelWidth;
    private static Backdrop backdrop;
    private static int[][] cellItems;
    static int listFontIndex;
    static Image cursorImage;
    static Image headerImage;
    static Image titleImage;
    public static byte screenState;
    static FrameSprite borderFrame;
    static Image[] frames;
    static int frameHeight;
    static int frameWidth;
    /**
     * Indexed by gameMode then levelIndex to get the layout value passed to board.draw.
     */
    static int[][] boardLayouts;
    private static FrameSprite[] buttonFrames;
    private static Image[] gameImages;
    public static long fadeDelay;
    static Image[] icons;
    /**
     * Only its bits above the low 16 are read, as scrollOffset >> 16, when drawLevelGrid decides
     * whether the grid has scrolled past the top.
     */
    static int scrollOffset;
    static int cursorOffsetX;
    static int selectionOffsetY;
    static int bottomBarMode;
    static int[] levelNumbers;
    public static String[][] strings;
    static String[][] infoLines;
    static int[] panelGaps;
    static boolean exitPending;
    static boolean buttonHandled;
    static int[][] levelGrid;
    static int gridPage;
    /**
     * Index into the current grid page; drawLevelGrid raises it and lifts that cell by
     * selectionOffsetY.
     */
    static int selectedCell;
    static int nameBoxHeight;
    static String[] cellNames;
    private static int screenWidth;
    private static int centerX;

    /**
     * Restores screenState as soon as the forced frame is drawn, so later repaints use the earlier
     * state, and then blocks the calling thread for 2.5 seconds.
     */
    private final void showSplash2() {
        byte previousState = screenState;
        screenState = 13;
        labelWidth = screenWidth - (padding << 2);
        setText(strings[1][53], false);
        refreshFrame();
        screenState = previousState;

        // keep the notice on screen for a moment
        try {
            Thread.sleep(2500L);
        } catch (Exception e) {
        }
    }

    /**
     * Draws a bar centered on (x, y), tiled from an image laid out as three tiles side by side
     * (left cap, middle, right cap). For example, with x 100, width 40 and tileWidth 8 the caps
     * sit at 80 and 112 and the middle tiles at 88, 96 and 104. Without an image, a solid color
     * rectangle of the given size is drawn instead. Returns the width unchanged.
     */
    static int drawTiledBar(Graphics g, Image image, int color, int tileWidth, int tileHeight,
            int x, int y, int width, int height) {
        int sx = g.getClipX();
        int sy = g.getClipY();
        int sw = g.getClipWidth();
        int sh = g.getClipHeight();
        // With an image, the bar height always follows the image rather than the argument.
        if (image != null) {
            height = image.getHeight();
        }
        int left = x - (width >> 1);
        int right = x + (width >> 1);
        int top = y - (height >> 1);
        int bottom = y + (height >> 1);
        if (image != null) {
            setClipRect(g, left, top, tileWidth, tileHeight, sx, sy, sw, sh);
            g.drawImage(image, left, top, 20);
            int innerLeft = left + tileWidth;
            int innerRight = right - tileWidth;
            setClipRect(g, innerRight, top, tileWidth, tileHeight, sx, sy, sw, sh);
            // Shifting the image left by two tiles places its third tile, the right cap, inside
            // the clip at innerRight.
            g.drawImage(image, innerRight - (tileWidth << 1), top, 20);
            for (int i = innerLeft; i < innerRight; i += tileWidth) {
                // The last middle tile is clipped to the space left before the right cap, so a
                // width that is not a multiple of tileWidth never overdraws the cap.
                setClipRect(g, i, top, innerRight - i < tileWidth ? innerRight - i : tileWidth, tileHeight,
                        sx, sy, sw, sh);
                // Shifting left by one tile places the middle tile of the image inside the clip.
                g.drawImage(image, i - tileWidth, top, 20);
            }
        } else {
            g.setColor(color);
            g.fillRect(left, top, right - left, bottom - top);
        }
        g.setClip(sx, sy, sw, sh);
        return width;
    }

    /**
     * Paints back to front: fill color, backdrop, board, then the arrows only when the HUD is off,
     * and finally the result overlay, which drawMainMenu skips unless hudVisible is set.
     */
    static void drawGameScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(8760);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackdrop(g);
        drawBoard(g);
        if (!hudVisible) {
            drawArrows(g, 0, 4);
        }
        drawMainMenu(g);
    }

    private static void drawBoard(Graphics g) {
        int layout = boardLayouts[gameMode][levelIndex];
        board.draw(g, itemIndex, layout);
    }

    /**
     * Centers the lines as a block in a box of messageBoxWidth by messageBoxHeight. Three lines of
     * height 10 with spacing 2 give a block of 34, starting 17 above the box center plus half a
     * line, since each line is drawn centered on lineY.
     */
    static void drawMessage(Graphics g, int y) {
        if (messageLines == null) {
            return;
        }
        byte font = fontIndex;
        int lineHeight = fonts[font].getHeight();
        int lineSpacing = fonts[font].spacing;
        drawFrame2(g, screenWidth - messageBoxWidth >> 1, y, messageBoxWidth, messageBoxHeight);
        // Starts at minus one spacing so the sum counts spacing only between lines, not after the
        // last.
        int totalHeight = -lineSpacing;
        for (int i = 0; i < messageLines.length; i++) {
            totalHeight += lineHeight + lineSpacing;
        }
        int lineY = y + (messageBoxHeight >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
        for (int i = 0; i < messageLines.length; i++) {
            fonts[font].drawString(g, messageLines[i], centerX, lineY, 3);
            lineY += lineHeight + lineSpacing;
        }
    }

    /**
     * Lays out the current page of level cells in rows and columns centered on screen, with even
     * columns dropped by half a cell, a name box below the grid, and the title above it when there
     * is room. Each drawn cell is also a tap target.
     */
    static void drawLevelGrid(Graphics g) {
        if (!gridVisible) {
            return;
        }
        int font = getLabelFont(fontIndex);
        int columns = gridColumns;
        int rows = gridRows;
        int lineHeight = fonts[font].getHeight();
        int halfCellHeight = cellHeight >> 1;
        int colGap = columnGap;
        int gridWidth = -colGap;
        for (int i = 0; i < columns; i++) {
            gridWidth += colGap + cellWidth;
        }
        int rGap = rowGap;
        // The extra half cell leaves room for the staggered columns that sit half a cell lower.
        int gridHeight = halfCellHeight - rGap;
        for (int i = 0; i < rows; i++) {
            gridHeight += rGap + cellHeight;
        }
        int contentHeight = frameHeight + lineHeight + gridHeight;
        int left = centerX - (gridWidth >> 1);
        int freeHeight = screenHeight - getSlotWidth() - contentHeight;
        int titleHeight = 0;
        if (titleImage != null) {
            titleHeight = titleImage.getHeight();
        }
        int top;
        if (titleHeight > 0 && freeHeight >= titleHeight) {
            int spare = freeHeight - titleHeight;
            // Places the title at about 11/32 of the spare height (1/4 + 1/16 + 1/32); a spare of
            // 64 gives titleY 22, and the grid then starts at titleHeight + 44, leaving equal
            // space above and below the title.
            int titleY = (spare >> 2) + (spare >> 4) + (spare >> 5);
            drawTitle(g, centerX, titleY, 17);
            top = titleHeight + (titleY << 1);
        } else {
            // Without a title that fits, the grid is simply centered in the free height.
            top = freeHeight >> 1;
        }
        int index = 0;
        int rowY = top + (cellHeight >> 1);
        // when scrolled above the top, the columns are no longer staggered
        boolean flat = false;
        if (top - (scrollOffset >> 16) < 0) {
            flat = true;
        }
        // Element 2 of the page entry gives the number of cells on the page; the cell item ids in
        // cellItems start at offset 4.
        int count = levelGrid[gridPage][2];
        int row = 0;
        while (row < rows) {
            int cellX = left + (cellWidth >> 1);
            // center a short last row
            if (count - index == 1) {
                cellX += cellWidth + colGap;
            } else if (count - index == 2) {
                cellX += cellWidth + colGap >> 1;
            }
            int column = 0;
            while (column < columns) {
                int stagger = (column & 1) == 0 ? halfCellHeight : 0;
                if (flat) {
                    stagger = halfCellHeight;
                }
                boolean selected = index == selectedCell;
                int cellY = selected ? rowY + stagger + selectionOffsetY : rowY + stagger;
                // The hit area is the cell plus half a gap on each side, so neighbouring areas
                // touch without gaps; a tap both selects the cell and queues action 53.
                if (isTapInside(cellX - (cellWidth + colGap >> 1), cellY - (cellHeight + rGap >> 1),
                        cellWidth + colGap, cellHeight + rGap)) {
                    selectedCell = (byte) index;
                    pendingAction = 53;
                    exitPending = true;
                }
                drawCell(g, cellImages[selected ? 1 : 0], cellFrameInfo,
                        getItemFrame(cellItems[gridPage][index + 4]), cellX, cellY, 3);
                // The break leaves only the column loop; the row loop still advances rowY and row.
                if (++index >= count) {
                    break;
                }
                column++;
                cellX += cellWidth + colGap;
            }
            row++;
            rowY += cellHeight + rGap;
        }
        // The name shown is that of the selected cell, looked up through getItemId.
        String name = cellNames[getItemId(selectedCell)];
        int nameWidth = fonts[font].stringWidth(name);
        int buttonPadding = frameHeight;
        int nameY = top + (gridHeight + lineHeight + (frameHeight >> 1));
        int minSide = screenWidth < screenHeight ? screenWidth : screenHeight;
        // The name box is three quarters of the shorter screen side, widened when needed so the
        // name keeps frameHeight of room on each side.
        int boxWidth = minSide - (minSide >> 2);
        if (boxWidth < nameWidth + (buttonPadding << 1)) {
            boxWidth = nameWidth + (buttonPadding << 1);
        }
        drawButton(g, centerX, nameY, boxWidth, nameBoxHeight, false);
        fonts[fontIndex].drawString(g, name, left + (gridWidth >> 1), nameY, 3);
    }

    private static void drawBackdrop(Graphics g) {
        if (backdropHidden) {
            return;
        }
        backdrop.draw(g);
    }

    /**
     * Draws one frame of a sprite sheet described by frameInfo as frame width, frame height,
     * columns and rows. The anchor uses the Graphics bits: RIGHT (8) and HCENTER (1) shift x left,
     * BOTTOM (0x20) and VCENTER (2) shift y up.
     */
    static void drawCell(Graphics g, Image image, int[] frameInfo, int frame, int x, int y, int anchor) {
        if (image != null && frameInfo != null) {
            int sx = g.getClipX();
            int sy = g.getClipY();
            int sw = g.getClipWidth();
            int sh = g.getClipHeight();
            int frameW = frameInfo[0];
            int frameH = frameInfo[1];
            int sheetColumns = frameInfo[2];
            int sheetRows = frameInfo[3];
            if ((anchor & 8) > 0) {
                x -= frameW;
            }
            if ((anchor & 1) > 0) {
                x -= frameW >> 1;
            }
            if ((anchor & 0x20) > 0) {
                y -= frameH;
            }
            if ((anchor & 2) > 0) {
                y -= frameH >> 1;
            }
            // locate the frame inside the sprite sheet
            int sourceX = 0;
            int sourceY = 0;
            int current = 0;
            boolean found = false;
            // Walks the sheet row by row counting frames; for 4 columns of 16 by 16, frame 5 stops
            // at row 1, column 1, giving a source offset of (16, 16).
            for (int row = 0; row < sheetRows; row++) {
                for (int column = 0; column < sheetColumns; column++) {
                    if (current >= frame) {
                        found = true;
                        break;
                    }
                    sourceX += frameW;
                    current++;
                }
                if (found) {
                    break;
                }
                sourceX = 0;
                sourceY += frameH;
            }
            // The sheet is drawn shifted by the source offset and clipped to one frame; nothing is
            // drawn when setClipRect returns false, but the clip is restored either way.
            if (setClipRect(g, x, y, frameW, frameH, sx, sy, sw, sh)) {
                g.drawImage(image, x - sourceX, y - sourceY, 20);
            }
            g.setClip(sx, sy, sw, sh);
        }
    }

    /**
     * Places the cursor near the bottom edge, centered in the bottom bar when bottomBarMode is
     * positive, otherwise resting on the edge by half its own height, then adds the bounce for
     * cursorPhase and selectionOffsetY.
     */
    static void drawCursor(Graphics g) {
        if (!cursorHidden && cursorImage != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int x = centerX + cursorOffsetX;
            int y;
            if (bottomBarMode > 0) {
                y = screenHeight - (getSlotWidth() >> 1);
            } else {
                y = screenHeight - (cursorImage.getHeight() >> 1);
            }
            y += getBounce(cursorPhase) + selectionOffsetY;
            g.drawImage(cursorImage, x, y, 3);
        }
    }

    /**
     * The clip is left at the header rectangle on return, so the header image and title are cut to
     * it.
     */
    static void drawHeader(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (headerImage != null) {
            g.drawImage(headerImage, 0, 0, 20);
        }
        drawTitle(g, centerX, 0, 17);
    }

    static void drawTitle(Graphics g, int x, int y, int anchor) {
        if (titleImage != null) {
            // The bounce is subtracted, so a positive bounce lifts the title.
            g.drawImage(titleImage, x, y - getBounce(titlePhase), anchor);
        }
    }

    /**
     * Draws a nine-slice panel from borderFrame, whose frames 0 to 8 are read as a 3 by 3 grid: 0,
     * 2, 6 and 8 are corners, 1 and 7 the top and bottom edges, 3 and 5 the sides, and the middle
     * is filled with a solid color.
     */
    static void drawFrame2(Graphics g, int x, int y, int w, int h) {
        // without the border sprite a plain panel is drawn
        if (!borderFrame.isLoaded()) {
            drawPanel(g, x, y, w, h, 18808, 192);
            return;
        }

        int sx = g.getClipX();
        int sy = g.getClipY();
        int sw = g.getClipWidth();
        int sh = g.getClipHeight();

        int cx = 0;
        int cy = 0;
        int cw = borderFrame.getFrameWidth();
        int ch = borderFrame.getFrameHeight();

        // corners
        borderFrame.drawFrame(g, 0, x, y, 20);
        borderFrame.drawFrame(g, 2, x + w - cw, y, 20);
        borderFrame.drawFrame(g, 6, x, y + h - ch, 20);
        borderFrame.drawFrame(g, 8, x + w - cw, y + h - ch, 20);

        // top and bottom edges
        int innerW = w - (cw << 1);
        if (innerW > 0) {
            cx = x + cw;
            // Clipping to the span between the corners lets the edge tiles run past the end
            // without covering a corner.
            g.setClip(cx, y, innerW, h);
            int i;
            for (i = cx; i < cx + innerW; i += cw) {
                borderFrame.drawFrame(g, 1, i, y, 20);
                borderFrame.drawFrame(g, 7, i, y + h - ch, 20);
            }
            // One more tile at the loop's end position fills any space the clip still leaves
            // uncovered.
            borderFrame.drawFrame(g, 1, i, y, 20);
            borderFrame.drawFrame(g, 7, i, y + h - ch, 20);
        }

        // left and right edges
        int innerH = h - (ch << 1);
        if (innerH > 0) {
            cy = y + ch;
            g.setClip(x, cy, w, innerH);
            int i;
            for (i = cy; i < cy + innerH; i += ch) {
                borderFrame.drawFrame(g, 3, x, i, 20);
                borderFrame.drawFrame(g, 5, x + w - cw, i, 20);
            }
            borderFrame.drawFrame(g, 3, x, i, 20);
            borderFrame.drawFrame(g, 5, x + w - cw, i, 20);
        }

        // inner area
        if (innerW > 0 && innerH > 0) {
            g.setColor(18808);
            g.fillRect(cx, cy, innerW, innerH);
        }
        g.setClip(sx, sy, sw, sh);
    }

    /**
     * Sizes a centered frame to the labels in listFont: height is one gap plus a line and a gap
     * per label, width is the widest label plus padding on each side, clamped between 7/8 of the
     * screen width and the full width (210 to 240 on a 240-wide screen).
     */
    static void drawDialog(Graphics g) {
        if (animTimer < 0) {
            return;
        }
        int font = listFontIndex;
        int fontH = fonts[font].getHeight();
        int count = labels.length;
        int lineGap = fontH >> 1;

        int totalH = lineGap;
        int totalLen = 0;
        for (int i = 0; i < count; i++) {
            totalH += fontH + lineGap;
            int l = fonts[font].stringWidth(labels[i]);
            if (totalLen < l) {
                totalLen = l;
            }
        }

        totalLen += padding << 1;
        if (totalLen < screenWidth - (screenWidth >> 3)) {
            totalLen = screenWidth - (screenWidth >> 3);
        }
        if (totalLen > screenWidth) {
            totalLen = screenWidth;
        }
        int top = screenHeight - totalH >> 1;

        // The frame is drawn twice the text height tall and starts half that height above top.
        drawFrame2(g, screenWidth - totalLen >> 1, top - (totalH >> 1), totalLen, totalH + totalH);
        int lineY = top + (lineGap + (fontH >> 1));
        if (animTimer > 5) {
            for (int i = 0; i < count; i++) {
                fonts[font].drawString(g, labels[i], screenWidth >> 1, lineY, 3);
                lineY += lineGap + fontH;
            }
        }
        if (animTimer > 20) {
            animTimer = 0;
        }
    }

    /**
     * Draws a button centered on (x, y) and returns the width used, which is widened to at least
     * two caps. frames[0] is used when selected and frames[1] when not, with the same three-tile
     * layout as drawTiledBar; with either image missing, a filled rectangle with a double outline
     * is drawn.
     */
    static int drawButton(Graphics g, int x, int y, int width, int height, boolean selected) {
        int sx = g.getClipX();
        int sy = g.getClipY();
        int sw = g.getClipWidth();
        int sh = g.getClipHeight();

        if (width < (frameWidth << 1)) {
            width = frameWidth << 1;
        }
        if (frames != null && frameHeight > 0) {
            // With button images loaded, their frame height always replaces the height argument.
            height = frameHeight;
        }
        int left = x - (width >> 1);
        int right = x + (width >> 1);
        int top = y - (height >> 1);
        int bottom = y + (height >> 1);

        int selectFlag = selected ? 0 : 1;
        if (frames != null && frames[0] != null && frames[1] != null) {
            // tiled from the button image: left cap, right cap, then the middle
            int baseW = frameWidth;
            int baseH = frameHeight;
            setClipRect(g, left, top, baseW, baseH, sx, sy, sw, sh);
            g.drawImage(frames[selectFlag], left, top, 20);

            int innerLeft = left + frameWidth;
            int innerRight = right - frameWidth;
            setClipRect(g, innerRight, top, baseW, baseH, sx, sy, sw, sh);
            g.drawImage(frames[selectFlag], innerRight - (baseW << 1), top, 20);

            for (int i = innerLeft; i < innerRight; i += baseW) {
                setClipRect(g, i, top, innerRight - i < baseW ? innerRight - i : baseW, baseH, sx, sy, sw, sh);
                g.drawImage(frames[selectFlag], i - baseW, top, 20);
            }
        } else {
            int backColor;
            int borderColor;
            if (selected) {
                backColor = 16768768;
                borderColor = 12293128;
            } else {
                backColor = 7461372;
                borderColor = 16777215;
            }
            g.setColor(backColor);
            g.fillRect(left, top, right - left, bottom - top);
            g.setColor(borderColor);
            g.drawRect(left, top, right - left - 1, bottom - top - 1);
            g.drawRect(left - 1, top - 1, right - left + 1, bottom - top + 1);
        }
        g.setClip(sx, sy, sw, sh);
        return width;
    }

    /**
     * Dims the whole screen, shows the total score in a button at least half the screen wide, then
     * up to two groups of info lines; the leftover height is split into quarters, one above the
     * score and two between the groups.
     */
    static void drawInfoPanel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(g, 0, 0, screenWidth, screenHeight, 0, 128);

        // total score
        int gap = screenHeight - frameHeight - panelGaps[0] - panelGaps[1] >> 2;
        int y = gap + (frameHeight >> 1);
        byte font = fontIndex;
        String scoreStr = getScore() + "";
        int boxW = fonts[fontIndex].stringWidth(scoreStr) + (padding << 1);
        if (boxW < centerX) {
            boxW = centerX;
        }
        int lineH = fonts[fontIndex].getHeight();
        drawButton(g, centerX, y, boxW, lineH, false);
        fonts[fontIndex].drawString(g, scoreStr, centerX, y, 3);

        // Because >> binds looser than +, this advances by half of frameHeight plus lineH.
        y += frameHeight + lineH >> 1;
        if (infoLines == null) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                y += gap << 1;
            }
            if (infoLines[i] != null) {
                for (int j = 0, len = infoLines[i].length; j < len; j++) {
                    fonts[font].drawString(g, infoLines[i][j], centerX, y, 3);
                    y += lineH;
                }
            }
        }

        // tapping the left or right half acts as the soft keys
        if (isTapInside(0, 0, centerX, screenHeight)) {
            pendingAction = -6;
            exitPending = true;
        }
        if (isTapInside(centerX, 0, centerX, screenHeight)) {
            pendingAction = -7;
            exitPending = true;
        }
        drawArrows(g, 0, 1);
    }

    /**
     * Draws the level number for the current game mode in a button centered in the bottom slot,
     * preceded by icon 6 when it is loaded, spaced from the text by half the width of "0".
     */
    static void drawLevelNumber(Graphics g) {
        int sy = screenHeight - (getSlotWidth() >> 1);
        byte levelFont = fontIndex;
        String levelStr = "" + levelNumbers[gameMode];
        int buttonWidth = fonts[levelFont].stringWidth(levelStr);
        int textHeight = fonts[levelFont].getHeight();
        int iconHeight = 0;
        int iconWidth = 0;
        if (icons != null && icons[6] != null) {
            iconWidth = icons[6].getWidth() + (fonts[levelFont].stringWidth("0") >> 1);
            iconHeight = icons[6].getHeight();
            buttonWidth += iconWidth;
        }

        drawButton(g, centerX, sy, buttonWidth, iconHeight, false);

        int sx = centerX - (buttonWidth >> 1);
        if (icons != null && icons[6] != null) {
            g.drawImage(icons[6], sx, sy - (iconHeight >> 1), 20);
            sx += iconWidth;
        }
        // The text is drawn from its top-left corner, lifted by half its height to center it on
        // the slot line.
        fonts[levelFont].drawString(g, levelStr, sx, sy - (textHeight >> 1), 20);
    }

    /**
     * Draws the result overlay over a dimmed screen: an image for a positive or negative result, a
     * frame holding the headline, a label, itemIndex in the number font and a footer, then the
     * bottom bar. It draws nothing while fadeDelay is positive.
     */
    static void drawMainMenu(Graphics g) {
        if (!hudVisible) {
            return;
        }
        if (fadeDelay > 0L) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(g, 0, 0, screenWidth, screenHeight, 16777215, 128);
        drawBackground(g);

        byte font = fontIndex;
        int fontH = fonts[font].getHeight();
        int zeroW = fonts[font].stringWidth("0");
        int gap = fontH >> 2;
        int pad = padding;

        // In compact layout the frame is half way between the screen height and width; the width
        // then loses two widths of "0" as margins.
        int width = compactLayout ? screenHeight + (screenWidth - screenHeight >> 1) : screenWidth;
        int w = width - (zeroW << 1);
        int x = screenWidth - w >> 1;
        // Three text rows with their gaps, the number row and padding above and below.
        int h = 3 * (fontH + gap) + getNumberHeight() + (pad << 1);
        int y = screenHeight - h - getSlotWidth() >> 1;

        int imageIndex = resultPositive ? 0 : 1;
        if (gameImages != null && gameImages[imageIndex] != null) {
            // The frame is pushed down so the result image, centered at half of y, always fits
            // above it.
            if (y < gameImages[imageIndex].getHeight()) {
                y = gameImages[imageIndex].getHeight();
            }
            g.drawImage(gameImages[imageIndex], centerX, y >> 1, 3);
        }

        int frameTop = y;
        drawFrame2(g, x, y, w, h);

        y += pad + (fontH >> 1);
        // String group 21 holds headlines at 0 and 1, a label at 2 and footers at 3 and 4, chosen
        // by resultPositive.
        String headline = strings[21][resultPositive ? 0 : 1];
        fonts[font].drawString(g, headline, centerX, y, 3);
        y += fontH + gap;

        fonts[font].drawString(g, strings[21][2], centerX, y, 3);
        y += (fontH >> 1) + gap;

        y += getNumberHeight() >> 1;
        drawText(g, Integer.toString(itemIndex), centerX, y, 3);
        y += getNumberHeight() >> 1;

        y += gap;
        y += fontH >> 1;
        String footer = strings[21][resultPositive ? 3 : 4];
        fonts[font].drawString(g, footer, centerX, y, 3);

        drawBottomBar(g, frameTop + h);
    }

    /**
     * Places the two sprite buttons centered between the top argument and the screen bottom, a
     * quarter of a button width apart, each with a hit area enlarged by an eighth of its width on
     * every side. A tap selects the pressed sprite set, records -6 or -7 and sets buttonHandled.
     */
    private static void drawBottomBar(Graphics g, int top) {
        if (areSpritesReady()) {
            int buttonW = buttonFrames[0].getFrameWidth();
            int buttonH = buttonFrames[0].getFrameHeight();
            int margin = buttonW >> 3;
            int y = top + (screenHeight - top >> 1);

            int x = centerX - margin - (buttonW >> 1);
            int selected = 0;
            if (isTapInside(x - (buttonW >> 1) - margin, y - (buttonH >> 1) - margin,
                    buttonW + (margin << 1), buttonH + (margin << 1))) {
                pendingAction = -6;
                buttonHandled = true;
                selected = 1;
            }
            // Frame 0 of the chosen sprite set is the left button and frame 1 the right one.
            buttonFrames[selected].drawFrame(g, 0, x, y, 3);

            x = centerX + margin + (buttonW >> 1);
            selected = 0;
            if (isTapInside(x - (buttonW >> 1) - margin, y - (buttonH >> 1) - margin,
                    buttonW + (margin << 1), buttonH + (margin << 1))) {
                pendingAction = -7;
                buttonHandled = true;
                selected = 1;
            }
            buttonFrames[selected].drawFrame(g, 1, x, y, 3);
            return;
        }
        // Without loaded button sprites, arrows are drawn instead.
        drawArrows(g, 1, 0);
    }
}
