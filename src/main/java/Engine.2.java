/*
 * Draws and drives a touch level-selection screen: a header naming the current mode with arrows to
 * switch mode, swipeable pages of level cells with lock markers and stars, page dots, and two soft
 * keys. The drawing pass also handles taps. Each region that sees a tap sets pendingAction and
 * buttonHandled, so later draws in paintScreen override earlier ones within a frame. All state is
 * shared in static fields: gameMode picks the mode, currentIndex the page, selectedCell and
 * selectState the highlight, and scrollOffset and scrollDir the page slide. The remaining helpers
 * cover layout sizing, fixed-point shifts, media file counting and score totals.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Engine extends GameCanvas implements Runnable {
    static boolean debugEnabled;
    static boolean redrawPending;
    static boolean inputLocked;
    public static byte titleFontIndex;
    public static byte fontIndex;
    public static boolean canContinue2;
    public static boolean leftEnabled;
    public static boolean menuVisible;
    public static boolean soundMuted;
    static final int[] colorsBackground;
    static final int[] colorsForeground;
    static final int[] colorsGray;
    static final int[] colorsText;
    static final int[] colorsHighlight;
    static final int[] cellOffsets;
    static String url;
    private static int mmCount;
    private static int rootCount;
    static int frameCounter;
    /**
     * Per-mode unlock limit: drawItems treats levels whose zero-based index is at or above this
     * value as locked, and requestAction only ever raises it.
     */
    static int[] scoreTable;
    static int selectedLevel;
    static boolean menuOpen;
    static int keyState;
    static int lastKeyCode;
    static int[] keyCodes;
    static boolean isLoading;
    static boolean sceneReady;
    public static boolean hudVisible;
    static boolean showPageDots;
    static boolean needsRepaint;
    static boolean touchActive;
    static boolean levelWon;
    public static boolean loadPending;
    static boolean hideSoftKeys;
    private static ButtonSet[] buttonSets;
    private static AnimSprite[] animSprites;
    static int[] softKeyStyles;
    static String[] textLines;
    public static boolean endRequested;
    static int menuIndex;
    static int menuCount;
    static int charSpacing;
    static int charHeight;
    static Image digitFontImage;
    static int charWidth;
    static int currentRow;
    public static int gameMode;
    static int cellPadding;
    static int selectedOption;
    public static BitmapFont[] fonts;
    static boolean inLoop;
    private static int screenHeight;
    private static int centerY;
    static int itemIndex;
    static int currentStars;
    static ScorePanel scorePanel;
    public static int lastKey;
    static int gridColumns;
    static int columnCount;
    static int cellGapY;
    static int cellWidth3;
    /**
     * Rows by columns of item indices built by initGrid; -1 marks an empty slot.
     */
    private int[][] gridCells;
    static int bgScaledWidth;
    static int textPad;
    static int menuHeightPx;
    static int panelWidth;
    static int pendingAction;
    /**
     * Indexed [mode][level]; drawItems draws the star row only for levels whose flag is set.
     */
    static boolean[][] flagGrid;
    private static int bonusInterval;
    static Image markerImage;
    public static int pageOffset;
    /**
     * Number of levels in each mode; it bounds both the cells drawn per mode and the sum in
     * getScore.
     */
    static int[] gridIndex;
    public static int gridSize;
    public static boolean demoMode;
    static boolean introPlayed;
    static byte difficulty2;
    public static byte gameState;
    static int spentScore;
    /**
     * Per-level scores indexed [mode][level], summed by getScore.
     */
    static int[][] levelScores;
    static int[][] starGrid;
    public static long fadeDelay;
    static int tileSize;
    static int hitPadX;
    static int hitPadY;
    static int hitHeight;
    static int hitWidth;
    static int[][] cellXs;
    static int[][] cellYs;
    static int selectState;
    static Image[] iconImages;
    static Image selectAnimImage;
    static int selectAnimFrame;
    static int lineHeight;
    static int lineWidth;
    /**
     * Number of pages per mode; it bounds swiping in drawScroll and gives the dot count in
     * drawPageDots.
     */
    static int[] levelCounts;
    static int rowHeight;
    static int currentIndex;
    static int slotWidth;
    static int rowY;
    static int bandHeight;
    static int gridOffsetX;
    static int gridOffsetY;
    static int altHeight;
    static int altWidth;
    static int selectedCell;
    static int menuTop;
    /**
     * scrollDir, scrollStep and scrollOffset hold the page slide: its direction, the width of a
     * full page step, and the distance still left to cover.
     */
    static int scrollDir;
    static int scrollStep;
    static int scrollOffset;
    static int angle;
    static int titleOffsetX;
    static int titleOffsetY;
    static Image softKeyImage;
    static Image softKeyImageSelected;
    static Image softKeyImagePressed;
    static int bottomPad;
    static int softCellWidth;
    static int footerPadding;
    static int buttonGap;
    static int buttonWidth;
    static int rightOffset;
    static int labelOffset;
    static int lockedDepth;
    static long lastPlatformTime;
    public static String[][] texts;
    static Thread loopThread;
    private static long baseTick;
    static boolean buttonHandled;
    static int[][] menuGraph;
    static boolean mirrorMode;
    static int currentNode;
    private static int screenWidth;
    private static int centerX;
    private static int cellWidth4;
    static int pointerX;
    static int anchorX;
    static int statusBarBottom;

    static int getMode() {
        return gameMode;
    }

    // Dragging horizontally flips between pages of level cells.
    static void drawScroll(Graphics g) {
        // i2 is the live horizontal drag distance (positive when the finger moved left). It is
        // read only while the touch is in the header and cell band and no slide is still pending.
        int i2 = 0;
        if (isTouchInside(0, 0, screenWidth, gridOffsetY + bandHeight)) {
            if (scrollOffset <= 0) {
                i2 = anchorX - pointerX;
            }
            // Drags past the last page or before the first are cancelled, so currentIndex stays in
            // 0 to levelCounts[gameMode]-1.
            if (i2 > 0 && currentIndex >= levelCounts[gameMode] - 1) {
                i2 = 0;
            }
            if (i2 < 0 && currentIndex <= 0) {
                i2 = 0;
            }
        }
        // A drag longer than a quarter page commits the page change. With scrollStep 240, a 70 px
        // left drag beats 60, so currentIndex goes up by one, scrollDir becomes -1 and 170 px of
        // slide remains in scrollOffset.
        if (ImageLoader.abs(i2) > scrollStep >> 2) {
            scrollOffset = scrollStep - ImageLoader.abs(i2);
            if (i2 > 0) {
                scrollDir = -1;
                currentIndex++;
            } else {
                scrollDir = 1;
                currentIndex--;
            }
            i2 = 0;
            menuOpen = false;
        }
        int menuTop2 = 0;
        int i4 = 0;
        // Drags within screenWidth/32 (7 px on a 240 px screen) count as jitter, so the stored
        // slide is drawn instead of the finger position.
        int i5 = screenWidth >> 5;
        if (i2 > i5 || i2 < -i5) {
            menuTop2 = ImageLoader.abs(i2);
            if (i2 > 0) {
                i4 = 1;
            } else {
                i4 = -1;
            }
        } else {
            menuTop2 = scrollOffset;
            i4 = scrollDir;
        }
        // During a slide, two pages are drawn exactly one scrollStep apart: the current page is
        // shifted by the slide distance and its neighbour fills the gap on the side it came from.
        if (menuTop2 > 0) {
            if (i4 <= 0) {
                drawItems(g, currentIndex, menuTop2);
                drawItems(g, currentIndex - 1, menuTop2 - scrollStep);
            } else {
                drawItems(g, currentIndex, -menuTop2);
                drawItems(g, currentIndex + 1, -menuTop2 + scrollStep);
            }
        } else {
            drawItems(g, currentIndex, 0);
        }
    }

    /**
     * Draws one page of level cells shifted horizontally by cell pixels. The parameter named
     * menuTop2 is the page number, and menuHeight becomes the absolute level index of each cell,
     * starting at page times tileSize.
     */
    static void drawItems(Graphics g, int menuTop2, int cell) {
        int level = getTileSize();
        int menuHeight = sumTileSizes(menuTop2);
        // row becomes the number of levels left from this page on. With 20 levels and 9 per page,
        // page 2 keeps 20-18=2, so only two cells are drawn.
        int row = gridIndex[gameMode];
        for (int column = 0; column < menuTop2; column++) {
            row -= level;
        }
        for (int column = 0; column < level && column < row; column++) {
            int rowMin = cellXs[currentIndex][column]
                    + gridOffsetX;
            int rowMax = cellYs[currentIndex][column]
                    + gridOffsetY;
            int columnMin = rowMin + cell;
            int columnMax = rowMax;
            // labelY and textY are the top-left of the cell icon, centred on the cell point from
            // cellXs and cellYs.
            int labelY = columnMin - (lineWidth >> 1);
            int textY = columnMax - (lineHeight >> 1);
            // Only the current page can show a highlight, and none is shown while selectState is
            // 0, which drawHeader sets when focus is on the header.
            boolean selected = (column == selectedCell && menuTop2 == currentIndex);
            if (selectState == 0) {
                selected = false;
            }
            // With scoreTable[gameMode] at 5, levels 0 to 4 (shown as 1 to 5) are open and the
            // rest get the lock look, unless debugEnabled.
            boolean locked = menuHeight >= scoreTable[gameMode]
                    && !debugEnabled;
            if (iconImages != null) {
                // Icon 5 marks the selected cell, icon 1 a locked one when present, and icon 0 any
                // other cell.
                int imageIndex = 0;
                if (selected) {
                    imageIndex = 5;
                }
                if (!selected && locked
                        && iconImages[1] != null) {
                    imageIndex = 1;
                }
                // selectAnimImage is a horizontal strip of frames, each lineWidth wide. Clipping
                // to one cell and shifting the strip left by (selectAnimFrame-1)*lineWidth shows
                // frame 3 at an offset of 2*lineWidth. The full-screen clip is then restored for
                // the following draws.
                if (selected && selectAnimFrame > 0
                        && selectAnimImage != null) {
                    int counter = 0;
                    for (int n = 0; n < selectAnimFrame - 1; n++) {
                        counter += lineWidth;
                    }
                    g.setClip(labelY, textY, lineWidth, lineHeight);
                    g.drawImage(selectAnimImage, labelY - counter,
                            textY, 20);
                    g.setClip(0, 0,
                            screenWidth, screenHeight);
                } else if (iconImages[imageIndex] != null) {
                    g.drawImage(iconImages[imageIndex], labelY,
                            textY, 20);
                }
            }
            int font_h = getFontHeight();

            int i6 = hitHeight;
            int i7 = font_h + altHeight;
            // i8 is a quarter of the space in the hit box left over after the number and the
            // marker row. With hitHeight 60, font height 12 and altHeight 16, i8=(60-28)>>2=8, and
            // the number is centred at textY+8+4+6=textY+18.
            int i8 = (i6 - i7) >> 2;
            int levelTextX = labelY + (lineWidth >> 1);
            int levelTextY = textY
                    + (i8 + (i8 >> 1) + (font_h >> 1));

            // Levels are shown 1-based; anchor 3 is HCENTER|VCENTER.
            drawText(g, (menuHeight + 1) + "", levelTextX,
                    levelTextY, 3);
            // Moves down to the second row, where the lock marker or the stars go. A black 10 px
            // square stands in when markerImage is absent.
            levelTextY += (font_h >> 1) + (i8 >> 1)
                    + (altHeight >> 1);
            if (locked) {
                if (markerImage != null) {
                    g.drawImage(markerImage, levelTextX, levelTextY,
                            3);
                } else {
                    g.setColor(0);
                    g.fillRect(levelTextX - 5, levelTextY - 5, 10, 10);
                }
            }
            if (flagGrid[gameMode][menuHeight]) {
                int starX = levelTextX + altWidth + 0;
                int starY = levelTextY;
                if (iconImages != null
                        && iconImages[6] != null
                        && iconImages[7] != null) {
                    int level2 = cellValue(gameMode,
                            menuHeight, false);
                    // Three stars are drawn right to left, starting altWidth to the right of
                    // centre. Positions below the count from cellValue get icon 6 and the rest
                    // icon 7.
                    for (int n = 2; n >= 0; n--) {
                        int index = 6;
                        if (n >= level2) {
                            index = 7;
                        }
                        g.drawImage(iconImages[index], starX, starY,
                                3);
                        starX -= altWidth + 0;
                    }
                }
            }
            // Taps are accepted only on an unshifted page, so a sliding page cannot take them. The
            // box is hitWidth+hitPadX by hitHeight+hitPadY, centred on the level number.
            if (cell == 0 && isTapInside(
                    levelTextX - (hitWidth + hitPadX >> 1), levelTextY
                            - (hitHeight + hitPadY >> 1), hitWidth
                            + hitPadX, hitHeight + hitPadY)) {
                selectState = 1;
                selectedCell = column;
                pendingAction = 53;
                buttonHandled = true;
            }
            // Moves to the absolute index of the next cell, which drives the lock test, the flag
            // lookup and the label.
            menuHeight++;
        }
    }

    /**
     * Draws one dot per page of the current mode in a row centred on centerX, with the current
     * page drawn using icon 9.
     */
    static void drawPageDots(Graphics g) {
        if (!showPageDots) {
            return;
        }
        if (iconImages != null
                && iconImages[8] != null
                && iconImages[9] != null) {
            int menuTop2 = levelCounts[gameMode];
            int menuHeight = rowY;

            int column = slotWidth;
            int row = column * menuTop2;
            // The first dot centre sits half a row left of centre plus half a slot. With 3 pages
            // and slotWidth 20, the dots sit at centerX-20, centerX and centerX+20.
            int columnMin = centerX - (row >> 1)
                    + (slotWidth >> 1);
            int rowIndex = currentIndex
                    % levelCounts[gameMode];
            for (int n = 0; n < menuTop2; n++) {
                int imageIndex = 8;
                if (n == rowIndex) {
                    imageIndex = 9;
                }
                g.drawImage(iconImages[imageIndex], columnMin,
                        menuHeight, 3);
                columnMin += column;
            }
        }
    }

    /**
     * Draws the mode title button with previous and next arrows, and turns taps on the left or
     * right half of the header into pendingAction -3 or -4. Either tap moves focus back to the
     * header.
     */
    static void drawHeader(Graphics g) {

        int level = gameMode;
        String labelName = texts[12][gameMode]
                + " " + level + "x" + level;
        // The button is padded by cellPadding on both sides and clamped to the screen width, so a
        // long title never pushes the arrows off screen.
        int textWidth = fonts[fontIndex].stringWidth(labelName)
                + (cellPadding << 1);

        if (textWidth > screenWidth) {
            textWidth = screenWidth;
        }

        int menuTop2 = menuTop + (rowHeight >> 1);
        drawButton(g, centerX, menuTop2, textWidth, rowHeight,
                selectState == 0);
        int left = (screenWidth - textWidth) >> 1;
        // An arrow is drawn only when a neighbouring mode exists, that is, gameMode above 0 for
        // left and below gridSize-1 for right.
        if (gameMode > 0) {
            drawBox(g, 2, left, menuTop2,
                    selectState == 0);
        }
        if (gameMode < gridSize - 1) {
            drawBox(g, 3, left + textWidth,
                    menuTop2, selectState == 0);
        }
        if (isTapInside(0, 0, centerX, menuTop + rowHeight)) {
            selectState = 0;
            pendingAction = -3;
            buttonHandled = true;
        }
        if (isTapInside(centerX, 0, centerX, menuTop + rowHeight)) {
            selectState = 0;
            pendingAction = -4;
            buttonHandled = true;
        }
        if (difficulty2 == 0) {
            menuTop2++;
        }
        fonts[fontIndex].drawString(g, labelName, centerX, menuTop2, 3);
    }

    /**
     * The order matters. Cells draw over the background, and the soft keys come last, so their
     * taps win over any cell tapped in the same frame.
     */
    static void paintScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        drawBackground(g);
        drawHeader(g);
        drawScroll(g);
        drawPageDots(g);
        drawLevelNumber(g);
        drawArrows(g, 0, 2);

    }

    /**
     * Draws frame arrow of a vertical soft-key strip, where each frame is bottomPad tall: the clip
     * shows one buttonWidth by bottomPad window and the image is raised by arrow*bottomPad. Style
     * 1 or 2 falls back to style 0 when its image is missing. The caller's clip is saved and
     * restored.
     */
    static void drawFrame2(Graphics g, int arrow, int menuTop2,
                           int cell, int menuIndex) {
        if (softKeyImage == null) {
            return;
        }
        if (menuIndex == 1 && softKeyImageSelected == null) {
            menuIndex = 0;
        }
        if (menuIndex == 2 && softKeyImagePressed == null) {
            menuIndex = 0;
        }
        Image image = null;
        switch (menuIndex) {
            case 0:
                image = softKeyImage;
                break;
            case 1:
                image = softKeyImageSelected;
                break;
            case 2:
                image = softKeyImagePressed;
                break;
            default:
                image = null;
                break;
        }
        int rowX = g.getClipX();
        int columnY = g.getClipY();
        int rowWidth = g.getClipWidth();
        int columnHeight = g.getClipHeight();
        int rowHeight = 0;
        for (int n = 0; n < arrow; n++) {
            rowHeight += bottomPad;
        }
        if (setClipRect(g, menuTop2, cell, buttonWidth, bottomPad, rowX,
                columnY, rowWidth, columnHeight)) {
            g.drawImage(image, menuTop2, cell - rowHeight, 20);
        }
        g.setClip(rowX, columnY, rowWidth, columnHeight);
    }

    static void drawArrows(Graphics g, int left, int right) {
        if (hideSoftKeys) {
            return;
        }
        if (labelOffset != 0) {
            // The slide-in offsets are 8-bit fixed point and lose a quarter of their value each
            // frame: 1000 becomes 750, then 563. Once within selectedOption of zero they snap to
            // 0, so the easing ends.
            labelOffset -= shiftRight(labelOffset, 2);
            if (labelOffset < selectedOption
                    && labelOffset > -selectedOption) {
                labelOffset = 0;
            }
        }
        if (rightOffset != 0) {
            rightOffset -= shiftRight(rightOffset, 2);
            if (rightOffset < selectedOption
                    && rightOffset > -selectedOption) {
                rightOffset = 0;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // scrollY is the top of the soft-key strip. rightOffset pushes the two keys apart
        // horizontally, and labelOffset moves both vertically.
        int scrollY = screenHeight - getSlotWidth()
                + softCellWidth;
        if (left >= 0) {
            if (softKeyImage != null) {
                drawFrame2(g, left, softCellWidth
                        - shiftRight8(rightOffset), scrollY
                        + shiftRight8(labelOffset), softKeyStyles[0]);
            } else {
                // Without key images, plain labels are drawn at the bottom corners: anchor 36 is
                // BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT.
                fonts[fontIndex].drawString(g, texts[9][left], 2,
                        screenHeight - 2, 36);
            }
            // The tap area is the full key cell widened by buttonGap and extended upward by
            // footerPadding. It sets pendingAction -6 for the left key and -7 for the right key,
            // and clears the input flags so the tap is not reused.
            if (isTapInside(0, scrollY - footerPadding, getScore2()
                    + buttonGap, getSlotWidth()
                    + footerPadding)) {
                pendingAction = -6;
                buttonHandled = true;
                resetInputFlags();
            }
        }
        if (right >= 0) {
            if (softKeyImage != null) {
                drawFrame2(g, right, screenWidth - getScore2()
                        + softCellWidth + shiftRight8(rightOffset),
                        scrollY + shiftRight8(labelOffset), softKeyStyles[1]);
            } else {
                fonts[fontIndex].drawString(g, texts[9][right],
                        screenWidth - 2, screenHeight - 2, 40);
            }
            if (isTapInside(screenWidth
                    - (getScore2() + buttonGap), scrollY
                    - footerPadding, getScore2() + buttonGap,
                    getSlotWidth() + footerPadding)) {
                pendingAction = -7;
                buttonHandled = true;
                resetInputFlags();
            }
        }
    }

    private static void releaseResources() {
        // gameState is switched to 14 only for the duration of release(). Because exceptions are
        // swallowed, the previous state is always restored.
        byte byte0 = gameState;
        gameState = 14;
        try {
            NET_Lizard.game.release();
        } catch (Exception exception) {
        }
        gameState = byte0;
    }

    static void drawStatusBar(Graphics g, String status) {
        byte byte0 = fontIndex;
        // The bar is the font height plus 3 px of padding above and below, placed 1 px above the
        // screen bottom. statusBarBottom records its lower edge for other code.
        int barHeight = 3 + fonts[byte0].getHeight() + 3;
        int top = screenHeight - barHeight - 1;
        statusBarBottom = top + barHeight;
        int barWidth = screenWidth;
        int left = 0;

        if (loadPending) {
            drawPanel(g, 0, top, barWidth, barHeight, 0,
                    160);
        } else {
            g.setColor(0);
            g.fillRect(0, top, barWidth, barHeight);
        }
        int center = left + (barWidth >> 1);
        int line = top + 3;
        // Anchor 33 (BOTTOM|HCENTER) at top+3+fontHeight places the text's baseline area on the
        // inner padding line.
        fonts[byte0].drawString(g, status, center, line
                + fonts[byte0].getHeight(), 33);
    }

    private final void requestAction(boolean success, int score) {
        // A result is taken only once per fade, and only while in the loop with no HUD, because
        // fadeDelay stays non-zero after the first call.
        if (fadeDelay > 0L) {
            return;
        }
        if (hudVisible) {
            return;
        }
        if (!inLoop) {
            return;
        }
        levelWon = success;
        // On success, unlocking only ever grows: with currentRow 4, scoreTable becomes at least 6,
        // opening absolute levels 0 to 5 in drawItems.
        if (levelWon && scoreTable[gameMode] < currentRow + 2) {
            scoreTable[gameMode] = currentRow + 2;
        }
        recordLevelResult();
        // Success fades faster (300) than failure (1500).
        fadeDelay = success ? 300L : 1500L;
    }

    static void drawPanel(Graphics g, int x, int y, int width, int height, int color, int alpha) {
        // loadPending chooses the GameCanvas blend routine over the ImageLoader alpha fill,
        // matching drawStatusBar's background choice.
        if (loadPending) {
            GameCanvas.blendRect(g, x, y, width, height, color, alpha);
            return;
        }
        ImageLoader.fillRectAlpha(g, x, y, width, height, color, alpha);
    }

    private final void initGrid(int i2) {
        gridColumns = 3;
        // The row count rounds up: 7 items across 3 columns need 3 rows.
        int i4 = i2 / gridColumns;
        if (i2 % gridColumns != 0) {
            i4++;
        }
        columnCount = i4;
        int i5 = screenWidth < screenHeight ? screenWidth
                : screenHeight;
        // The shorter screen side is split into four equal gaps around three cells of
        // bgScaledWidth, and the vertical gap is half of that.
        cellWidth3 = (i5 - (gridColumns * bgScaledWidth))
                / (gridColumns + 1);
        cellGapY = cellWidth3 >> 1;
        gridCells = new int[columnCount][gridColumns];
        for (int i6 = 0; i6 < columnCount; i6++) {
            for (int i7 = 0; i7 < gridColumns; i7++) {
                gridCells[i6][i7] = -1;
            }
        }

        // Slots are numbered from the current node's item count in menuGraph, not from i2. With 7
        // items, the rows are [0,1,2], [3,4,5] and [-1,6,-1].
        int i7 = menuGraph[currentNode][2];
        int rowIndex = 0;
        for (int i9 = 0; i9 < columnCount; i9++) {
            int i8 = 0;
            // A lone item on the last row is shifted one column to the right.
            if (i7-rowIndex == 1)
            {
                i8=1;
            }
            for (; i8 < gridColumns; i8++) {
                gridCells[i9][i8] = rowIndex;
                rowIndex++;
                if (rowIndex >= i7) {
                    break;
                }
            }
        }
    }

    public static int getProgress() {
        // Integer division that rounds down: itemIndex 7 with bonusInterval 3 gives 2.
        // bonusInterval must not be zero, or an ArithmeticException is thrown.
        return itemIndex / bonusInterval;
    }

    static void layoutText() {
        if (!isInSpecialState()) {
            return;
        }
        // The message index is chosen from currentNode, with separate tables for mirrorMode, and
        // defaults to 0 for other nodes.
        int spriteIndex = 0;
        if (mirrorMode) {
            switch (currentNode) {
                case 6:
                    spriteIndex = 1;
                    break;

                case 8:
                    spriteIndex = 2;
                    break;

                case 21:
                    spriteIndex = 3;
                    break;
            }
        } else {
            switch (currentNode) {
                case 3:
                    spriteIndex = 2;
                    break;

                case 23:
                    spriteIndex = 4;
                    break;
            }
        }
        byte byte0 = fontIndex;
        textPad = fonts[byte0].stringWidth("000");
        int i = screenWidth < screenHeight ? screenWidth
                : screenHeight;
        // The wrap width is the shorter side minus an eighth, minus the width of "000" on each
        // side.
        int i2 = (i - (i >> 3)) - (textPad << 1);
        String s = texts[5][spriteIndex];
        textLines = ImageLoader.resources.wrapText(s, fonts[byte0],
                i2, true);
        int j = fonts[byte0].getHeight();
        int k = fonts[byte0].lineSpacing;
        // n lines need n heights and n-1 gaps: 3 lines of height 12 with spacing 2 give 40. The
        // panel adds textPad on every side.
        int flag2 = (j + k) * textLines.length;
        flag2 -= k;

        panelWidth = i2 + (textPad << 1);
        menuHeightPx = flag2 + (textPad << 1);
    }

    private final void showDialog(int arg) {
        // Images, background, metrics and sprite are loaded before gameState changes to 5, so the
        // dialog state never sees them unloaded.
        loadLevelImages(5, true);
        loadBackground();
        initLayoutMetrics();
        loadMenuSprite();
        gameState = 5;
        int j = fonts[fontIndex].getHeight();
        // The dialog spans seven eighths of the width, centred horizontally, at the vertical
        // centre line.
        int dialogWidth = screenWidth - (screenWidth >> 3);
        int dialogLeft = (screenWidth - dialogWidth) >> 1;
        showMessage(arg, dialogLeft, centerY,
                dialogWidth, j, texts[0][6]);
    }

    public final void showAndStart() {
        // The canvas is made current before the loop thread starts. Thread.start throws if this is
        // called a second time.
        Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
        loopThread.start();
    }

    public static int getScore2() {
        // getScore2 is the full soft-key cell width and getSlotWidth its height, each with a
        // softCellWidth margin on both sides.
        return buttonWidth + (softCellWidth << 1);
    }

    public static int getSlotWidth() {
        return bottomPad + (softCellWidth << 1);
    }

    private static void checkMusic() {
        mmCount = countMediaFiles("/mm");
        mmCount = 0;
        rootCount = countMediaFiles("/");
        canContinue2 = mmCount != 0;
        // Music is enabled when /mm.mid exists or any numbered sound files were counted.
        if (ImageLoader.resources.fileSize("/mm.mid") > 0 || rootCount != 0 || mmCount != 0) {
            leftEnabled = true;
        } else {
            leftEnabled = false;
        }
    }

    static void rotateView(int delta, int force) {
        angle += delta;
        // The loops bring angle into 0 to 359 even for deltas larger than a full turn.
        while (angle >= 360) {
            angle -= 360;
        }
        while (angle < 0) {
            angle += 360;
        }
        // Indexing the sine table 90 degrees ahead gives the cosine. The product is shifted right
        // 16 bits, treating the table entries as 16.16 fixed point.
        int angle2 = angle + 90;
        if (angle2 >= 360) {
            angle2 -= 360;
        }
        titleOffsetX = ImageLoader.sinTable[angle] * force >> 16;
        titleOffsetY = ImageLoader.sinTable[angle2] * force >> 16;
    }

    static void startGame2() {
        demoMode = false;
        inLoop = true;
        OptionStore.start();
    }

    /**
     * Converts to 8-bit fixed point, shifting the magnitude so that negative values mirror
     * positive ones.
     */
    static int fixedPoint(int val) {
        if (val >= 0) {
            return val << 8;
        }
        return -(-val << 8);
    }

    static void resetLevel() {
        // Clears the status area over the full screen height and zeroes pendingAction, so no tap
        // from the previous screen fires afterwards.
        GameStatus.setArea(0, screenHeight);
        GameStatus.setMessage(null);
        resetInputFlags();
        pendingAction = 0;
    }

    static void openUrl() {
        try {
            // On success the time is recorded, and hideNotify later clears it. If the request
            // throws, an alert shows the link text instead, and failures there are ignored too.
            NET_Lizard.midlet.platformRequest(url);
            lastPlatformTime = System.currentTimeMillis();
            return;
        } catch (Exception exception) {
        }
        try {
            GameStatus.showAlert(null, GameStatus.texts[9][0] + url);
        } catch (Exception exception1) {
        }
    }

    static void closeToMenu() {
        GameStatus.setArea(0, screenHeight);
        GameStatus.setImage((Image) null);
        resetInputFlags();
        pendingAction = 0;
    }

    // Total of all level scores minus what has been spent, never below zero.
    static int getScore() {
        int total = 0;
        for (int mode = gridSize - 1; mode >= 0; mode--) {
            for (int level = gridIndex[mode] - 1; level >= 0; level--) {
                total += levelScores[mode][level];
            }
        }
        int score;
        // With a total of 50 and 60 already spent, the result is 0, not -10.
        if ((score = total - spentScore) < 0) {
            score = 0;
        }
        return score;
    }

    final static String getEmptyText() {
        return "";
    }

    private static int countHeadFiles() {
        int counter = 0;
        // Checks the fixed names heads00 to heads09 and counts every one that reads as non-null.
        // Gaps do not stop the count, unlike countMediaFiles.
        for (int i2 = 0; i2 < 10; i2++) {
            byte abyte0[];
            if ((abyte0 = ImageLoader.resources.readBytes("heads0" + i2, -1)) != null) {
                counter++;
            }
        }
        return counter;
    }

    // Counts consecutively numbered sound files with the given prefix.
    static int countMediaFiles(String fileName) {
        int index;
        // Counting stops at the first index with none of the four extensions present: /mm0.mid and
        // /mm1.mp3 without any /mm2 file give 2.
        for (index = 0;
             ImageLoader.resources.fileSize(fileName + index + ".mid") > 0
                     || ImageLoader.resources.fileSize(fileName + index + ".amr") > 0
                     || ImageLoader.resources.fileSize(fileName + index + ".mp3") > 0
                     || ImageLoader.resources.fileSize(fileName + index + ".wav") > 0;
             index++) {
            ;
        }
        return index;
    }

    static int getFontHeight() {
        // When a digit font image is loaded, its cell height replaces the bitmap font's height.
        if (digitFontImage == null) {
            return fonts[fontIndex].getHeight();
        }
        return charHeight;
    }

    static int textWidth(String text, boolean useFont) {
        if (text == null) {
            return 0;
        }
        int length;
        if ((length = text.length()) <= 0) {
            return 0;
        }
        // Digit-image width is fixed per character, with the trailing gap removed: 3 characters at
        // width 8 and spacing 1 give 26.
        if (digitFontImage != null && !useFont) {
            int width = 0;
            for (int n = 0; n < length; n++) {
                width += charWidth + charSpacing;
            }
            return width - charSpacing;
        }
        return fonts[fontIndex].stringWidth(text);
    }

    static int getTileSize() {
        return tileSize;
    }

    static int cellValue(int mode, int level, boolean current) {
        int stars;
        if ((stars = current ? currentStars : starGrid[mode][level]) == 0) {
            return 0;
        }
        return 0;
    }

    static int actionIndex(int code) {
        // Codes not listed map to -1.
        switch (code) {
            case 5:
                return 5;
            case 7:
                return 8;
            case 12:
                return 6;
            case 13:
                return 7;
            case 16:
                return 0;
            case 27:
                return 1;
            case 28:
                return 2;
            case 31:
                return 4;
            case 38:
                return 3;
            default:
                return -1;
        }
    }

    static int getLayerCount() {
        return 1;
    }

    // Falls back to the default font when the title font has no glyph data.
    static int resolveFont(int index) {
        if (fonts[index].glyphs == null && index == titleFontIndex) {
            index = fontIndex;
        }
        return index;
    }

    /**
     * Divides by a power of two while rounding toward zero, unlike >>: shiftRight(-5, 2) is -1,
     * whereas -5 >> 2 is -2. This keeps the eased offsets in drawArrows symmetric.
     */
    static int shiftRight(int value, int bits) {
        if (value >= 0) {
            return value >> bits;
        }
        return -(-value >> bits);
    }

    /**
     * Turns 8-bit fixed-point offsets into pixels, rounding toward zero: -384 gives -1.
     */
    static int shiftRight8(int value) {
        if (value >= 0) {
            return value >> 8;
        }
        return -(-value >> 8);
    }

    /**
     * Gives the absolute index of a page's first level: pages times tileSize.
     */
    static int sumTileSizes(int pages) {
        int total = 0;
        for (int n = 0; n < pages; n++) {
            total += getTileSize();
        }
        return total;
    }

    static int getColumnSpan() {
        return 4;
    }

    /**
     * When the canvas is hidden during active play (not HUD, not loading), the tick base is reset.
     * Unless OptionStore is active, the loop is told to end. The game is stopped before the
     * superclass call.
     */
    public final void hideNotify() {
        introPlayed = true;
        lockedDepth = 1;
        if (lastPlatformTime != 0L) {
            lastPlatformTime = 0L;
        }
        if (inLoop && !hudVisible && !isLoading) {
            baseTick = 0L;
            if (!OptionStore.isActive()) {
                endRequested = true;
                inLoop = false;
            }
        }
        stopGame();
        super.hideNotify();
    }

    static final int getScoreTotal() {
        return getScore();
    }

    private static void buildGrid() {
        // Nothing is rebuilt until the first animation sprite is ready, so buttonSets keeps its
        // previous value.
        if (animSprites != null && animSprites[0].isReady()) {
            int i2 = animSprites[0].getFrameWidth();
            int i3 = animSprites[0].getFrameHeight();
            int i4 = screenWidth / i2;
            int i5 = screenHeight / i3;
            // The screen is tiled with whole sprite frames, and the leftover is split evenly as
            // margins. For width 240 and frame width 50: 4 columns, 40 px left over, a 20 px
            // margin, and the first centre at 45.
            int i6 = screenWidth - i2 * i4;
            int i7 = i6 >> 1;
            int i8 = screenHeight - i3 * i5;
            int i9 = i8 >> 1;
            buttonSets = new ButtonSet[i4 * i5];
            int i10 = 0;
            int i11 = i9 + (i3 >> 1);
            for (int i12 = 0; i12 < i5; i12++) {
                int i13 = i7 + (i2 >> 1);
                for (int i14 = 0; i14 < i4; i14++) {
                    buttonSets[i10++] = new ButtonSet(new Point(i13, i11));
                    i13 += i2;
                }

                i11 += i3;
            }

        }
    }

    public final void updateSize() {
        // This must run before any layout code, because every position is derived from these
        // sizes. ImageLoader is reinitialised here and the fonts array is replaced with its fonts.
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        cellWidth4 = screenWidth / 3;
        centerY = screenHeight >> 1;

        ImageLoader.init(this, screenWidth, screenHeight);
        fonts = ImageLoader.fonts;
    }

    private static void buildBar() {
        int font_d = resolveFont(fontIndex);
        int i5 = fonts[font_d].getHeight();
        int i6 = Board.getScreenSize().getHeight();
        // The text row height is lastKey when usesCustomHeight() is true, and the font height
        // otherwise.
        int i7 = usesCustomHeight() ? lastKey : i5;
        int i8 = i6 + i7 + Board.getScaledHeight()
                + bottomPad;
        // A sixth of the unused height becomes the top offset, stored in pageOffset. With
        // screenHeight 320 and 260 px of content, it is 10.
        int dx4 = (screenHeight - i8) / 6;
        pageOffset = dx4;
        int y = dx4;
        int w = screenWidth;
        int h = i6 + dx4 + i7;
        int x = screenWidth - w >> 1;
        // The panel spans the full width and covers the board, the gap and the text row.
        scorePanel = new ScorePanel(x, y, w, h);
    }
}
