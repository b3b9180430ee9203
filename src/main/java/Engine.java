/*
 * Draws the game's screens on a MIDP Graphics: the board, level grid, message box, dialog, info
 * panel, result overlay, buttons and bordered frames. Most layout is derived at draw time from
 * shared static state such as screen size, padding, fonts and loaded images, so those must be set
 * before any draw method runs. Several draw methods also test for taps inside the areas they draw
 * and record the result in pendingAction with exitPending or buttonHandled. Each sprite helper
 * saves the current clip, narrows it to pick one frame or tile out of a larger image, and restores
 * the clip before returning.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Engine extends GameCanvas implements Runnable {
    /**
     * Fade level read by several screens: 0 adds no overlay, 1 to 254 lays a rectangle of color 0
     * at that alpha over the content, and 255 or more skips drawing the content.
     */
    static int fadeAlpha;
    static boolean suspended;
    static boolean debugOverlay;
    static boolean scrollEnabled;
    static boolean debugEnabled;
    static boolean redrawPending;
    static boolean inputLocked;
    public static byte titleFontIndex;
    public static byte fontIndex;
    public static boolean hasMmTracks;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean touchSupported;
    /**
     * Resource id tables handed to SoundManager.intsToString to choose the level data, background,
     * title and text resources.
     */
    static final int[] dataResourceIds;
    static final int[] emptyIds;
    static final int[] gameBackgroundIds;
    static final int[] titleImageIds;
    static final int[] textResourceIds;
    static final int[] cellOffsets;
    static String url;
    private static int mmCount;
    private static int rootCount;
    static int level;
    /**
     * Per-mode unlock limit: drawLevelPage treats levels whose zero-based index is at or above this
     * value as locked, and endRound only ever raises it.
     */
    static int[] unlockLimit;
    /**
     * Highest level type seen in the level data plus one; loadLevelData grows it and it sizes
     * imageCache.
     */
    private static int imageSlotCount;
    static int softKeyFrameCount;
    static int pauseInfoCount;
    static int pauseAnimCount;
    static int frameTotal;
    static boolean menuOpen;
    static int borderWidth;
    static int borderHeight;
    static int maxSlots;
    static int scrollBarColor;
    static int arrowHeight;
    static int scrollWidth;
    static Image[] arrowImages;
    static int[][] modeData;
    static int scrollStep;
    static int[] itemOrder;
    private static boolean wideLayout;
    static boolean singleSoftKey;
    static boolean showingAbout;
    static boolean drawTitleRequested;
    static boolean quitRequested;
    static boolean scrollBarVisible;
    static boolean confirmMode;
    static boolean inDialog;
    static boolean menuCellsLoaded;
    static boolean isLoading;
    private boolean verboseInput;
    public static boolean soundSupported;
    static boolean overflowFlag;
    static boolean hasRecord;
    static boolean busyFlag;
    public static boolean resultShown;
    static boolean showPageDots;
    static boolean confirmed;
    public static boolean backdropHidden;
    static boolean animationPhase;
    static boolean levelWon;
    public static boolean clockRunning;
    public static boolean altText;
    public static boolean useDirectFill;
    static boolean hideSoftKeys;
    static boolean clearScreen;
    static boolean exactScore;
    static boolean demoUnlocked;
    static boolean freshPress;
    private boolean smallHeapGame;
    private boolean smallHeapMenu;
    private boolean smallHeapSell;
    private static RandomTicker[] overlays;
    private static TileSheet[] spriteSets;
    static Image bgImage;
    /**
     * Drives drawDialog: a negative value hides the dialog, values above 5 show its text, and
     * drawDialog resets it to 0 once it passes 20.
     */
    static int dialogTimer;
    static int updateCount;
    static int elapsedTotal;
    /**
     * Horizontal shake value; decayShakeX moves it toward zero and snaps it to zero once its
     * magnitude falls below snapThreshold.
     */
    static int shakeOffsetX;
    /**
     * Vertical shake value; decayShakeY only reduces positive values.
     */
    static int shakeOffsetY;
    /**
     * Frame counter for held-key repeats; keyPressed zeroes it and isRepeatTick counts it up and
     * pulls it back to 3 after each repeat.
     */
    static int repeatTicks;
    static int[] softKeyStyles;
    private static int[][] menuTable;
    static String[] messageLines;
    public static boolean gamePaused;
    static int secondMenuWidth;
    static int menuCount;
    static int charSpacing;
    static int charHeight;
    static Image digitFontImage;
    static int charWidth;
    static int currentLevel;
    public static int gameMode;
    static int difficulty;
    static int cellPadding;
    static boolean connected;
    static int snapThreshold;
    public static BitmapFont[] fonts;
    static Font font;
    Graphics graphics;
    static boolean inLoop;
    static int pointerPos;
    static boolean compactLayout;
    static boolean longLanguage;
    static boolean tallPanel;
    private static int screenHeight;
    private static int centerY;
    static int savedLevelId;
    static int currentScore;
    static int currentStars;
    public static long boardElapsed;
    public static long timeCutPerBoard;
    public static long totalTime;
    public static long levelTimeLimit;
    public static long minTimeLimit;
    /**
     * Per-mode rows sized in onLoadStep step 0, one entry per row of that mode, as are bestScores,
     * starGrid and playedLevels.
     */
    static long[][] bestTimes;
    static ScorePanel scorePanel;
    public static int progressHeight;
    public static Image[] progressImages;
    static int hintIndex;
    private int smallHeapGameIter;
    private int smallHeapMenuIter;
    private int smallHeapSellIter;
    static boolean dragActive;
    static boolean touchReleased;
    static boolean touchDown;
    static boolean touchUp;
    static boolean tapPending;
    static int gridColumns;
    static int gridRows;
    static int targetWidth;
    static int targetHeight;
    static int[] cellFrameInfo;
    static int rowGap;
    static int columnGap;
    /**
     * Icon grid of the main menu page built by initGrid, indexed [row][column] with gridRows rows
     * and gridColumns columns; each cell holds an item index, or -1 for an empty slot that
     * findNextSelectable passes over.
     */
    private int[][] gridCells;
    static int cellHeight;
    static Image[] cellImages;
    static int cellWidth;
    static int textPad;
    static int messageBoxHeight;
    static int messageBoxWidth;
    /**
     * Command code for the next frame: the last mapped key code from keyPressed, or one set by a
     * tap while drawing (53 for a cell or item, -6 or -7 for the left or right half or button, -3
     * or -4 for the left or right half of the header); paintMenu sets 50 or 56 while the areas
     * above or below the list are held. handleCommand, runTextBox and runMenuLoop set it to 0 once it is
     * consumed, and keyReleased may clear it as well.
     */
    static int pendingAction;
    /**
     * Sliding window of recent key codes pressed on screen state 12 while showingAbout is set;
     * keyPressed shifts the entries left and writes the newest code into the last slot.
     */
    static int[] cheatBuffer;
    /**
     * Set true once a frame has looked at pendingAction; keyPressed clears it, so keyReleased can
     * tell whether the press was ever handled.
     */
    static boolean pressHandled;
    static boolean cancelRequested;
    public static int currentTrack;
    static int lastStage;
    static int barHeight;
    static int segmentCount;
    static int segmentGap;
    static int segmentHeight;
    static int segmentWidth;
    static int segmentRowWidth;
    static int barLeft;
    static int barTop;
    /**
     * Total number of progress steps; zero turns advanceProgress into a no-op.
     */
    static int totalSteps;
    static boolean messageShown;
    static int progressBoxHeight;
    static Image percentBackground;
    /**
     * Progress steps completed so far, clamped to totalSteps.
     */
    static int stepsDone;
    /**
     * Width of the progress bar in pixels, scaled from progressWidth.
     */
    static int progressFill;
    /**
     * Progress as a whole percentage from 0 to 100.
     */
    static int loadPercent;
    static long lastFrameTime;
    static String messageText;
    static int progressWidth;
    static int progressX;
    static int progressY;
    /**
     * Indexed [mode][level]; drawLevelPage draws the star row only for levels whose flag is set.
     */
    static boolean[][] playedLevels;
    private static int checkpointInterval;
    static int boxSlideY;
    static boolean scrollable;
    static int autoScrollSpeed;
    static boolean[] zoneFlags;
    static boolean localiseText;
    static int boxHeight;
    static int[] lineSlots;
    static int selectedItem;
    static int choiceCount;
    static long lastKeyTime;
    static int lineCount;
    static int bottomOffset;
    static boolean showFirst;
    static int textFont;
    static String[] labels;
    static int[] lineHeights;
    static int totalHeight;
    /**
     * Scroll offset in 8.8 fixed point, i.e. pixels shifted left by 8; runTextBox keeps its integer
     * part within rangeMin and rangeMax, and paintTextBox adds dragScroll to it when a drag ends.
     */
    static int scrollFixed;
    /**
     * Vertical distance of the current drag over the text box, shifted left by 8; paintTextBox adds
     * it to scrollFixed and zeroes it once the drag is released.
     */
    static int dragScroll;
    /**
     * Upward offset of the menu title; paintTextBox shrinks it toward zero each frame so the title
     * slides down into place.
     */
    static int titleSlide;
    /**
     * Fixed-point scroll speed added to scrollFixed each runTextBox frame. Key presses change it in
     * steps of 256, it is capped at 1280 upward and -1280 - autoScrollSpeed downward, and it decays by
     * 128 per frame.
     */
    static int scrollVelocity;
    static int boxWidth;
    static int contentHeight;
    static int labelWidth;
    static int textX;
    static int textY;
    static int boxX;
    static int boxY;
    static int rangeMax;
    static int rangeMin;
    static int padBottom;
    static int textBoxPadding;
    static int labelGap;
    static int padTop;
    static Image[] barSegments;
    Image logo;
    private static Logger logger = new Logger(Engine.class);
    private static Image titleLogo;
    private static int titleLogoHeight;
    private static int titleLogoWidth;
    int splashProgress;
    private static GameBoard gameBoard;
    private static int[][] mainMenuNodes;
    static Image markerImage;
    public static int layoutGap;
    static int totalLevels;
    static int scoreLimit;
    static int totalMessages;
    /**
     * Number of levels in each mode; it bounds both the cells drawn per mode and the sum in
     * getScore.
     */
    static int[] levelsPerMode;
    static int startedLevelCode;
    public static int modeCount;
    private long comboTime;
    public static boolean demoMode;
    static int menuWidth;
    /**
     * Pixel offset of an ongoing list drag; zero means no drag, and paintMenu then draws the list
     * from firstVisibleItem.
     */
    static int scrollDelta;
    static boolean soundBlocked;
    static int randomPick;
    static int randomPickMax;
    static int randomPickMin;
    static int listFontIndex;
    static Image navImage;
    static boolean drawingHelp;
    static Image gameBackground;
    static Image messageImage;
    static Image titleImage;
    static byte uiSizeClass;
    /**
     * Chooses which screen drawScreen draws; run sets 1 while a menu runs and 2 during play.
     */
    public static byte screenState;
    public static byte nextUiState;
    static int spentScore;
    static boolean dragReleased;
    static boolean releasePending;
    static boolean isDragging;
    static TileSheet borderFrame;
    /**
     * Held key codes; only the first keyCount entries are searched, and containsPair treats an
     * earlier entry as the earlier press.
     */
    private int[] keyBuffer;
    static Image[] menuFrames;
    static int frameHeight;
    static int frameWidth;
    /**
     * Best score of each level, indexed [mode][level]; getScore sums them, and drawScorePanel passes
     * the current level's to scorePanel.draw as the top score.
     */
    static int[][] bestScores;
    static int[][] starGrid;
    private static TileSheet[] buttonFrames;
    private static Image[] resultImages;
    static int[] valueTypes;
    static String[][] infoRows;
    static int valueMaxWidth;
    static int[][] levelStartValues;
    /**
     * Milliseconds still to wait. While positive, update stops before the components, handleBoardTouch
     * ignores the board, and updateTimers counts it down and calls showResult once it reaches
     * zero or below.
     */
    public static long fadeDelay;
    static int animFrame;
    static int[] frameDelays;
    static int[][] repeatFrameMap;
    static int[][] firstFrameMap;
    static int levelsPerPage;
    static int hitPadX;
    static int hitPadY;
    static int hitHeight;
    static int hitWidth;
    static int[][] cellXs;
    static int[][] cellYs;
    static int selectState;
    static Image[] scrollArrows;
    static Image scrollBody;
    static int scrollPos;
    static int scrollThumbHeight;
    static int maxImageWidth;
    static Image[] iconImages;
    static Image selectAnimImage;
    static int selectAnimFrame;
    static int levelIconHeight;
    static int levelIconWidth;
    /**
     * Number of pages per mode; it bounds swiping in drawLevelPages and gives the dot count in
     * drawPageDots.
     */
    static int[] pagesPerMode;
    static int rowHeight;
    static int currentPage;
    static int dotHeight;
    static int dotWidth;
    static int pageDotsY;
    static int bandHeight;
    static int gridOffsetX;
    static int gridOffsetY;
    static int starHeight;
    static int starWidth;
    static int scrollTrackHeight;
    static int scrollBarX;
    static int scrollTrackTop;
    private int keyCount;
    String[] orientationLines;
    static boolean hasCustomMenu;
    Image bufferImage;
    /**
     * paint treats a negative value as undecided and fixes it to 0 (draw straight to the screen)
     * or 1 (draw into bufferImage first).
     */
    int bufferMode;
    private static int continueRecordSize;
    private static int optionsRecordSize;
    /**
     * Minimum frame length in ms; run sleeps shorter frames up to this value.
     */
    static long frameDelay;
    static int bounceAmplitude;
    static int selectedCell;
    static int menuTop;
    static int shakeX;
    static int shakeY;
    static int swayStep;
    /**
     * scrollDir, pageScrollStep and scrollOffset hold the page slide: its direction, the width of
     * a full page step, and the distance still left to cover.
     */
    static int scrollDir;
    static int pageScrollStep;
    /**
     * Page slide distance still to cover, in pixels; drawIconMenu also reads it as
     * scrollOffset >> 16 to decide whether the grid has scrolled past the top.
     */
    static int scrollOffset;
    static int angle;
    static int swayX;
    static int swayY;
    static Image softKeyImage;
    static Image softKeyImageHalfPressed;
    static Image softKeyImagePressed;
    static int softKeyFrameHeight;
    static int softKeyMargin;
    static int softKeyTapMarginY;
    static int softKeyTapMarginX;
    static int softKeyImageWidth;
    static int softKeySlideX;
    static int softKeySlideY;
    public static boolean soundOn;
    public static int soundVolume;
    /**
     * resumeMusic does nothing until this reaches 2.
     */
    static int resumeState;
    static boolean hintEnabled;
    static int messageTimer;
    /**
     * Pause before the animation steps again; set to 2000 after each full cycle and consumed by
     * advanceAnimation.
     */
    static long cooldownMs;
    static int frameIndex;
    static Image[] animFrames;
    static long timeoutMs;
    static long lastPlatformTime;
    boolean busy;
    static short[] levelFlags;
    static short[] levelDifficulty;
    static short[] levelWidths;
    static short[] levelHeights;
    /**
     * Sprite images indexed by level type key; loadLevelImages fills only the empty slots.
     */
    static Image[] imageCache;
    static byte[] levelTypes;
    static short[] levelScores;
    static short[] levelTimes;
    static int[] wonLevelCounts;
    /**
     * Text groups read from the text resource; group 0 holds general texts, with the confirm
     * choice labels from index 2, and groups 1 and 2 label the main and pause menus and are
     * measured for menu widths.
     */
    public static String[][] strings;
    static String[][] infoLines;
    static int[] panelGaps;
    static Thread loopThread;
    private long keyDelay;
    static long frameLengthMs;
    static long logicTime;
    static long paintTime;
    /**
     * Clock reading from the last updateTimers call; zero means timing has not started, so the
     * first call only records the time.
     */
    private static long baseTick;
    static long drawStart;
    static long drawEnd;
    static long frameStart;
    static boolean keyRepeatLocked;
    static int dragOffsetX;
    static int dragOffsetY;
    static boolean exitPending;
    static boolean buttonHandled;
    /**
     * Menu nodes: column 0 of a row holds a node kind, with 2 marking a leaf for isOptionItem, and the
     * child node indexes start at column 4.
     */
    static int[][] menuGraph;
    static boolean inPauseMenu;
    static int listViewHeight;
    /**
     * Index of the first visible menu item.
     */
    static int firstVisibleItem;
    static int listHeight;
    static int currentNode;
    /**
     * Index of the focused item on the current menu page; drawIconMenu sets it on a tap and lifts
     * that cell by swayY.
     */
    static int focusedIndex;
    static int visibleCount;
    static int itemSpacing;
    static int menuItemHeight;
    static String[] itemNames;
    static int menuItemWidth;
    static int itemOffsetX;
    static int itemBaseX;
    static int listTop;
    static int listTopCopy;
    public static boolean vibrationOn;
    private static int screenWidth;
    private static int centerX;
    private static int thirdScreenWidth;
    static int pointerX;
    static int anchorX;
    static int inputState;
    static int dialogY;
    static int pointerStartY;
    static int pointerY;
    static int statusBarBottom;
    /**
     * Index of the music slot in SoundManager, which sets it to its number of effect slots.
     */
    static int musicIndex;

    /**
     * Restores screenState as soon as the forced frame is drawn, so later repaints use the earlier
     * state, and then blocks the calling thread for 2.5 seconds.
     */
    private final void showNotice() {
        byte previousState = screenState;
        screenState = 13;
        labelWidth = screenWidth - (cellPadding << 2);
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
            g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            int innerLeft = left + tileWidth;
            int innerRight = right - tileWidth;
            setClipRect(g, innerRight, top, tileWidth, tileHeight, sx, sy, sw, sh);
            // Shifting the image left by two tiles places its third tile, the right cap, inside
            // the clip at innerRight.
            g.drawImage(image, innerRight - (tileWidth << 1), top, Graphics.TOP | Graphics.LEFT);
            for (int i = innerLeft; i < innerRight; i += tileWidth) {
                // The last middle tile is clipped to the space left before the right cap, so a
                // width that is not a multiple of tileWidth never overdraws the cap.
                setClipRect(g, i, top, innerRight - i < tileWidth ? innerRight - i : tileWidth, tileHeight,
                        sx, sy, sw, sh);
                // Shifting left by one tile places the middle tile of the image inside the clip.
                g.drawImage(image, i - tileWidth, top, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setColor(color);
            g.fillRect(left, top, right - left, bottom - top);
        }
        g.setClip(sx, sy, sw, sh);
        return width;
    }

    /**
     * Paints back to front: fill color, game board, score panel, then the soft keys only while no
     * result is shown, and finally the result overlay, which drawResultOverlay skips unless
     * resultShown is set.
     */
    static void drawGameScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(8760);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackdrop(g);
        drawScorePanel(g);
        if (!resultShown) {
            drawSoftKeys(g, 0, 4);
        }
        drawResultOverlay(g);
    }

    private static void drawScorePanel(Graphics g) {
        int layout = bestScores[gameMode][currentLevel];
        scorePanel.draw(g, currentScore, layout);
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
        int lineSpacing = fonts[font].lineSpacing;
        drawFrame(g, screenWidth - messageBoxWidth >> 1, y, messageBoxWidth, messageBoxHeight);
        // Starts at minus one spacing so the sum counts spacing only between lines, not after the
        // last.
        int totalHeight = -lineSpacing;
        for (int i = 0; i < messageLines.length; i++) {
            totalHeight += lineHeight + lineSpacing;
        }
        int lineY = y + (messageBoxHeight >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
        for (int i = 0; i < messageLines.length; i++) {
            fonts[font].drawString(g, messageLines[i], centerX, lineY, Graphics.HCENTER | Graphics.VCENTER);
            lineY += lineHeight + lineSpacing;
        }
    }

    /**
     * Lays out the current page of level cells in rows and columns centered on screen, with even
     * columns dropped by half a cell, a name box below the grid, and the title above it when there
     * is room. Each drawn cell is also a tap target.
     */
    static void drawIconMenu(Graphics g) {
        if (!menuCellsLoaded) {
            return;
        }
        int font = resolveFont(fontIndex);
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
        int freeHeight = screenHeight - getSoftKeyHeight() - contentHeight;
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
            drawTitle(g, centerX, titleY, Graphics.TOP | Graphics.HCENTER);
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
        // mainMenuNodes start at offset 4.
        int count = menuGraph[currentNode][2];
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
                boolean selected = index == focusedIndex;
                int cellY = selected ? rowY + stagger + swayY : rowY + stagger;
                // The hit area is the cell plus half a gap on each side, so neighbouring areas
                // touch without gaps; a tap both selects the cell and queues action 53.
                if (isTapInside(cellX - (cellWidth + colGap >> 1), cellY - (cellHeight + rGap >> 1),
                        cellWidth + colGap, cellHeight + rGap)) {
                    focusedIndex = (byte) index;
                    pendingAction = 53;
                    exitPending = true;
                }
                drawCell(g, cellImages[selected ? 1 : 0], cellFrameInfo,
                        actionIndex(mainMenuNodes[currentNode][index + 4]), cellX, cellY, Graphics.HCENTER | Graphics.VCENTER);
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
        String name = itemNames[getItemId(focusedIndex)];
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
        drawButton(g, centerX, nameY, boxWidth, menuItemHeight, false);
        fonts[fontIndex].drawString(g, name, left + (gridWidth >> 1), nameY, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void drawBackdrop(Graphics g) {
        if (backdropHidden) {
            return;
        }
        gameBoard.paint(g);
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
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= frameW;
            }
            if ((anchor & Graphics.HCENTER) > 0) {
                x -= frameW >> 1;
            }
            if ((anchor & Graphics.BOTTOM) > 0) {
                y -= frameH;
            }
            if ((anchor & Graphics.VCENTER) > 0) {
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
                g.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(sx, sy, sw, sh);
        }
    }

    /**
     * Places the cursor near the bottom edge, centered in the bottom bar when softKeyFrameHeight is
     * positive, otherwise resting on the edge by half its own height, then adds the bounce for
     * updateCount and swayY.
     */
    static void drawCursor(Graphics g) {
        if (!gamePaused && navImage != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int x = centerX + swayX;
            int y;
            if (softKeyFrameHeight > 0) {
                y = screenHeight - (getSoftKeyHeight() >> 1);
            } else {
                y = screenHeight - (navImage.getHeight() >> 1);
            }
            y += getBounce(updateCount) + swayY;
            g.drawImage(navImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * The clip is left at the header rectangle on return, so the header image and title are cut to
     * it.
     */
    static void drawTitleArea(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (gameBackground != null) {
            g.drawImage(gameBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawTitle(g, centerX, 0, Graphics.TOP | Graphics.HCENTER);
    }

    static void drawTitle(Graphics g, int x, int y, int anchor) {
        if (titleImage != null) {
            // The bounce is subtracted, so a positive bounce lifts the title.
            g.drawImage(titleImage, x, y - getBounce(elapsedTotal), anchor);
        }
    }

    /**
     * Draws a nine-slice panel from borderFrame, whose frames 0 to 8 are read as a 3 by 3 grid: 0,
     * 2, 6 and 8 are corners, 1 and 7 the top and bottom edges, 3 and 5 the sides, and the middle
     * is filled with a solid color.
     */
    static void drawFrame(Graphics g, int x, int y, int w, int h) {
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
        int cw = borderFrame.getTileWidth();
        int ch = borderFrame.getTileHeight();

        // corners
        borderFrame.drawTile(g, 0, x, y, Graphics.TOP | Graphics.LEFT);
        borderFrame.drawTile(g, 2, x + w - cw, y, Graphics.TOP | Graphics.LEFT);
        borderFrame.drawTile(g, 6, x, y + h - ch, Graphics.TOP | Graphics.LEFT);
        borderFrame.drawTile(g, 8, x + w - cw, y + h - ch, Graphics.TOP | Graphics.LEFT);

        // top and bottom edges
        int innerW = w - (cw << 1);
        if (innerW > 0) {
            cx = x + cw;
            // Clipping to the span between the corners lets the edge tiles run past the end
            // without covering a corner.
            g.setClip(cx, y, innerW, h);
            int i;
            for (i = cx; i < cx + innerW; i += cw) {
                borderFrame.drawTile(g, 1, i, y, Graphics.TOP | Graphics.LEFT);
                borderFrame.drawTile(g, 7, i, y + h - ch, Graphics.TOP | Graphics.LEFT);
            }
            // One more tile at the loop's end position fills any space the clip still leaves
            // uncovered.
            borderFrame.drawTile(g, 1, i, y, Graphics.TOP | Graphics.LEFT);
            borderFrame.drawTile(g, 7, i, y + h - ch, Graphics.TOP | Graphics.LEFT);
        }

        // left and right edges
        int innerH = h - (ch << 1);
        if (innerH > 0) {
            cy = y + ch;
            g.setClip(x, cy, w, innerH);
            int i;
            for (i = cy; i < cy + innerH; i += ch) {
                borderFrame.drawTile(g, 3, x, i, Graphics.TOP | Graphics.LEFT);
                borderFrame.drawTile(g, 5, x + w - cw, i, Graphics.TOP | Graphics.LEFT);
            }
            borderFrame.drawTile(g, 3, x, i, Graphics.TOP | Graphics.LEFT);
            borderFrame.drawTile(g, 5, x + w - cw, i, Graphics.TOP | Graphics.LEFT);
        }

        // inner area
        if (innerW > 0 && innerH > 0) {
            g.setColor(18808);
            g.fillRect(cx, cy, innerW, innerH);
        }
        g.setClip(sx, sy, sw, sh);
    }

    /**
     * Sizes a centered frame to the labels in listFontIndex: height is one gap plus a line and a gap
     * per label, width is the widest label plus padding on each side, clamped between 7/8 of the
     * screen width and the full width (210 to 240 on a 240-wide screen).
     */
    static void drawDialog(Graphics g) {
        if (dialogTimer < 0) {
            return;
        }
        int font = listFontIndex;
        int fontH = fonts[font].getHeight();
        int count = labels.length;
        int lineGap = fontH >> 1;

        int totalH = lineGap;
        int dialogWidth = 0;
        for (int i = 0; i < count; i++) {
            totalH += fontH + lineGap;
            int width = fonts[font].stringWidth(labels[i]);
            if (dialogWidth < width) {
                dialogWidth = width;
            }
        }

        dialogWidth += cellPadding << 1;
        if (dialogWidth < screenWidth - (screenWidth >> 3)) {
            dialogWidth = screenWidth - (screenWidth >> 3);
        }
        if (dialogWidth > screenWidth) {
            dialogWidth = screenWidth;
        }
        int top = screenHeight - totalH >> 1;

        // The frame is drawn twice the text height tall and starts half that height above top.
        drawFrame(g, screenWidth - dialogWidth >> 1, top - (totalH >> 1), dialogWidth, totalH + totalH);
        int lineY = top + (lineGap + (fontH >> 1));
        if (dialogTimer > 5) {
            for (int i = 0; i < count; i++) {
                fonts[font].drawString(g, labels[i], screenWidth >> 1, lineY, Graphics.HCENTER | Graphics.VCENTER);
                lineY += lineGap + fontH;
            }
        }
        if (dialogTimer > 20) {
            dialogTimer = 0;
        }
    }

    /**
     * Draws a button centered on (x, y) and returns the width used, which is widened to at least
     * two caps. menuFrames[0] is used when selected and menuFrames[1] when not, with the same three-tile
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
        if (menuFrames != null && frameHeight > 0) {
            // With button images loaded, their frame height always replaces the height argument.
            height = frameHeight;
        }
        int left = x - (width >> 1);
        int right = x + (width >> 1);
        int top = y - (height >> 1);
        int bottom = y + (height >> 1);

        int selectFlag = selected ? 0 : 1;
        if (menuFrames != null && menuFrames[0] != null && menuFrames[1] != null) {
            // tiled from the button image: left cap, right cap, then the middle
            int baseW = frameWidth;
            int baseH = frameHeight;
            setClipRect(g, left, top, baseW, baseH, sx, sy, sw, sh);
            g.drawImage(menuFrames[selectFlag], left, top, Graphics.TOP | Graphics.LEFT);

            int innerLeft = left + frameWidth;
            int innerRight = right - frameWidth;
            setClipRect(g, innerRight, top, baseW, baseH, sx, sy, sw, sh);
            g.drawImage(menuFrames[selectFlag], innerRight - (baseW << 1), top, Graphics.TOP | Graphics.LEFT);

            for (int i = innerLeft; i < innerRight; i += baseW) {
                setClipRect(g, i, top, innerRight - i < baseW ? innerRight - i : baseW, baseH, sx, sy, sw, sh);
                g.drawImage(menuFrames[selectFlag], i - baseW, top, Graphics.TOP | Graphics.LEFT);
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
        int boxW = fonts[fontIndex].stringWidth(scoreStr) + (cellPadding << 1);
        if (boxW < centerX) {
            boxW = centerX;
        }
        int lineH = fonts[fontIndex].getHeight();
        drawButton(g, centerX, y, boxW, lineH, false);
        fonts[fontIndex].drawString(g, scoreStr, centerX, y, Graphics.HCENTER | Graphics.VCENTER);

        // Because >> binds looser than +, this advances by half of frameHeight plus lineH.
        y += frameHeight + lineH >> 1;
        for (int i = 0; infoLines != null && i < 2; i++) {
            if (i == 1) {
                y += gap << 1;
            }
            if (infoLines[i] != null) {
                for (int j = 0, len = infoLines[i].length; j < len; j++) {
                    fonts[font].drawString(g, infoLines[i][j], centerX, y, Graphics.HCENTER | Graphics.VCENTER);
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
        drawSoftKeys(g, 0, 1);
    }

    /**
     * Draws the level number for the current game mode in a button centered in the bottom slot,
     * preceded by icon 6 when it is loaded, spaced from the text by half the width of "0".
     */
    static void drawWonCount(Graphics g) {
        int slotY = screenHeight - (getSoftKeyHeight() >> 1);
        byte levelFont = fontIndex;
        String levelStr = "" + wonLevelCounts[gameMode];
        int buttonWidth = fonts[levelFont].stringWidth(levelStr);
        int textHeight = fonts[levelFont].getHeight();
        int iconHeight = 0;
        int iconWidth = 0;
        if (iconImages != null && iconImages[6] != null) {
            iconWidth = iconImages[6].getWidth() + (fonts[levelFont].stringWidth("0") >> 1);
            iconHeight = iconImages[6].getHeight();
            buttonWidth += iconWidth;
        }

        drawButton(g, centerX, slotY, buttonWidth, iconHeight, false);

        int penX = centerX - (buttonWidth >> 1);
        if (iconImages != null && iconImages[6] != null) {
            g.drawImage(iconImages[6], penX, slotY - (iconHeight >> 1), Graphics.TOP | Graphics.LEFT);
            penX += iconWidth;
        }
        // The text is drawn from its top-left corner, lifted by half its height to center it on
        // the slot line.
        fonts[levelFont].drawString(g, levelStr, penX, slotY - (textHeight >> 1), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the result overlay over a dimmed screen: an image for a positive or negative result, a
     * frame holding the headline, a label, currentScore in the number font and a footer, then the
     * bottom bar. It draws nothing while fadeDelay is positive.
     */
    static void drawResultOverlay(Graphics g) {
        if (!resultShown) {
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
        int pad = cellPadding;

        // In compact layout the frame is half way between the screen height and width; the width
        // then loses two widths of "0" as margins.
        int width = compactLayout ? screenHeight + (screenWidth - screenHeight >> 1) : screenWidth;
        int w = width - (zeroW << 1);
        int x = screenWidth - w >> 1;
        // Three text rows with their gaps, the number row and padding above and below.
        int h = 3 * (fontH + gap) + getNumberHeight() + (pad << 1);
        int y = screenHeight - h - getSoftKeyHeight() >> 1;

        int imageIndex = levelWon ? 0 : 1;
        if (resultImages != null && resultImages[imageIndex] != null) {
            // The frame is pushed down so the result image, centered at half of y, always fits
            // above it.
            if (y < resultImages[imageIndex].getHeight()) {
                y = resultImages[imageIndex].getHeight();
            }
            g.drawImage(resultImages[imageIndex], centerX, y >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        int frameTop = y;
        drawFrame(g, x, y, w, h);

        y += pad + (fontH >> 1);
        // String group 21 holds headlines at 0 and 1, a label at 2 and footers at 3 and 4, chosen
        // by levelWon.
        String headline = strings[21][levelWon ? 0 : 1];
        fonts[font].drawString(g, headline, centerX, y, Graphics.HCENTER | Graphics.VCENTER);
        y += fontH + gap;

        fonts[font].drawString(g, strings[21][2], centerX, y, Graphics.HCENTER | Graphics.VCENTER);
        y += (fontH >> 1) + gap;

        y += getNumberHeight() >> 1;
        drawNumber(g, Integer.toString(currentScore), centerX, y, 3);
        y += getNumberHeight() >> 1;

        y += gap;
        y += fontH >> 1;
        String footer = strings[21][levelWon ? 3 : 4];
        fonts[font].drawString(g, footer, centerX, y, Graphics.HCENTER | Graphics.VCENTER);

        drawBottomBar(g, frameTop + h);
    }

    /**
     * Places the two sprite buttons centered between the top argument and the screen bottom, a
     * quarter of a button width apart, each with a hit area enlarged by an eighth of its width on
     * every side. A tap selects the pressed sprite set, records -6 or -7 and sets buttonHandled.
     */
    private static void drawBottomBar(Graphics g, int top) {
        if (areSpritesReady()) {
            int buttonW = buttonFrames[0].getTileWidth();
            int buttonH = buttonFrames[0].getTileHeight();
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
            buttonFrames[selected].drawTile(g, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);

            x = centerX + margin + (buttonW >> 1);
            selected = 0;
            if (isTapInside(x - (buttonW >> 1) - margin, y - (buttonH >> 1) - margin,
                    buttonW + (margin << 1), buttonH + (margin << 1))) {
                pendingAction = -7;
                buttonHandled = true;
                selected = 1;
            }
            buttonFrames[selected].drawTile(g, 1, x, y, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // Without loaded button sprites, arrows are drawn instead.
        drawSoftKeys(g, 1, 0);
    }

    /*
     * Draws and drives a touch level-selection screen: a header naming the current mode with arrows to
     * switch mode, swipeable pages of level cells with lock markers and stars, page dots, and two soft
     * keys. The drawing pass also handles taps. Each region that sees a tap sets pendingAction and
     * buttonHandled, so later draws in drawLevelSelect override earlier ones within a frame. All state is
     * shared in static fields: gameMode picks the mode, currentPage the page, selectedCell and
     * selectState the highlight, and scrollOffset and scrollDir the page slide. The remaining helpers
     * cover layout sizing, fixed-point shifts, media file counting and score totals.
     */

    static int getMode() {
        return gameMode;
    }

    // Dragging horizontally flips between pages of level cells.
    static void drawLevelPages(Graphics g) {
        // drag is the live horizontal drag distance (positive when the finger moved left). It is
        // read only while the touch is in the header and cell band and no slide is still pending.
        int drag = 0;
        if (isTouchInside(0, 0, screenWidth, gridOffsetY + bandHeight)) {
            if (scrollOffset <= 0) {
                drag = anchorX - pointerX;
            }
            // Drags past the last page or before the first are cancelled, so currentPage stays in
            // 0 to pagesPerMode[gameMode]-1.
            if (drag > 0 && currentPage >= pagesPerMode[gameMode] - 1) {
                drag = 0;
            }
            if (drag < 0 && currentPage <= 0) {
                drag = 0;
            }
        }
        // A drag longer than a quarter page commits the page change. With pageScrollStep 240, a 70 px
        // left drag beats 60, so currentPage goes up by one, scrollDir becomes -1 and 170 px of
        // slide remains in scrollOffset.
        if (ResourceLoader.abs(drag) > pageScrollStep >> 2) {
            scrollOffset = pageScrollStep - ResourceLoader.abs(drag);
            if (drag > 0) {
                scrollDir = -1;
                currentPage++;
            } else {
                scrollDir = 1;
                currentPage--;
            }
            drag = 0;
            menuOpen = false;
        }
        int slide = 0;
        int direction = 0;
        // Drags within screenWidth/32 (7 px on a 240 px screen) count as jitter, so the stored
        // slide is drawn instead of the finger position.
        int jitter = screenWidth >> 5;
        if (drag > jitter || drag < -jitter) {
            slide = ResourceLoader.abs(drag);
            if (drag > 0) {
                direction = 1;
            } else {
                direction = -1;
            }
        } else {
            slide = scrollOffset;
            direction = scrollDir;
        }
        // During a slide, two pages are drawn exactly one pageScrollStep apart: the current page is
        // shifted by the slide distance and its neighbour fills the gap on the side it came from.
        if (slide > 0) {
            if (direction <= 0) {
                drawLevelPage(g, currentPage, slide);
                drawLevelPage(g, currentPage - 1, slide - pageScrollStep);
            } else {
                drawLevelPage(g, currentPage, -slide);
                drawLevelPage(g, currentPage + 1, -slide + pageScrollStep);
            }
        } else {
            drawLevelPage(g, currentPage, 0);
        }
    }

    /**
     * Draws one page of level cells shifted horizontally by shiftX pixels. levelIndex runs
     * through the absolute level index of each cell, starting at page times levelsPerPage.
     */
    static void drawLevelPage(Graphics g, int page, int shiftX) {
        int perPage = getTileSize();
        int levelIndex = sumTileSizes(page);
        // levelsLeft becomes the number of levels left from this page on. With 20 levels and 9 per page,
        // page 2 keeps 20-18=2, so only two cells are drawn.
        int levelsLeft = levelsPerMode[gameMode];
        for (int n = 0; n < page; n++) {
            levelsLeft -= perPage;
        }
        for (int cell = 0; cell < perPage && cell < levelsLeft; cell++) {
            int cellX = cellXs[currentPage][cell]
                    + gridOffsetX;
            int cellY = cellYs[currentPage][cell]
                    + gridOffsetY;
            int shiftedX = cellX + shiftX;
            // iconLeft and iconTop are the top-left of the cell icon, centred on the cell point from
            // cellXs and cellYs.
            int iconLeft = shiftedX - (levelIconWidth >> 1);
            int iconTop = cellY - (levelIconHeight >> 1);
            // Only the current page can show a highlight, and none is shown while selectState is
            // 0, which drawModeHeader sets when focus is on the header.
            boolean selected = (cell == selectedCell && page == currentPage);
            if (selectState == 0) {
                selected = false;
            }
            // With unlockLimit[gameMode] at 5, levels 0 to 4 (shown as 1 to 5) are open and the
            // rest get the lock look, unless debugEnabled.
            boolean locked = levelIndex >= unlockLimit[gameMode]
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
                // selectAnimImage is a horizontal strip of frames, each levelIconWidth wide. Clipping
                // to one cell and shifting the strip left by (selectAnimFrame-1)*levelIconWidth shows
                // frame 3 at an offset of 2*levelIconWidth. The full-screen clip is then restored for
                // the following draws.
                if (selected && selectAnimFrame > 0
                        && selectAnimImage != null) {
                    int frameOffset = 0;
                    for (int n = 0; n < selectAnimFrame - 1; n++) {
                        frameOffset += levelIconWidth;
                    }
                    g.setClip(iconLeft, iconTop, levelIconWidth, levelIconHeight);
                    g.drawImage(selectAnimImage, iconLeft - frameOffset,
                            iconTop, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0,
                            screenWidth, screenHeight);
                } else if (iconImages[imageIndex] != null) {
                    g.drawImage(iconImages[imageIndex], iconLeft,
                            iconTop, Graphics.TOP | Graphics.LEFT);
                }
            }
            int fontHeight = getNumberHeight();

            int usedHeight = fontHeight + starHeight;
            // spare is a quarter of the space in the hit box left over after the number and the
            // marker row. With hitHeight 60, font height 12 and starHeight 16, spare=(60-28)>>2=8, and
            // the number is centred at iconTop+8+4+6=iconTop+18.
            int spare = (hitHeight - usedHeight) >> 2;
            int levelTextX = iconLeft + (levelIconWidth >> 1);
            int levelTextY = iconTop
                    + (spare + (spare >> 1) + (fontHeight >> 1));

            // Levels are shown 1-based; anchor 3 is HCENTER|VCENTER.
            drawNumber(g, (levelIndex + 1) + "", levelTextX,
                    levelTextY, 3);
            // Moves down to the second row, where the lock marker or the stars go. A black 10 px
            // square stands in when markerImage is absent.
            levelTextY += (fontHeight >> 1) + (spare >> 1)
                    + (starHeight >> 1);
            if (locked) {
                if (markerImage != null) {
                    g.drawImage(markerImage, levelTextX, levelTextY,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(0);
                    g.fillRect(levelTextX - 5, levelTextY - 5, 10, 10);
                }
            }
            if (playedLevels[gameMode][levelIndex]) {
                int starX = levelTextX + starWidth + 0;
                int starY = levelTextY;
                if (iconImages != null
                        && iconImages[6] != null
                        && iconImages[7] != null) {
                    int starCount = cellValue(gameMode,
                            levelIndex, false);
                    // Three stars are drawn right to left, starting starWidth to the right of
                    // centre. Positions below the count from cellValue get icon 6 and the rest
                    // icon 7.
                    for (int n = 2; n >= 0; n--) {
                        int index = 6;
                        if (n >= starCount) {
                            index = 7;
                        }
                        g.drawImage(iconImages[index], starX, starY,
                                Graphics.HCENTER | Graphics.VCENTER);
                        starX -= starWidth + 0;
                    }
                }
            }
            // Taps are accepted only on an unshifted page, so a sliding page cannot take them. The
            // box is hitWidth+hitPadX by hitHeight+hitPadY, centred on the level number.
            if (shiftX == 0 && isTapInside(
                    levelTextX - (hitWidth + hitPadX >> 1), levelTextY
                            - (hitHeight + hitPadY >> 1), hitWidth
                            + hitPadX, hitHeight + hitPadY)) {
                selectState = 1;
                selectedCell = cell;
                pendingAction = 53;
                buttonHandled = true;
            }
            // Moves to the absolute index of the next cell, which drives the lock test, the flag
            // lookup and the label.
            levelIndex++;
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
            int pageCount = pagesPerMode[gameMode];
            int dotY = pageDotsY;

            int spacing = dotWidth;
            int rowWidth = spacing * pageCount;
            // The first dot centre sits half a row left of centre plus half a slot. With 3 pages
            // and dotWidth 20, the dots sit at centerX-20, centerX and centerX+20.
            int dotX = centerX - (rowWidth >> 1)
                    + (dotWidth >> 1);
            int activePage = currentPage
                    % pagesPerMode[gameMode];
            for (int n = 0; n < pageCount; n++) {
                int imageIndex = 8;
                if (n == activePage) {
                    imageIndex = 9;
                }
                g.drawImage(iconImages[imageIndex], dotX,
                        dotY, Graphics.HCENTER | Graphics.VCENTER);
                dotX += spacing;
            }
        }
    }

    /**
     * Draws the mode title button with previous and next arrows, and turns taps on the left or
     * right half of the header into pendingAction -3 or -4. Either tap moves focus back to the
     * header.
     */
    static void drawModeHeader(Graphics g) {

        int mode = gameMode;
        String labelName = strings[12][gameMode]
                + " " + mode + "x" + mode;
        // The button is padded by cellPadding on both sides and clamped to the screen width, so a
        // long title never pushes the arrows off screen.
        int textWidth = fonts[fontIndex].stringWidth(labelName)
                + (cellPadding << 1);

        if (textWidth > screenWidth) {
            textWidth = screenWidth;
        }

        int buttonY = menuTop + (rowHeight >> 1);
        drawButton(g, centerX, buttonY, textWidth, rowHeight,
                selectState == 0);
        int left = (screenWidth - textWidth) >> 1;
        // An arrow is drawn only when a neighbouring mode exists, that is, gameMode above 0 for
        // left and below modeCount-1 for right.
        if (gameMode > 0) {
            drawModeArrow(g, 2, left, buttonY,
                    selectState == 0);
        }
        if (gameMode < modeCount - 1) {
            drawModeArrow(g, 3, left + textWidth,
                    buttonY, selectState == 0);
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
        if (uiSizeClass == 0) {
            buttonY++;
        }
        fonts[fontIndex].drawString(g, labelName, centerX, buttonY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The order matters. Cells draw over the background, and the soft keys come last, so their
     * taps win over any cell tapped in the same frame.
     */
    static void drawLevelSelect(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        drawBackground(g);
        drawModeHeader(g);
        drawLevelPages(g);
        drawPageDots(g);
        drawWonCount(g);
        drawSoftKeys(g, 0, 2);

    }

    /**
     * Draws the given frame of a vertical soft-key strip, where each frame is softKeyFrameHeight tall: the clip
     * shows one softKeyImageWidth by softKeyFrameHeight window and the image is raised by frame*softKeyFrameHeight. Style
     * 1 or 2 falls back to style 0 when its image is missing. The caller's clip is saved and
     * restored.
     */
    static void drawSoftKeyFrame(Graphics g, int frame, int x,
                           int y, int style) {
        if (softKeyImage == null) {
            return;
        }
        if (style == 1 && softKeyImageHalfPressed == null) {
            style = 0;
        }
        if (style == 2 && softKeyImagePressed == null) {
            style = 0;
        }
        Image image = null;
        switch (style) {
            case 0:
                image = softKeyImage;
                break;
            case 1:
                image = softKeyImageHalfPressed;
                break;
            case 2:
                image = softKeyImagePressed;
                break;
            default:
                image = null;
                break;
        }
        int sx = g.getClipX();
        int sy = g.getClipY();
        int sw = g.getClipWidth();
        int sh = g.getClipHeight();
        int frameOffset = 0;
        for (int n = 0; n < frame; n++) {
            frameOffset += softKeyFrameHeight;
        }
        if (setClipRect(g, x, y, softKeyImageWidth, softKeyFrameHeight, sx,
                sy, sw, sh)) {
            g.drawImage(image, x, y - frameOffset, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(sx, sy, sw, sh);
    }

    static void drawSoftKeys(Graphics g, int left, int right) {
        if (hideSoftKeys) {
            return;
        }
        if (softKeySlideY != 0) {
            // The slide-in offsets are 8-bit fixed point and lose a quarter of their value each
            // frame: 1000 becomes 750, then 563. Once within snapThreshold of zero they snap to
            // 0, so the easing ends.
            softKeySlideY -= shiftRight(softKeySlideY, 2);
            if (softKeySlideY < snapThreshold
                    && softKeySlideY > -snapThreshold) {
                softKeySlideY = 0;
            }
        }
        if (softKeySlideX != 0) {
            softKeySlideX -= shiftRight(softKeySlideX, 2);
            if (softKeySlideX < snapThreshold
                    && softKeySlideX > -snapThreshold) {
                softKeySlideX = 0;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // stripY is the top of the soft-key strip. softKeySlideX pushes the two keys apart
        // horizontally, and softKeySlideY moves both vertically.
        int stripY = screenHeight - getSoftKeyHeight()
                + softKeyMargin;
        if (left >= 0) {
            if (softKeyImage != null) {
                drawSoftKeyFrame(g, left, softKeyMargin
                        - shiftRight8(softKeySlideX), stripY
                        + shiftRight8(softKeySlideY), softKeyStyles[0]);
            } else {
                // Without key images, plain labels are drawn at the bottom corners: anchor 36 is
                // BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT.
                fonts[fontIndex].drawString(g, strings[9][left], 2,
                        screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            // The tap area is the full key cell widened by softKeyTapMarginX and extended upward by
            // softKeyTapMarginY. It sets pendingAction -6 for the left key and -7 for the right key,
            // and clears the input flags so the tap is not reused.
            if (isTapInside(0, stripY - softKeyTapMarginY, getSoftKeyWidth()
                    + softKeyTapMarginX, getSoftKeyHeight()
                    + softKeyTapMarginY)) {
                pendingAction = -6;
                buttonHandled = true;
                resetInputFlags();
            }
        }
        if (right >= 0) {
            if (softKeyImage != null) {
                drawSoftKeyFrame(g, right, screenWidth - getSoftKeyWidth()
                        + softKeyMargin + shiftRight8(softKeySlideX),
                        stripY + shiftRight8(softKeySlideY), softKeyStyles[1]);
            } else {
                fonts[fontIndex].drawString(g, strings[9][right],
                        screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (isTapInside(screenWidth
                    - (getSoftKeyWidth() + softKeyTapMarginX), stripY
                    - softKeyTapMarginY, getSoftKeyWidth() + softKeyTapMarginX,
                    getSoftKeyHeight() + softKeyTapMarginY)) {
                pendingAction = -7;
                buttonHandled = true;
                resetInputFlags();
            }
        }
    }

    private static void releaseResources() {
        // screenState is switched to 14 only for the duration of release(). Because exceptions are
        // swallowed, the previous state is always restored.
        byte previousState = screenState;
        screenState = 14;
        try {
            NET_Lizard.engine.release();
        } catch (Exception exception) {
        }
        screenState = previousState;
    }

    static void drawStatusBar(Graphics g, String status) {
        byte barFont = fontIndex;
        // The bar is the font height plus 3 px of padding above and below, placed 1 px above the
        // screen bottom. statusBarBottom records its lower edge for other code.
        int barHeight = 3 + fonts[barFont].getHeight() + 3;
        int top = screenHeight - barHeight - 1;
        statusBarBottom = top + barHeight;
        int barWidth = screenWidth;
        int left = 0;

        if (useDirectFill) {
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
        fonts[barFont].drawString(g, status, center, line
                + fonts[barFont].getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
    }

    private final void endRound(boolean success, int score) {
        // A result is taken only once per fade, and only while in the loop with no result shown, because
        // fadeDelay stays non-zero after the first call.
        if (fadeDelay > 0L) {
            return;
        }
        if (resultShown) {
            return;
        }
        if (!inLoop) {
            return;
        }
        levelWon = success;
        // On success, unlocking only ever grows: with currentLevel 4, unlockLimit becomes at least 6,
        // opening absolute levels 0 to 5 in drawLevelPage.
        if (levelWon && unlockLimit[gameMode] < currentLevel + 2) {
            unlockLimit[gameMode] = currentLevel + 2;
        }
        recordLevelResult();
        // Success fades faster (300) than failure (1500).
        fadeDelay = success ? 300L : 1500L;
    }

    static void drawPanel(Graphics g, int x, int y, int width, int height, int color, int alpha) {
        // useDirectFill chooses GameCanvas.fillRectDirect over the fillAlphaRect alpha fill,
        // matching drawStatusBar's background choice.
        if (useDirectFill) {
            GameCanvas.fillRectDirect(g, x, y, width, height, color, alpha);
            return;
        }
        fillAlphaRect(g, x, y, width, height, color, alpha);
    }

    private final void initGrid(int itemCount) {
        gridColumns = 3;
        // The row count rounds up: 7 items across 3 columns need 3 rows.
        int rows = itemCount / gridColumns;
        if (itemCount % gridColumns != 0) {
            rows++;
        }
        gridRows = rows;
        int minSide = screenWidth < screenHeight ? screenWidth
                : screenHeight;
        // The shorter screen side is split into four equal gaps around three cells of
        // cellWidth, and the vertical gap is half of that.
        columnGap = (minSide - (gridColumns * cellWidth))
                / (gridColumns + 1);
        rowGap = columnGap >> 1;
        gridCells = new int[gridRows][gridColumns];
        for (int row = 0; row < gridRows; row++) {
            for (int column = 0; column < gridColumns; column++) {
                gridCells[row][column] = -1;
            }
        }

        // Slots are numbered from the current node's item count in menuGraph, not from itemCount. With 7
        // items, the rows are [0,1,2], [3,4,5] and [-1,6,-1].
        int count = menuGraph[currentNode][2];
        int slot = 0;
        for (int row = 0; row < gridRows; row++) {
            int column = 0;
            // A lone item on the last row is shifted one column to the right.
            if (count-slot == 1)
            {
                column=1;
            }
            for (; column < gridColumns; column++) {
                gridCells[row][column] = slot;
                slot++;
                if (slot >= count) {
                    break;
                }
            }
        }
    }

    public static int getProgress() {
        // Integer division that rounds down: currentScore 7 with checkpointInterval 3 gives 2.
        // checkpointInterval must not be zero, or an ArithmeticException is thrown.
        return currentScore / checkpointInterval;
    }

    static void layoutText() {
        if (!hasPageMessage()) {
            return;
        }
        // The message index is chosen from currentNode, with separate tables for inPauseMenu, and
        // defaults to 0 for other nodes.
        int messageIndex = 0;
        if (inPauseMenu) {
            switch (currentNode) {
                case 6:
                    messageIndex = 1;
                    break;

                case 8:
                    messageIndex = 2;
                    break;

                case 21:
                    messageIndex = 3;
                    break;
            }
        } else {
            switch (currentNode) {
                case 3:
                    messageIndex = 2;
                    break;

                case 23:
                    messageIndex = 4;
                    break;
            }
        }
        byte messageFont = fontIndex;
        textPad = fonts[messageFont].stringWidth("000");
        int minSide = screenWidth < screenHeight ? screenWidth
                : screenHeight;
        // The wrap width is the shorter side minus an eighth, minus the width of "000" on each
        // side.
        int wrapWidth = (minSide - (minSide >> 3)) - (textPad << 1);
        String message = strings[5][messageIndex];
        messageLines = ResourceLoader.wrap(message, fonts[messageFont],
                wrapWidth, true);
        int fontHeight = fonts[messageFont].getHeight();
        int spacing = fonts[messageFont].lineSpacing;
        // n lines need n heights and n-1 gaps: 3 lines of height 12 with spacing 2 give 40. The
        // panel adds textPad on every side.
        int textHeight = (fontHeight + spacing) * messageLines.length;
        textHeight -= spacing;

        messageBoxWidth = wrapWidth + (textPad << 1);
        messageBoxHeight = textHeight + (textPad << 1);
    }

    private final void showLoadingScreen(int steps) {
        // Images, background, metrics and sprite are loaded before screenState changes to 5, so the
        // dialog state never sees them unloaded.
        loadLevelImages(5, true);
        loadBackground();
        initLoadingBar();
        loadMenuSprite();
        screenState = 5;
        int textHeight = fonts[fontIndex].getHeight();
        // The dialog spans seven eighths of the width, centred horizontally, at the vertical
        // centre line.
        int dialogWidth = screenWidth - (screenWidth >> 3);
        int dialogLeft = (screenWidth - dialogWidth) >> 1;
        startProgress(steps, dialogLeft, centerY,
                dialogWidth, textHeight, strings[0][6]);
    }

    public final void showAndStart() {
        // The canvas is made current before the loop thread starts. Thread.start throws if this is
        // called a second time.
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        loopThread.start();
    }

    public static int getSoftKeyWidth() {
        // getSoftKeyWidth is the full soft-key cell width and getSoftKeyHeight its height, each with a
        // softKeyMargin margin on both sides.
        return softKeyImageWidth + (softKeyMargin << 1);
    }

    public static int getSoftKeyHeight() {
        return softKeyFrameHeight + (softKeyMargin << 1);
    }

    private static void checkMusic() {
        mmCount = countMediaFiles("/mm");
        rootCount = countMediaFiles("/");
        hasMmTracks = mmCount != 0;
        // Music is enabled when /mm.mid exists or any numbered sound files were counted.
        if (ResourceLoader.resourceSize("/mm.mid") > 0 || rootCount != 0 || mmCount != 0) {
            soundEnabled = true;
        } else {
            soundEnabled = false;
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
        int cosAngle = angle + 90;
        if (cosAngle >= 360) {
            cosAngle -= 360;
        }
        swayX = ResourceLoader.sinTable[angle] * force >> 16;
        swayY = ResourceLoader.sinTable[cosAngle] * force >> 16;
    }

    static void startGameLoop() {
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

    static void clearStatusMessage() {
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
            NET_Lizard.instance.platformRequest(url);
            lastPlatformTime = System.currentTimeMillis();
            return;
        } catch (Exception exception) {
        }
        try {
            GameStatus.showAlert(null, GameStatus.texts[9][0] + url);
        } catch (Exception exception1) {
        }
    }

    static void clearStatusImage() {
        GameStatus.setArea(0, screenHeight);
        GameStatus.setImage((Image) null);
        resetInputFlags();
        pendingAction = 0;
    }

    // Total of all level scores minus what has been spent, never below zero.
    static int getScore() {
        int total = 0;
        for (int mode = modeCount - 1; mode >= 0; mode--) {
            for (int level = levelsPerMode[mode] - 1; level >= 0; level--) {
                total += bestScores[mode][level];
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
        for (int i = 0; i < 10; i++) {
            byte data[];
            if ((data = ResourceLoader.readBytes("heads0" + i, -1)) != null) {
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
             ResourceLoader.resourceSize(fileName + index + ".mid") > 0
                     || ResourceLoader.resourceSize(fileName + index + ".amr") > 0
                     || ResourceLoader.resourceSize(fileName + index + ".mp3") > 0
                     || ResourceLoader.resourceSize(fileName + index + ".wav") > 0;
             index++) {
            ;
        }
        return index;
    }

    static int getNumberHeight() {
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
        return levelsPerPage;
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
     * whereas -5 >> 2 is -2. This keeps the eased offsets in drawSoftKeys symmetric.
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
     * Gives the absolute index of a page's first level: pages times levelsPerPage.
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
     * When the canvas is hidden during active play (no result shown, not loading), the tick base is reset.
     * Unless OptionStore is active, the loop is told to end. The game is stopped before the
     * superclass call.
     */
    public final void hideNotify() {
        soundBlocked = true;
        resumeState = 1;
        if (lastPlatformTime != 0L) {
            lastPlatformTime = 0L;
        }
        if (inLoop && !resultShown && !isLoading) {
            baseTick = 0L;
            if (!OptionStore.isActive()) {
                gamePaused = true;
                inLoop = false;
            }
        }
        resetSound();
        super.hideNotify();
    }

    static final int getScoreTotal() {
        return getScore();
    }

    private static void buildGrid() {
        // Nothing is rebuilt until the first animation sprite is ready, so overlays keeps its
        // previous value.
        if (spriteSets != null && spriteSets[0].isLoaded()) {
            int frameW = spriteSets[0].getTileWidth();
            int frameH = spriteSets[0].getTileHeight();
            int columns = screenWidth / frameW;
            int rows = screenHeight / frameH;
            // The screen is tiled with whole sprite frames, and the leftover is split evenly as
            // margins. For width 240 and frame width 50: 4 columns, 40 px left over, a 20 px
            // margin, and the first centre at 45.
            int spareWidth = screenWidth - frameW * columns;
            int marginX = spareWidth >> 1;
            int spareHeight = screenHeight - frameH * rows;
            int marginY = spareHeight >> 1;
            overlays = new RandomTicker[columns * rows];
            int index = 0;
            int y = marginY + (frameH >> 1);
            for (int row = 0; row < rows; row++) {
                int x = marginX + (frameW >> 1);
                for (int column = 0; column < columns; column++) {
                    overlays[index++] = new RandomTicker(new Point(x, y));
                    x += frameW;
                }

                y += frameH;
            }

        }
    }

    public final void updateSize() {
        // This must run before any layout code, because every position is derived from these
        // sizes. ResourceLoader is reinitialised here and the fonts array is replaced with its fonts.
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        thirdScreenWidth = screenWidth / 3;
        centerY = screenHeight >> 1;

        ResourceLoader.init(this, screenWidth, screenHeight);
        fonts = ResourceLoader.fonts;
    }

    private static void createScorePanel() {
        int barFont = resolveFont(fontIndex);
        int fontHeight = fonts[barFont].getHeight();
        int boardHeight = GameBoard.getCellDimension().getHeight();
        // The text row height is progressHeight when hasProgressImages() is true, and the font height
        // otherwise.
        int textRowHeight = hasProgressImages() ? progressHeight : fontHeight;
        int usedHeight = boardHeight + textRowHeight + GameBoard.getTripleCellHeight()
                + softKeyFrameHeight;
        // A sixth of the unused height becomes the top offset, stored in layoutGap. With
        // screenHeight 320 and 260 px of content, it is 10.
        int topOffset = (screenHeight - usedHeight) / 6;
        layoutGap = topOffset;
        int y = topOffset;
        int w = screenWidth;
        int h = boardHeight + topOffset + textRowHeight;
        int x = screenWidth - w >> 1;
        // The panel spans the full width and covers the board, the gap and the text row.
        scorePanel = new ScorePanel(x, y, w, h);
    }

    /*
     * Runs the game canvas's key handling and a modal scrolling text box, all on shared static state.
     * Key presses are mapped, recorded in a held-key buffer and stored in pendingAction. During play
     * handleCommand dispatches that code; while a text box is open runTextBox consumes it. showText must
     * run before runTextBox or paintText: it sets the box geometry, wraps the text through setText and
     * layoutLines, and seeds the scroll range with setScroll. runTextBox then moves an 8.8 fixed-point
     * scroll each frame until a confirming key ends it, and paintText draws the visible lines clipped
     * to the box.
     */

  /**
   * Builds the pause information rows. Labels come from strings[7] starting at index 5. Row 0
   * shows currentScore, row 1 shows the best value for gameMode and currentLevel, and any further row
   * keeps an empty value. frameDelays grows by 8 per frame, so three frames give 8, 16 and 24.
   * valueMaxWidth ends as the width of the widest value string in fontIndex, not the widest label.
   */
  private static final void showResult() {
    resultShown = true;
    saveState((byte) 3);
    saveState((byte) 0);
    playSound(3);

    int count = pauseInfoCount;
    infoRows = new String[count][2];
    valueTypes = new int[count];
    valueMaxWidth = 0;

    frameDelays = new int[pauseAnimCount];
    int delay = 8;
    for (int i = 0; i < pauseAnimCount; i++) {
      frameDelays[i] = delay;
      delay += 8;
    }
    animFrame = 0;

    for (int i = 0; i < count; i++) {
      infoRows[i][0] = strings[7][5 + i];
      infoRows[i][1] = "";

      switch (i) {
      case 0:
        infoRows[i][1] = Integer.toString(currentScore);
        valueTypes[i] = 2;
        break;
      case 1:
        infoRows[i][1] = Integer.toString(bestScores[gameMode][currentLevel]);
        valueTypes[i] = 1;
        break;
      default:
        break;
      }

      int width = fonts[fontIndex].stringWidth(infoRows[i][1]);
      if (valueMaxWidth < width) {
        valueMaxWidth = width;
      }
    }
  }

  /**
   * True when the UI state being switched to is 2, 1 or 6, its matching small-heap flag is set,
   * and that flag's iteration counter lies between 0 and stepsDone inclusive.
   */
  private final boolean isOptionalArtSkipped() {
    if ((nextUiState == 2) && (this.smallHeapGame) && (this.smallHeapGameIter >= 0) && (this.smallHeapGameIter <= stepsDone)) {
      return true;
    }
    if ((nextUiState == 1) && (this.smallHeapMenu) && (this.smallHeapMenuIter >= 0) &&
        (this.smallHeapMenuIter <= stepsDone)) {
      return true;
    }
    if ((nextUiState == 6) && (this.smallHeapSell) && (this.smallHeapSellIter >= 0) &&
        (this.smallHeapSellIter <= stepsDone)) {
      return true;
    }
    return false;
  }

  // true when both keys are held and key1 was pressed before key2
  private boolean containsPair(int key1, int key2)
  {
    if (!contains(key1)) {
      return false;
    }
    if (!contains(key2)) {
      return false;
    }
    // Both keys are known to be held, so the scan always meets one of them; whichever appears
    // first in the buffer decides the result.
    for (int i = 0; i < this.keyCount; i++) {
      if (this.keyBuffer[i] == key1) {
        return true;
      }
      if (this.keyBuffer[i] == key2) {
        return false;
      }
    }
    return false;
  }

  /**
   * True only outside mirror mode, on node 0, with menuCellsLoaded set.
   */
  static boolean isIconMenu()
  {
    if ((!inPauseMenu) && (currentNode == 0) &&
        (menuCellsLoaded)) {
      return true;
    }
    return false;
  }

  public static boolean hasProgressImages() {
    if ((progressImages != null) && (progressImages[0] != null) && (progressImages[1] != null)) {
      return true;
    }
    return false;
  }

  /**
   * The special node set depends on the mode: nodes 6, 8 and 21 in mirror mode, nodes 3 and 23
   * otherwise.
   */
  static boolean hasPageMessage() {
    if (inPauseMenu) {
      switch (currentNode) {
      case 6:
      case 8:
      case 21:
        return true;
      default:
        break;
      }
    }
    else {
      switch (currentNode) {
      case 3:
      case 23:
        return true;
      default:
        break;
      }
    }

    return false;
  }

  private boolean contains(int key)
  {
    for (int i = 0; i < this.keyCount; i++) {
      if (this.keyBuffer[i] == key) {
        return true;
      }
    }
    return false;
  }

  private static boolean areSpritesReady() {
    if ((buttonFrames != null) && buttonFrames[0].isLoaded() && buttonFrames[1].isLoaded()) {
      return true;
    }
    return false;
  }

  /**
   * Looks up the index-th child of currentNode, counted from column 4, and tests that child's
   * kind. For index 1 the child is menuGraph[currentNode][5].
   */
  static boolean isOptionItem(int index) {
    int child = Engine.menuGraph[currentNode][(4 + index)];

    return (Engine.menuGraph[child][0] == 2);
  }

  /**
   * Clears the press flags and marks the touch as released; an active drag ends only when a tap is
   * pending.
   */
  static final void resetInput() {
    touchDown = false;
    touchUp = false;
    touchReleased = true;

    if (tapPending) {
      dragActive = false;
    }
  }

  /**
   * Hit test that uses anchorX as the horizontal and pointerY as the vertical coordinate. The
   * box is half-open, so x + w and y + h fall outside it. It counts only while a drag is active
   * and the touch is down.
   */
  static final boolean isPointerIn(int x, int y, int w, int h) {
    if ((dragActive) && (touchDown) && (anchorX >= x) && (anchorX < x + w) &&
        (pointerY >= y) && (pointerY < y + h)) {
      return true;
    }
    return false;
  }

  /**
   * Dispatches pendingAction for one frame of play. If checkSkip reports a held-direction repeat,
   * the method returns with pendingAction untouched; the default case does the same. Cases that
   * break reach the shared reset to 0 at the end, and the others clear it themselves before
   * returning.
   */
  private final void handleCommand() {
    pressHandled = true;
    if (checkSkip()) {
      return;
    }
    switch (pendingAction) {
    case -7:
    case 35:
      // With the result shown, this either shows the popup with timeout 3 when connected or leaves the
      // result. On leaving, currentScore is rounded down to a multiple of checkpointInterval unless exactScore is
      // set, so 47 with a step of 10 becomes 40.
      if (resultShown) {
        if (connected) {
          Popup.show();
          Popup.timeout = 3L;
        } else {
          flashSoftKey(pendingAction);
          resultShown = false;
          if (!exactScore) {
            currentScore -= currentScore % checkpointInterval;
          }
          baseTick = 0L;
          clockRunning = false;
          updateTimer();
          startBoard();
        }
        resetInput();
        break;
      }
      // Without a result shown this ends play: inputState receives the scaled height of the score panel,
      // gamePaused is set and inLoop is cleared so the loop exits.
      baseTick = 0L;
      inputState = fixedPoint(scorePanel.getHeight());
      gamePaused = true;
      inLoop = false;
      break;
    case -6:
    case 42:
      if (resultShown) {
        flashSoftKey(pendingAction);
        demoMode = true;
        inLoop = false;
        break;
      }
      pendingAction = 0;
      return;
    case -5:
      pendingAction = 0;
      return;
    // Either path leaves pendingAction at 0; a running fade with the result shown only reaches the
    // shared reset by way of break.
    case -4:
      if ((fadeDelay > 0L) && (resultShown)) {
        break;
      }
      pendingAction = 0;
      return;
    case -3:
      if ((fadeDelay > 0L) && (resultShown)) {
        break;
      }
      pendingAction = 0;
      return;
    case -2:
      if ((fadeDelay > 0L) && (resultShown)) {
        break;
      }
      pendingAction = 0;
      return;
    case -1:
      if ((fadeDelay > 0L) && (resultShown)) {
        break;
      }
      pendingAction = 0;
      return;
    case 48:
      pendingAction = 0;
      return;
    // Digit codes 49 to 57 map to a three-by-three grid, passed to forwardInput as column then
    // row: 49 is (0, 0), 52 is (0, 1), 57 is (2, 2). A running fade with the result shown blocks
    // the move. Code 49 also fires endRound first when debugEnabled is set.
    case 49:
      if (debugEnabled) {
        this.endRound(true, 0);
      }
      if ((fadeDelay > 0L) && (resultShown)) {
        break;
      }
      forwardInput(0, 0);
      break;
    case 50:
      if ((fadeDelay > 0L) && (resultShown)) {
        break;
      }
      forwardInput(1, 0);
      break;
    case 51:
      if ((fadeDelay > 0L) && (resultShown)) {
        break;
      }
      forwardInput(2, 0);
      break;
    case 52:
      if ((fadeDelay > 0L) && (resultShown)) {
        break;
      }
      forwardInput(0, 1);
      break;
    // Unlike the other digits, any running fade blocks 53 even without a result. With the result shown,
    // 53 leaves it the same way as -7 instead of moving to the centre cell.
    case 53:
      if (fadeDelay > 0L) {
        break;
      }
      if (resultShown) {
        if (connected) {
          Popup.show();
          Popup.timeout = 3L;
        } else {
          flashSoftKey(pendingAction);

          resultShown = false;
          if (!exactScore) {
            currentScore -= currentScore % checkpointInterval;
          }
          baseTick = 0L;
          clockRunning = false;
          updateTimer();
          startBoard();
        }
        pendingAction = 0;
        return;
      }
      if (pendingAction == 53) {
        forwardInput(1, 1);
        break;
      }
      gameBoard.cursorPressed();
      clockRunning = true;
      break;
    case 54:
      if ((fadeDelay > 0L) && (resultShown)) {
        break;
      }
      forwardInput(2, 1);
      break;
    case 55:
      if ((fadeDelay > 0L) && (resultShown)) {
        break;
      }
      forwardInput(0, 2);
      break;
    case 56:
      if ((fadeDelay > 0L) && (resultShown)) {
        break;
      }
      forwardInput(1, 2);
      break;
    case 57:
      if ((fadeDelay > 0L) && (resultShown)) {
        break;
      }
      forwardInput(2, 2);
      break;
    default:
      return;
    }

    pendingAction = 0;
  }

  // held direction combinations are handled as repeated input
  private final boolean checkSkip() {
    // A true result makes handleCommand skip dispatch for the frame. When -1 or -2 is held with -3
    // or -4, the keys pass through if the first was pressed earlier and keyDelay exceeds
    // comboTime; otherwise isRepeatTick decides whether this frame is a repeat tick.
    if (resultShown) {
      return false;
    }
    if (contains(-3)) {
      if (contains(-1)) {
        if (containsPair(-1, -3)) {
          if (keyDelay > comboTime) {
            return false;
          }
        }
        if (!isRepeatTick()) {
          return false;
        }
        return true;
      }
      if (contains(-2)) {
        if (containsPair(-2, -3)) {
          if (keyDelay > comboTime) {
            return false;
          }
        }
        if (!isRepeatTick()) {
          return false;
        }
        return true;
      }
    }
    if (contains(-4)) {
      if (contains(-1)) {
        if (containsPair(-1, -4)) {
          if (keyDelay > comboTime) {
            return false;
          }
        }
        if (!isRepeatTick()) {
          return false;
        }
        return true;
      }
      if (contains(-2)) {
        if (containsPair(-2, -4)) {
          if (keyDelay > comboTime) {
            return false;
          }
        }
        if (!isRepeatTick()) {
          return false;
        }
        return true;
      }
    }
    return false;
  }

  // fires on the first tick after a press, then repeatedly after a short delay
  static boolean isRepeatTick() {
    // keyPressed zeroes the counter and sets freshPress, so the first call returns true through
    // the flag. Calls that bring the count to 2 through 6 return false; the call that reaches 7
    // returns true and resets it to 3. From then on every fourth call fires.
    repeatTicks += 1;
    if (freshPress) {
      freshPress = false;
      return true;
    }

    if (repeatTicks > 6) {
      repeatTicks = 3;
      return true;
    }
    return false;
  }

  /**
   * Order matters. Repeat state is reset first, the code is mapped (the raw code stays if mapKey
   * throws) and added to the held buffer, and only then do Popup and KeyHook get first refusal. If
   * either of them consumes the key, pendingAction keeps its previous value.
   */
  protected final void keyPressed(int keyCode) {
    this.handleKey(keyCode);
    repeatTicks = 0;
    freshPress = true;
    try {
      keyCode = GameCanvas.mapKey(keyCode);
    } catch (Exception localException) {
    }
    addKeyCode(keyCode);
    resumeMusic();
    if (Popup.keyPressed(keyCode)) {
      return;
    }
    if (KeyHook.keyPressed(keyCode)) {
      return;
    }
    switch (screenState) {
    case 12:
      if (showingAbout) {
        long thisTime;
        // The code is stored only when more than a second has passed since lastKeyTime.
        // checkCheatKeys still runs on every press in this state.
        if ((thisTime = System.currentTimeMillis()) - lastKeyTime > 1000L) {
          for (int i = 0; i < cheatBuffer.length - 1; i++) {
            cheatBuffer[i] = cheatBuffer[(i + 1)];
          }
          cheatBuffer[(cheatBuffer.length - 1)] = keyCode;
        }
        checkCheatKeys();
      }
      break;
    default:
      break;
    }

    // Recorded for the next frame; clearing pressHandled lets keyReleased know that no frame
    // has handled this press yet.
    pendingAction = keyCode;
    pressHandled = false;
  }

  /**
   * Releases the repeat lock and removes the mapped code from the held buffer before the hooks get
   * it. If a frame has already seen the press, the pending code is dropped now. Otherwise
   * cancelRequested defers the drop, so runTextBox still processes a quick tap once.
   */
  protected final void keyReleased(int keyCode) {
    keyRepeatLocked = false;
    try {
      keyCode = GameCanvas.mapKey(keyCode);
    } catch (Exception localException) {
    }
    removeKeyCode(keyCode);
    if (Popup.keyReleased()) {
      return;
    }
    if (KeyHook.keyReleased()) {
      return;
    }
    if (pressHandled) {
      pendingAction = 0;
      return;
    }
    cancelRequested = true;
  }

  static final int advanceTimer2() {
    return 1;
  }

  /**
   * Sets up a text box at x, y with size w, h, and must run before runTextBox or paintText. Padding
   * is the width of two zeros in font 0. For long languages the vertical padding is reduced to
   * textBoxPadding minus half of it, so 9 becomes 5.
   */
  public static void showText(String text, int x, int y, int w, int h, boolean scrollBar, boolean showFirstLine, boolean scrollable, int autoScrollSpeed, boolean localise, boolean slideIn) {
    resetInputFlags();
    pendingAction = 0;

    scrollVelocity = 0;
    textFont = fontIndex;

    if (scrollBody != null) {
      scrollThumbHeight = scrollBody.getHeight();
      maxImageWidth = scrollBody.getWidth();
      if ((scrollArrows != null) && (scrollArrows[0] != null)) {
        int arrowWidth = scrollArrows[0].getWidth();
        if (maxImageWidth < arrowWidth) {
          maxImageWidth = arrowWidth;
        }
      }
    }

    textBoxPadding = fonts[0].stringWidth("00");
    // With a scroll bar, the right-hand gap reserves the widest bar image plus padding.
    Engine.labelGap = ((scrollBar) ? maxImageWidth + textBoxPadding : textBoxPadding);
    Engine.padTop = (Engine.padBottom = textBoxPadding);
    if (Engine.longLanguage) {
      Engine.padTop = (Engine.padBottom = textBoxPadding - (textBoxPadding >> 1));
    }
    if ((Engine.backdropHidden) && (Engine.hintIndex > 0)) {
      Engine.labelGap = textBoxPadding;
    }
    Engine.boxX = x;
    Engine.boxY = y;
    Engine.boxWidth = w;
    Engine.boxHeight = h;

    Engine.textX = (x + textBoxPadding);
    Engine.textY = (Engine.boxY + Engine.padTop);

    // labelWidth must be set before setText, because the wrapper breaks lines to that width.
    Engine.labelWidth = (w - textBoxPadding - Engine.labelGap);
    Engine.contentHeight = (Engine.boxHeight - Engine.padTop - Engine.padBottom);

    Engine.showFirst = showFirstLine;
    Engine.localiseText = localise;
    setText(text, Engine.localiseText);
    layoutLines();

    // For confirm, title or wide layouts, the box shrinks to the text height and is centred
    // vertically with one font line of padding above and below. The subtraction binds before the
    // shift, so a 320 screen with 100 of text gives textY 110.
    if ((Engine.confirmMode) || (Engine.inDialog) || (wideLayout)) {
      Engine.contentHeight = Engine.totalHeight;
      Engine.textY = (screenHeight - Engine.contentHeight >> 1);
      Engine.padTop = (Engine.padBottom = fonts[fontIndex].getHeight());
      Engine.boxY = (Engine.textY - Engine.padTop);
      Engine.boxHeight = (Engine.contentHeight + Engine.padTop + Engine.padBottom);
    }

    // leave room for the two choices below the text
    if (Engine.confirmMode) {
      Engine.choiceCount = 2;
      int lineHeight = fonts[fontIndex].getHeight();
      int choiceHeight;
      if (Engine.frameHeight > 0) {
        choiceHeight = Engine.frameHeight;
      } else {
        choiceHeight = lineHeight << 1;
      }
      // Both choices sit below the text, so the box and text are raised by half of their combined
      // height. A positive frameHeight overrides the default of two lines per choice. With lineHeight
      // 12 and itemSpacing 4, each choice takes 28, the total is 56, and the box moves up 28.
      int shift = 0;
      for (int i = 0; i < Engine.choiceCount; i++) {
        shift += choiceHeight + Engine.itemSpacing;
      }
      Engine.boxY -= shift >> 1;
      Engine.textY -= shift >> 1;
    }

    // A hidden backdrop starts boxSlideY at the scaled screen height, which runTextBox eases toward
    // 0. If all of the text fits, the box shrinks to the text, is centred with bounceAmplitude taken off
    // the free space, and both the bar and scrolling are turned off.
    if (Engine.backdropHidden) {
      Engine.boxSlideY = fixedPoint(screenHeight);
      if (Engine.contentHeight >= Engine.totalHeight) {
        Engine.padTop = (Engine.padBottom = fonts[fontIndex].getHeight());
        Engine.contentHeight = Engine.totalHeight;
        Engine.boxHeight = (Engine.contentHeight + Engine.padTop + Engine.padBottom);
        Engine.boxY = (screenHeight - Engine.boxHeight - Engine.bounceAmplitude >> 1);
        Engine.textY = (Engine.boxY + Engine.padTop);
        scrollBar = false;
        scrollable = false;
      }
    }

    // setScroll has to wait until contentHeight and totalHeight are final, because it derives the
    // scroll range from them.
    Engine.scrollable = scrollable;
    Engine.autoScrollSpeed = autoScrollSpeed;
    setScroll(Engine.scrollable);
    Engine.scrollBarVisible = scrollBar;
    Engine.titleSlide = fonts[fontIndex].getHeight();

    if (Engine.scrollBarVisible) {
      // The bar sits right of the text column, shifted by quarter and half paddings for
      // uiSizeClass 4 and 5. Arrow room of arrowHeight + 3 is trimmed from both ends of the track;
      // it is halved for 3 and dropped for 4 and 5. For example, arrowHeight 8 starts the track 11
      // lower and makes it 22 shorter.
      Engine.scrollBarX = (Engine.textX + Engine.labelWidth + textBoxPadding - (textBoxPadding >> 2));
      switch (Engine.uiSizeClass) {
      case 4:
      case 5:
        Engine.scrollBarX = (Engine.textX + Engine.labelWidth + (textBoxPadding >> 1) + (textBoxPadding >> 2));
        break;
      default:
        break;
      }

      Engine.scrollTrackTop = Engine.textY;
      Engine.scrollTrackHeight = Engine.contentHeight;
      if (Engine.scrollArrows != null) {
        int dy = Engine.arrowHeight + 3;
        switch (Engine.uiSizeClass) {
        case 3:
          dy >>= 1;
          break;
        case 4:
        case 5:
          dy = 0;
          break;
        default:
          break;
        }

        if (Engine.longLanguage) {
          dy += (textBoxPadding >> 1);
        }
        Engine.scrollTrackTop += dy;
        Engine.scrollTrackHeight -= (dy << 1);
      }
      updateScrollPos();
    }
    // A slide-in starts bottomOffset at the scaled box height, which runTextBox eases toward 0.
    if (slideIn) {
      bottomOffset = fixedPoint(Engine.boxHeight);
    } else {
      bottomOffset = 0;
    }

    zoneFlags = new boolean[] { false, false, false, false };
  }

  public static void layoutLines() {
    if (Engine.labels == null) {
      return;
    }
    Engine.lineHeights = new int[Engine.labels.length];
    Engine.lineSlots = new int[Engine.maxSlots];
    for (int i = Engine.maxSlots - 1; i >= 0; i--) {
      Engine.lineSlots[i] = -1;
    }
    for (int i = 0; i < Engine.labels.length; i++) {
      if (Engine.labels[i].startsWith("00000")) {
        // the score line keeps the regular line height
      }

      Engine.lineHeights[i] = (fonts[fontIndex].getHeight() + fonts[fontIndex].lineSpacing);
    }

    Engine.totalHeight = 0;

    int firstLine = 0;
    if (!Engine.showFirst) {
      firstLine = 1;
    }

    for (int i = firstLine; i < Engine.lineHeights.length; i++)
      Engine.totalHeight += Engine.lineHeights[i];
  }

  /**
   * Localises the text when asked and prepends a line break for title or hidden-backdrop boxes,
   * then wraps the result to labelWidth. totalHeight is zeroed here, so layoutLines must follow.
   */
  public static void setText(String text, boolean localise)
  {
    Engine.labels = null;
    String newText;
    if (localise) {
      newText = ResourceLoader.localize(text);
    } else
    {
      newText = text; }
    if ((Engine.inDialog) || (Engine.backdropHidden)) {
      newText = "\r\n" + newText;
    }
    Engine.labels = ResourceLoader.wrap(newText, fonts[fontIndex], Engine.labelWidth, true);
    Engine.lineCount = Engine.labels.length;
    Engine.totalHeight = 0;
  }

  public final void paintText(Graphics g) {
    int offsetX = 0;
    int offsetY = 0;

    // Title offsets shift everything that is drawn. With a hidden backdrop and boxSlideY at 0,
    // messageTimer first counts down by swayStep; once it runs out, shakeX and shakeY are seeded,
    // then eased toward 0 and used as the offsets.
    if ((Engine.inDialog) || (Engine.backdropHidden)) {
      offsetX = Engine.swayX;
      offsetY = Engine.swayY;
    }
    if ((Engine.backdropHidden) && (Engine.boxSlideY == 0)) {
      if (Engine.messageTimer > 0) {
        Engine.messageTimer -= Engine.swayStep;
        if (Engine.messageTimer <= 0) {
          Engine.shakeX = fixedPoint(Engine.swayX);
          Engine.shakeY = fixedPoint(Engine.swayY);
        }
      } else {
        Engine.shakeX = approach(Engine.shakeX, 4, 0);
        Engine.shakeY = approach(Engine.shakeY, 4, 0);
        offsetX = shiftRight8(Engine.shakeX);
        offsetY = shiftRight8(Engine.shakeY);
      }

    }

    int scroll = shiftRight8(Engine.boxSlideY);

    paintTextBox(g, offsetX, offsetY);
    if (Engine.scrollBarVisible) {
      drawScrollThumb(g, Engine.scrollBarX + offsetX, Engine.maxImageWidth, Engine.scrollThumbHeight, Engine.scrollPos + scroll + offsetY);
    }

    int x = Engine.textX + offsetX;
    // scroll position is kept in 8.8 fixed point
    int y = Engine.textY + scroll + offsetY + Engine.contentHeight - (Engine.scrollFixed + Engine.dragScroll >> 8);

    // Lines start at the bottom of the content area and rise as scrollFixed grows. With
    // scrollFixed at contentHeight << 8, the non-scrolling start, the first line sits exactly at
    // textY.
    int firstLine = (Engine.showFirst) ? 0 : 1;
    int count = Engine.lineCount;
    int clipY = Engine.textY + Engine.contentHeight + scroll + offsetY;
    g.setClip(Engine.textX + offsetX, Engine.textY + scroll + offsetY, Engine.labelWidth, Engine.contentHeight);

    for (int i = firstLine; i < count; i++) {
      // Only lines overlapping the visible band are drawn, but y advances for every line so the
      // later lines keep their positions.
      if ((y >= Engine.textY - Engine.lineHeights[i]) && (y <= clipY) && (Engine.labels[i] != null))
      {
        String label = Engine.labels[i];
        int lineX = x;
        int anchor = 6;
        // Centred layouts move lineX to the middle of the label width and use anchor 3 instead of 6.
        if (((Engine.backdropHidden) && (Engine.hintIndex > 0)) || (wideLayout)) {
          lineX = x + (Engine.labelWidth >> 1);
          anchor = 3;
        }
        // With a title, the first line is replaced by frame 0 centred on its slot.
        if ((i == 0) && (Engine.inDialog)) {
          drawSoftKeyFrame(g, 0, x + (Engine.labelWidth >> 1) - (Engine.softKeyImageWidth >> 1), y + (Engine.lineHeights[i] >> 1) - (Engine.softKeyFrameHeight >> 1), 0);
        }
        else {
          if (((Engine.showingAbout) && (i >= 1) && (i <= 3)) || ((Engine.backdropHidden) && (Engine.hintIndex == 0) && (i == 1)))
          {
            lineX = x + (Engine.labelWidth >> 1); anchor = 3;
          }

          // a line starting with the marker shows the current score
          if (label.startsWith("00000"))
          {
            fonts[textFont].drawString(g, new StringBuffer().append(currentScore).append("").toString(), lineX, y + (Engine.lineHeights[i] >> 1), anchor);
          }
          else {
            fonts[textFont].drawString(g, label, lineX, y + (Engine.lineHeights[i] >> 1), anchor);
          }
        }
      }
      y += Engine.lineHeights[i];
    }
  }

  /**
   * Modal loop for the box prepared by showText; it returns the pendingAction value read in its
   * last frame. Each frame it eases animations and offsets, handles the key code, and then moves
   * the scroll.
   */
  private final int runTextBox()
  {
    boolean running = true;
    int lastAction = 0;
    pendingAction = 0;
    refreshFrame();
    while (running) {
      Engine.dialogTimer += 1;
      animate();
      Engine.boxSlideY = approach(Engine.boxSlideY, 2, 0);
      rotateView(Engine.swayStep, Engine.bounceAmplitude);
      updateScrollPos();
      Engine.bottomOffset = approach(Engine.bottomOffset, 2, 0);
      ResourceLoader.process();
      lastAction = pendingAction;
      boolean holdScroll = false;
      switch (pendingAction) {
      case -7:
      case -6:
      case -5:
      case 42:
      case 53:
        // These codes end the loop, and in confirm mode confirmed records whether the first choice
        // is selected. In confirm mode -7 breaks without clearing running, so the loop keeps running.
        flashSoftKey(pendingAction);
        if (Engine.confirmMode) {
          if ((pendingAction == -7) || (pendingAction == 35)) {
            break;
          }
          Engine.confirmed = (Engine.selectedItem == 0);
        }
        pendingAction = 0;
        running = false;
        break;
      // holdScroll cancels the automatic scroll drift for this frame only.
      case -4:
      case 54:
        holdScroll = true;
        break;
      case -3:
      case 52:
        holdScroll = true;
        break;
      // In confirm mode this moves the selection down with wrap-around, from 1 of 2 back to 0.
      // Otherwise each press adds 256 to the speed, so five presses reach the cap of 1280.
      case -2:
      case 56:
        if (Engine.confirmMode) {
          Engine.selectedItem += 1;
          if (Engine.selectedItem >= Engine.choiceCount) {
            Engine.selectedItem = 0; }
          pendingAction = 0;
          break;
        }
        Engine.scrollStep = 2;
        if (Engine.scrollBarVisible) {
          Engine.scrollVelocity += 256; if (Engine.scrollVelocity > 1280) {
            Engine.scrollVelocity = 1280; }
        }
        break;
      case -1:
      case 50:
        if (Engine.confirmMode) {
          Engine.selectedItem -= 1;
          if (Engine.selectedItem < 0) {
            Engine.selectedItem = (Engine.choiceCount - 1); }
          pendingAction = 0;
          break;
        }
        Engine.scrollStep = -2;
        if (Engine.scrollBarVisible) {
          Engine.scrollVelocity -= 256; if (Engine.scrollVelocity < -1280 - Engine.autoScrollSpeed) {
            Engine.scrollVelocity = (-1280 - Engine.autoScrollSpeed); }
        }
        break;
      default:
        break;
      }

      // A release flagged by keyReleased clears the code only after this frame has processed it.
      pressHandled = true;
      if (cancelRequested) {
        pendingAction = 0;
        cancelRequested = false;
      }

      refreshFrame();

      int maxRange = Engine.rangeMax;
      int minRange = Engine.rangeMin;
      int additionalScroll;
      int minScroll;
      int maxScroll;
      // auto-scrolling text wraps around to the start
      if (Engine.scrollable) {
        additionalScroll = Engine.autoScrollSpeed;
        minScroll = 0;
        maxScroll = 0;
      } else {
        additionalScroll = 0;
        minScroll = maxRange;
        maxScroll = minRange;
      }

      if (holdScroll) {
        additionalScroll = 0;
      }

      // Scrollable text wraps back to 0 when it passes rangeMax. Non-scrollable text is clamped
      // instead, because minScroll and maxScroll are the far ends of the range.
      Engine.scrollFixed += additionalScroll + Engine.scrollVelocity;
      if (Engine.scrollFixed >> 8 > maxRange) {
        Engine.scrollFixed = (minScroll << 8);
      }
      if (Engine.scrollFixed >> 8 < minRange) {
        Engine.scrollFixed = (maxScroll << 8);
      }

      // The speed decays by 128 per frame, so from 1280 it reaches 0 after ten frames.
      if (Engine.scrollVelocity != 0) {
        if (Engine.scrollVelocity < 0) {
          Engine.scrollVelocity += 128;
        } else {
          Engine.scrollVelocity -= 128;
        }
      }
      ResourceLoader.waitFrame(Engine.frameDelay);
    }

    resetInput();
    return lastAction;
  }

  /**
   * Draws the scroll thumb at y. If scrollBody is loaded, it is centred on the track. Otherwise
   * the thumb is four one-pixel columns of height h in scrollBarColor, with the outer columns one
   * pixel shorter at each end.
   */
  static void drawScrollThumb(Graphics g, int x, int w, int h, int y)
  {
    if (scrollBody != null) {
      g.drawImage(scrollBody, x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
      return;
    }
    int midX = x + (w >> 1) - 2;
    g.setColor(Engine.scrollBarColor);
    g.fillRect(midX, y + 1, 1, h - 2);
    g.fillRect(midX + 1, y, 1, h);
    g.setColor(Engine.scrollBarColor);
    g.fillRect(midX + 2, y, 1, h);
    g.setColor(Engine.scrollBarColor);
    g.fillRect(midX + 3, y + 1, 1, h - 2);
  }

  /**
   * Scrollable text starts at 0, below the box, and rises into view; other text starts at
   * contentHeight with its first line at the top. rangeMax lets the last line leave the top, so
   * content 100 with text 250 gives a range up to 350.
   */
  private static void setScroll(boolean scrollToEnd) {
    if (scrollToEnd) {
      Engine.rangeMin = 0;
      Engine.rangeMax = (Engine.contentHeight + Engine.totalHeight);
    } else {
      Engine.rangeMin = Engine.contentHeight;
      Engine.rangeMax = (Engine.contentHeight + Engine.totalHeight);
    }
    Engine.scrollFixed = (Engine.rangeMin << 8);
  }

    /*
     * Loads and lays out the game's images, level tables and texts, reports loading progress, and
     * draws the main menu on a game canvas. Nearly all state sits in static fields shared between the
     * loaders and the drawing code. Loaders record image sizes such as frameWidth, frameHeight,
     * segmentWidth or cellWidth, and the layout and paint code read them later. onLoadStep is called
     * with step numbers 0 to 7 to build per-mode tables and load sound and scroll art. loadGameResources
     * drops menu art, loads gameplay art in a fixed sequence, and calls advanceProgress between steps
     * so the bar moves.
     */

    /**
     * Draws either the title screen (background, framed box and sliding title) or, when the list,
     * a dialog or an overlay is shown, a plain background with the box shifted by the scroll
     * offset. It then reads pointer input against the same rectangles it draws. A tap on a list
     * item or a short tap on the box sets pendingAction to 53, the select code, and drags feed
     * dragScroll.
     */
    public final void paintTextBox(Graphics graphics, int offsetX, int offsetY) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int scroll = shiftRight8(boxSlideY);
        boolean showTitle = true;
        // Any of the three modal states hides the title; the box is then drawn with the scroll
        // offset and the caller's shake offsets.
        if (confirmMode || inDialog || resultShown) {
            showTitle = false;
        }
        if (!showTitle) {
            drawTitleArt(graphics);
            drawFrame(graphics, boxX + offsetX, boxY + scroll + offsetY, boxWidth, boxHeight);
        } else {
            drawMenuBackground(graphics);
        }
        // The soft-key indices default to -1 and 2; a single-key dialog switches them to 0 and 1,
        // and the list view to 0 and -1.
        int leftSoftKey = -1;
        int rightSoftKey = 2;
        if (inDialog && singleSoftKey) {
            leftSoftKey = 0;
            rightSoftKey = 1;
        }
        if (confirmMode) {
            int top = boxY + boxHeight + itemSpacing + scroll;
            int fontHeight = fonts[fontIndex].getHeight();
            int itemHeight;
            // Items take the button frame height when the tile images loaded, otherwise twice the
            // font height. For example, a 12 px font with no frame gives 24 px items.
            if (frameHeight > 0) {
                itemHeight = frameHeight;
            } else {
                itemHeight = fontHeight << 1;
            }
            // y is the centre of the current item; it starts half an item below top and moves by
            // itemHeight plus itemSpacing per item.
            int y = top + (itemHeight >> 1);
            int minSide = screenWidth < screenHeight ? screenWidth : screenHeight;
            // Buttons are three quarters of the shorter screen side; on 240x320 that gives 180 px.
            int itemWidth = minSide - (minSide >> 2);
            for (int i = 0; i < choiceCount; i++) {
                // The hit rectangle is built from the same centre and size as the drawn button, so
                // taps match what is shown.
                if (isTapInside(centerX - (itemWidth >> 1), y - (itemHeight >> 1), itemWidth, itemHeight)) {
                    selectedItem = i;
                    // 53 is the key code of '5', used as "select"
                    pendingAction = 53;
                    buttonHandled = true;
                }
                // The selected item is widened by cellPadding but never wider than the screen.
                int width = i == selectedItem ? itemWidth + cellPadding : itemWidth;
                if (width > screenWidth) {
                    width = screenWidth;
                }
                drawButton(graphics, centerX, y, width, itemHeight, i == selectedItem);
                fonts[fontIndex].drawString(graphics, strings[0][2 + i], centerX, y, Graphics.HCENTER | Graphics.VCENTER);
                y += itemHeight + itemSpacing;
            }
            leftSoftKey = 0;
            rightSoftKey = -1;
        }
        drawSoftKeys(graphics, leftSoftKey, rightSoftKey);
        if (showTitle) {
            // title slides in from the top
            if (titleSlide > 0) {
                // Slides by screenWidth/64 per paint, so 3 px on a 240 px screen, and stops at
                // zero.
                titleSlide -= screenWidth >> 6;
                if (titleSlide < 0) {
                    titleSlide = 0;
                }
            }
            // Title width is the label width plus one frame width on each side; its height is at
            // least the frame height.
            int titleWidth = fonts[fontIndex].stringWidth(labels[0]) + (frameWidth << 1);
            int titleHeight;
            if ((titleHeight = fonts[fontIndex].getHeight()) < frameHeight) {
                titleHeight = frameHeight;
            }
            drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
            drawButton(graphics, screenWidth >> 1, (titleHeight >> 1) - titleSlide, titleWidth, titleHeight, false);
            fonts[fontIndex].drawString(graphics, labels[0], screenWidth >> 1, (titleHeight >> 1) - titleSlide, Graphics.HCENTER | Graphics.VCENTER);
        }
        // A box release counts as a tap only if the pointer moved less than 10 px vertically, so a
        // drag is not read as a selection.
        // Without the title the box is drawn lower by the scroll offset, and is tested there.
        int boxTop = showTitle ? boxY : boxY + scroll;
        if (isTapInside(boxX, boxTop, boxWidth, boxHeight) && ResourceLoader.abs(pointerStartY - pointerY) < 10) {
            pendingAction = 53;
            exitPending = true;
        }
        if (scrollBarVisible) {
            if (isTouchInside(boxX, boxTop, boxWidth, boxHeight)) {
                // While dragging inside the box, dragScroll tracks the total vertical drag; it is added
                // to scrollFixed and reset only once the drag is released.
                dragScroll = pointerY - pointerStartY << 8;
            }
            if (dragReleased) {
                scrollFixed += dragScroll;
                dragScroll = 0;
            }
        }
    }

    /**
     * Loads four arrow images. A slot that hits OutOfMemoryError stays null, and only the first
     * image sets arrowHeight and can raise maxImageWidth.
     */
    static void loadArrowImages() {
        arrowImages = new Image[4];
        String prefix = "arr";
        for (int i = 0; i < 4; i++) {
            try {
                arrowImages[i] = ResourceLoader.loadImage(prefix + i);
            } catch (OutOfMemoryError ee) {
            }
            if (i == 0 && arrowImages[i] != null) {
                arrowHeight = arrowImages[i].getHeight();

                if (maxImageWidth < arrowImages[i].getWidth()) {
                    maxImageWidth = arrowImages[i].getWidth();
                }
            }
        }
    }

    /**
     * Builds the seven frame sprites from numbered ids 1 to 7, then calls buildGrid once they
     * exist.
     */
    private static void loadFrameSprites() {

        spriteSets = new TileSheet[7];

        String id = "f";

        for (int i = 0; i < spriteSets.length; i++) {
            spriteSets[i] = new TileSheet(id + (i + 1), 3, 1);
        }

        buildGrid();
    }

    /**
     * The inner catches keep whatever was loaded: a load exception leaves bgImage unchanged,
     * and an out-of-memory during copyImage keeps the uncopied image. Only an outer out-of-memory
     * clears it. The frame sprites are loaded whether or not the background succeeded.
     */
    static void loadBackground() {
        String bgName = "bg";

        try {
            try {
                bgImage = ResourceLoader.loadImage(bgName);
            } catch (Exception ignored) {
            }

            try {
                bgImage = copyImage(bgImage);
            } catch (OutOfMemoryError ignored) {
            }

        } catch (OutOfMemoryError ee) {
            bgImage = null;
        }

        loadFrameSprites();
    }

    /**
     * The digit image is a strip of ten equal glyphs, so a 120 px wide strip gives charWidth 12.
     */
    static void loadDigitsImage() {
        try {
            digitFontImage = ResourceLoader.loadImage("cifri");
        } catch (OutOfMemoryError ee) {
        }

        if (digitFontImage != null) {
            charWidth = digitFontImage.getWidth() / 10;
            charHeight = digitFontImage.getHeight();
        }
    }

    /**
     * Switches from the menu to a running game. It releases the menu images first to free memory,
     * marks the current row of the current mode in playedLevels, and shows the mode message. It then
     * loads gameplay art in a fixed order with 23 advanceProgress steps in between. It ends with
     * screenState 2 and nextUiState -1.
     */
    private final void loadGameResources() {
        softKeyImageHalfPressed = null;
        softKeyImage = null;
        menuFrames = null;
        bgImage = null;
        navImage = null;
        cellImages = null;
        titleImage = null;
        overlays = null;
        spriteSets = null;
        playedLevels[gameMode][currentLevel] = true;
        nextUiState = 2;

        // The message id comes from the last index of modeData[2]; a length of 4 gives 26.
        int modeId = 23 + (modeData[2].length - 1);
        // While loading, the message is drawn as an on-screen message under state 5; otherwise it
        // opens as a dialog.
        if (isLoading) {
            screenState = 5;
            startProgress(modeId, 0, dialogY, screenWidth, 2, strings[0][6]);
        } else {
            showLoadingScreen(modeId);
        }

        for (int i = 0; i < 4; i++) {
            advanceProgress(1);
        }

        spriteSets = null;
        overlays = null;

        advanceProgress(1);
        advanceProgress(1);
        advanceProgress(1);
        advanceProgress(1);
        advanceProgress(1);

        createScorePanel();

        advanceProgress(1);

        // createBoard reads the score panel, so scorePanel must already be set here.
        createBoard();

        advanceProgress(1);
        advanceProgress(1);
        loadProgressImages();
        advanceProgress(1);
        advanceProgress(1);

        loadSoftImages();
        advanceProgress(1);

        loadButtonImages();

        advanceProgress(1);
        advanceProgress(1);

        loadMenuSprite();

        advanceProgress(1);
        advanceProgress(1);

        loadResultImages();

        advanceProgress(1);

        loadResultSprites();

        advanceProgress(1);

        loadDigitsImage();

        advanceProgress(1);

        // Loads only the active line image; the other line slots are left null.
        loadLevelIcons(true);
        advanceProgress(1);

        resetMessage();

        playAmbient();
        // With a record present, randomPick is drawn between randomPickMin and randomPickMax
        // before the music check.
        if (hasRecord) {
            randomPick = RandomUtil.randomInt(randomPickMin, randomPickMax);
            checkMusic();
        }
        screenState = 2;
        nextUiState = -1;

        // Outside the loading flow, sleepRemaining gets a deadline 500 ms after now.
        if (isLoading == false) {
            final long start = System.currentTimeMillis();
            sleepRemaining(start + 500L, start);
        }

        logger.info("Game loaded!");
    }

    /**
     * Loads the two progress images without catching errors; progressHeight comes from the first
     * one only when hasProgressImages reports them present.
     */
    private static void loadProgressImages() {
        progressImages = new Image[2];
        for (int i = 0; i < progressImages.length; i++) {
            progressImages[i] = ResourceLoader.loadImage("progress" + i);
        }

        if (hasProgressImages()) {
            progressHeight = progressImages[0].getHeight();
        }
    }

    /**
     * Loads the two menu cell images and stops at the first one missing, leaving menuCellsLoaded
     * false. Slice sizes are computed once, from the first image that loads, and kept across calls
     * because cellFrameInfo is only filled while it is null.
     */
    static void loadMenuImages() {
        cellImages = new Image[2];
        menuCellsLoaded = true;
        for (int i = 0; i < cellImages.length; i++) {
            try {
                cellImages[i] = ResourceLoader.loadImage("mm" + i);
            } catch (Exception e) {
            } catch (OutOfMemoryError ee) {
            }

            if (cellImages[i] == null) {
                menuCellsLoaded = false;
                break;
            }

            if (cellFrameInfo == null) {
                // The target height is passed before the target width.
                cellFrameInfo = makeSliceInfo(cellImages[i], targetHeight,
                                targetWidth);
                cellWidth = cellFrameInfo[0];
                cellHeight = cellFrameInfo[1];
            }
        }
    }

    /**
     * Loads two cell images; an out-of-memory drops the whole array. It then fits a centred row of
     * cells: the count starts at 12 and is capped by how many fit on screen. The do-while always
     * removes at least one cell and keeps removing while the row is wider than the screen less
     * 1/32 of it and two font heights. Example: width 240, cell 16, gap 0, font 12 gives a limit
     * of 209; the count goes to 11 and the width to 176.
     */
    static void initLoadingBar() {

        barSegments = new Image[2];
        String name = null;
        for (int i = 0; i < 2; i++) {
            switch (i) {
            case 0:
                name = "l9";
                break;
            case 1:
                name = "l8";
                break;
            }
            try {
                barSegments[i] = ResourceLoader.loadImage(name);
            } catch (OutOfMemoryError ee) {
                barSegments = null;
                break;
            }

            if (i == 0 && barSegments[0] != null) {
                segmentWidth = barSegments[0].getWidth();
                segmentHeight = barSegments[0].getHeight();
            }
        }

        if (segmentWidth != 0) {
            segmentGap = segmentWidth >> 4;
            if (segmentGap < 1) {
                segmentGap = 1;
            }
            segmentGap = 0;
            segmentCount = 12;
            int maxCells = screenWidth / (segmentWidth + segmentGap);
            if (segmentCount > maxCells) {
                segmentCount = maxCells;
            }
            int fontH = fonts[fontIndex].getHeight();
            int limit = screenWidth - (screenWidth >> 5) - (fontH << 1);
            do {
                segmentCount--;
                segmentRowWidth = (segmentWidth + segmentGap) * segmentCount - segmentGap;
            } while (segmentRowWidth > limit);
            barHeight = segmentHeight + (segmentGap << 1);

            barTop = centerY - (barHeight >> 1);
            // The subtraction runs before the shift, so this is (screenWidth - segmentRowWidth) / 2.
            barLeft = screenWidth - segmentRowWidth >> 1;

        }
    }

    /**
     * Places a full-width board just below the score panel plus layoutGap, at the board's scaled
     * height. It then gives the panel the board's box renderer.
     */
    private static void createBoard() {
        int width = screenWidth;
        int panelY = scorePanel.getOriginY() + scorePanel.getHeight()
                        + layoutGap;
        int height = GameBoard.getTripleCellHeight();

        gameBoard = new GameBoard(0, panelY, width, height);
        scorePanel.setBoxPainter(gameBoard.getBoxDraw());
    }

    static void loadNavImage() {

        try {
            navImage = ResourceLoader.loadImage("nl");
        } catch (OutOfMemoryError ee) {
        }

        if (navImage != null) {
            // shakeOffsetX is derived from softKeyFrameHeight only when the image loaded, so it keeps its old
            // value otherwise.
            shakeOffsetX = fixedPoint(softKeyFrameHeight);
        }
    }

    /**
     * Loads the title image and scales it down to the screen width when it is wider, keeping the
     * aspect ratio; a 300x100 image on a 240 px screen becomes 240x80. shakeOffsetY is set only
     * when an image exists.
     */
    static void loadTitleImage() {

        try {
            try {
                titleImage = ResourceLoader.loadImage(SoundManager.intsToString(titleImageIds));
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError ee) {
            titleImage = null;
        }
        if (titleImage != null) {
            if (titleImage != null && titleImage.getWidth() > screenWidth) {
                titleImage = ResourceLoader.scaleImage(titleImage, 0, 0,
                                titleImage.getWidth(), titleImage.getHeight(),
                                screenWidth,
                                titleImage.getHeight() * screenWidth
                                                / titleImage.getWidth(), 0,
                                true, true);
            }

            shakeOffsetY = fixedPoint(screenHeight);
        }
    }

    /**
     * Maps the raw difficulty byte 5, 4, 3, 0, 1 to 5, 4, 3, 2, 1, and anything else to 0. It then
     * clears the resource cache and sets paddings for that level; a raw 0 gives cellPadding 14,
     * scrollWidth 4 and charSpacing -1. scrollWidth is overwritten later if the scroll arrows
     * load.
     */
    static void setDifficulty() {

        if (levelDifficulty[1] == 5) {
            uiSizeClass = 5;
        } else if (levelDifficulty[1] == 4) {
            uiSizeClass = 4;
        } else if (levelDifficulty[1] == 3) {
            uiSizeClass = 3;
        } else if (levelDifficulty[1] == 0) {
            uiSizeClass = 2;
        } else if (levelDifficulty[1] == 1) {
            uiSizeClass = 1;
        } else {
            uiSizeClass = 0;
        }

        ResourceLoader.clearCache();
        switch (uiSizeClass) {
        case 0:
            cellPadding = 7;
            scrollWidth = 4;
            charSpacing = -1;
            break;
        case 1:
            cellPadding = 10;
            scrollWidth = 4;
            charSpacing = -1;
            break;
        case 2:
            cellPadding = 14;
            scrollWidth = 4;
            charSpacing = -1;
            break;
        case 3:
            cellPadding = 20;
            scrollWidth = 8;
            charSpacing = -3;
            break;
        case 4:
            cellPadding = 20;
            scrollWidth = 8;
            charSpacing = -3;
            break;
        case 5:
            cellPadding = 30;
            scrollWidth = 16;
            charSpacing = -3;
            break;
        }
    }

    /**
     * Does nothing while an action is pending. On out-of-memory it only logs, so borderFrame keeps
     * its previous value.
     */
    final void loadMenuSprite() {
        if (isOptionalArtSkipped()) {
            return;
        }

        try {
            borderFrame = new TileSheet("m0", 3, 3);
        } catch (OutOfMemoryError ee) {
            logSmallHeap();
        }
    }

    /**
     * The first tile image holds three frames side by side, so a 96 px image gives frameWidth 32.
     * An out-of-memory drops the array but keeps sizes already taken from the first image.
     */
    static void loadButtonImages() {
        menuFrames = new Image[2];
        int i = 0;
        try {
            for (; i < 2; i++) {
                menuFrames[i] = ResourceLoader.loadImage("m0" + i);
                if (i == 0 && menuFrames[0] != null) {
                    frameWidth = menuFrames[0].getWidth() / 3;
                    frameHeight = menuFrames[0].getHeight();
                }
            }
        } catch (OutOfMemoryError ee) {
            menuFrames = null;
        }
    }

    private static void loadResultSprites() {
        buttonFrames = new TileSheet[2];
        for (int i = 0; i < buttonFrames.length; i++) {
            buttonFrames[i] = new TileSheet("winlose_kn_" + (i + 1), 2, 1);
        }
    }

    /**
     * Slot 0 holds the win image and slot 1 the lose image; errors from loadImage are not
     * caught here.
     */
    private static void loadResultImages() {
        resultImages = new Image[2];
        for (int i = 0; i < resultImages.length; i++) {
            resultImages[i] = ResourceLoader.loadImage(i == 0 ? "win"
                            : "lose");
        }
    }

    /**
     * scrollWidth ends up as the width of the last arrow that loaded. An out-of-memory drops both
     * arrows and stops, while other exceptions leave that slot null and go on. The body image
     * loads separately either way.
     */
    private static void loadScrollImages() {
        scrollArrows = new Image[2];
        for (int i = 0; i < 2; i++) {
            try {
                scrollArrows[i] = ResourceLoader.loadImage("scroll_arr" + i);

                if (scrollArrows[i] != null) {
                    scrollWidth = scrollArrows[i].getWidth();
                }

            } catch (OutOfMemoryError ee) {
                scrollArrows = null;
                break;
            } catch (Exception ignored) {
            }
        }
        try {
            scrollBody = ResourceLoader.loadImage("scroll_body");
        } catch (OutOfMemoryError ee) {
        } catch (Exception ee) {
        }
    }

    /**
     * Reallocates iconImages on every call, so any earlier line images are dropped. Slots 2, 3 and 4
     * are never loaded. levelIconWidth and levelIconHeight come from the first image that loads, but only
     * while levelIconWidth is still zero, so values from a previous call persist.
     */
    static void loadLevelIcons(boolean activeLineOnly) {
        int[] loadOrder = { 0, 5, 1, 6, 7, 9, 8 };

        iconImages = new Image[10];

        if (activeLineOnly) {
            try {
                iconImages[6] = ResourceLoader.loadImage("l" + 6);
            } catch (OutOfMemoryError ee) {
            }
            return;
        }

        // The loop catches Exception, not Error, so an out-of-memory here propagates to the
        // caller.
        for (int i = 0; i < loadOrder.length; i++) {
            int slot = loadOrder[i];
            try {
                iconImages[slot] = ResourceLoader.loadImage("l" + slot);
            } catch (Exception ignored) {
            }
            if (levelIconWidth == 0) {
                if (iconImages[slot] != null) {
                    levelIconWidth = iconImages[slot].getWidth();
                    levelIconHeight = iconImages[slot].getHeight();
                }
            }
        }
        try {
            selectAnimImage = ResourceLoader.loadImage("l5_0");
        } catch (OutOfMemoryError ee) {
        }
        if (iconImages != null && iconImages[9] != null) {
            dotWidth = iconImages[9].getWidth();
            dotHeight = iconImages[9].getHeight();
        }
        if (iconImages != null && iconImages[6] != null) {
            starWidth = iconImages[6].getWidth();
            starHeight = iconImages[6].getHeight();
        }
    }

    /**
     * Skipped while an action is pending. The two extra soft images load only if the first one
     * did, and sizes come from the first.
     */
    final void loadSoftImages() {

        if (isOptionalArtSkipped()) {
            return;
        }

        try {
            softKeyImage = ResourceLoader.loadImage("soft0_1");
        } catch (OutOfMemoryError ee) {
        }

        if (softKeyImage != null) {
            softKeyImageWidth = softKeyImage.getWidth();
            // One soft-key frame is the image height divided by softKeyFrameCount; 40 px with 2
            // frames gives 20. The cell margin is a fifth of the button width.
            softKeyFrameHeight = softKeyImage.getHeight() / softKeyFrameCount;

            softKeyMargin = softKeyImageWidth / 5;
            softKeyTapMarginX = softKeyImageWidth;
            softKeyTapMarginY = softKeyFrameHeight;
            // Difficulty 5 removes both the button gap and the footer padding.
            if (uiSizeClass == 5) {
                softKeyTapMarginX = softKeyTapMarginY = 0;
            }
            try {
                softKeyImageHalfPressed = ResourceLoader.loadImage("soft0_2");
            } catch (OutOfMemoryError ee) {
                logSmallHeap();
            }
            try {
                softKeyImagePressed = ResourceLoader.loadImage("soft0_3");
            } catch (OutOfMemoryError ee) {
                logSmallHeap();
            }
        }
    }

    /**
     * Loads the game background only once, while the field is null, with the same fallback rules
     * as loadBackground. The title image is reloaded on request.
     */
    static void loadGameBackground(boolean initTitleImage) {
        if (gameBackground == null) {
            try {
                try {
                    gameBackground = ResourceLoader.loadImage(SoundManager.intsToString(gameBackgroundIds));
                } catch (Exception ignored) {
                }
                try {
                    gameBackground = copyImage(gameBackground);
                } catch (OutOfMemoryError ee) {
                }
            } catch (OutOfMemoryError ee) {
                gameBackground = null;
            }
        }

        if (initTitleImage) {
            loadTitleImage();
        }
    }

    /**
     * modeData[imageSet] holds two key groups split by a negative entry; the code expects one
     * separator right after the first group. With percentage set, the cache is reallocated and the
     * first group is preloaded. Otherwise the second group loads into the existing cache. Example:
     * {3,5,-1,2,7,9} gives low {3,5} and high {2,7,9}.
     */
    private final void loadLevelImages(int imageSet, boolean percentage) {
        int count;
        if (imageCache == null || percentage) {
            imageCache = new Image[imageSlotCount];
        }
        int[] levelKeys = modeData[imageSet];
        if ((count = levelKeys.length) <= 0) {
            return;
        }

        int lowCount = 0;
        int highCount = 0;
        int[] levelKeysLow = null;
        int[] levelKeysHigh = null;
        boolean low = true;
        int n;
        for (n = 0; n < count; n++) {
            if (levelKeys[n] < 0) {
                low = false; // -1 separates the two groups
            } else {
                if (low) {
                    lowCount++;
                } else {
                    highCount++;
                }
            }
        }

        if (lowCount > 0) {
            levelKeysLow = new int[lowCount];
            System.arraycopy(levelKeys, 0, levelKeysLow, 0, lowCount);
        }

        if (highCount > 0) {
            levelKeysHigh = new int[highCount];
            // The high group starts one past the separator, at index lowCount + 1.
            System.arraycopy(levelKeys, lowCount + 1, levelKeysHigh, 0,
                            highCount);
        }

        // If the chosen group is empty its array is null, but n is then 0, so the loop never reads
        // it.
        n = (percentage) ? lowCount : highCount;
        levelKeys = (percentage) ? levelKeysLow : levelKeysHigh;
        for (int i = 0; i < n; i++) {
            switch (imageSet) {
                // for loading screen bar
            case 1:
                advanceProgress(1);
                break;
            case 2:
                advanceProgress(1);
                break;
            }

            // Progress has already advanced for this key; keys outside the cache and slots already
            // filled are skipped.
            if (levelKeys[i] >= imageCache.length) {
                continue;
            }

            if (imageCache[levelKeys[i]] == null) {
                if (percentage) {
                    loadSpriteImage(levelKeys[i]);
                } else {
                    loadSpriteImage(levelKeys[i]);
                }
            }
        }
    }

    /**
     * Splits the level resource into 7-byte records; a trailing partial record is ignored by the
     * integer division.
     */
    private static void loadLevelData() {
        byte[] data = ResourceLoader.readBytes(SoundManager.intsToString(dataResourceIds), -1);
        int count = data.length / 7;

        levelWidths = new short[count];
        levelHeights = new short[count];
        levelDifficulty = new short[count];
        levelFlags = new short[count];
        levelScores = new short[count];
        levelTimes = new short[count];
        levelTypes = new byte[count];

        int idx = 0;

        // each level record is 7 bytes long
        for (int n = 0; n < count; n++) {
            // The first five bytes are read unsigned (0..255); time and type keep the signed byte
            // value.
            levelWidths[n] = (short) (data[idx++] & 0xff);
            levelHeights[n] = (short) (data[idx++] & 0xff);
            levelDifficulty[n] = (short) (data[idx++] & 0xff);
            levelFlags[n] = (short) (data[idx++] & 0xff);
            levelScores[n] = (short) (data[idx++] & 0xff);
            levelTimes[n] = data[idx++];
            levelTypes[n] = data[idx++];
            // imageSlotCount only grows; types 0, 3 and 1 leave it at 4.
            if (imageSlotCount <= levelTypes[n]) {
                imageSlotCount = levelTypes[n] + 1;
            }
        }

    }

    /**
     * Reads all text groups, or quits and returns when the resource is missing. For groups 1 and 2
     * it records the widest string in the current font as menuWidth and secondMenuWidth.
     */
    private static void loadMenuTexts() {
        strings = ResourceLoader.readStrings(SoundManager.intsToString(textResourceIds));

        if (strings == null) {
            NET_Lizard.quit();
            quitRequested = true;
            return;
        }

        for (int id = 1; id <= 2;) {
            int maxWidth = 0;
            String[] group = strings[id];
            for (int n = 0; n < group.length; n++) {
                int width = fonts[fontIndex].stringWidth(group[n]);
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
            // id is incremented inside the switch, which is what ends the loop after group 2.
            switch (id++) {
            case 1:
                menuWidth = maxWidth;
                break;
            case 2:
                secondMenuWidth = maxWidth;
                break;
            }
        }
    }

    /**
     * Adds steps, clamps at totalSteps, and derives the percent and bar width from it; 10 of 40
     * steps with progressWidth 200 gives 25% and 50 px. It then repaints and sleeps 7 ms. If 5 ms or less
     * has passed since the previous call, it tops that gap up to 5 ms.
     */
    private final void advanceProgress(int steps) {
        if (totalSteps == 0) {
            return;
        }

        stepsDone += steps;
        if (stepsDone > totalSteps)
         {
            stepsDone = totalSteps;
        }
        if (debugOverlay) {
            System.out.println(stepsDone);
        }
        loadPercent = stepsDone * 100 / totalSteps;
        progressFill = (stepsDone * progressWidth) / totalSteps;
        this.refreshFrame();

        try {
            Thread.sleep(7);
        } catch (Exception e) {
        }

        final long newTime = System.currentTimeMillis();
        long difference = newTime - lastFrameTime;
        if (difference <= 5) {
            try {
                Thread.sleep(5 - difference);
            } catch (Exception e) {
            }
        }

        lastFrameTime = newTime;
    }

    /**
     * Prints the first keyCount entries of keyBuffer, only when verboseInput is set.
     */
    private void dumpKeyPresses(String label) {
        if (!verboseInput) {
            return;
        }
        System.out.print(label + ". Pressed:[");
        for (int i = 0; i < keyCount; i++) {
            if (i > 0) {
                System.out.print(", ");
            }
            System.out.print(keyBuffer[i]);
        }
        System.out.println("]");
    }

    /**
     * Runs one loading step per call, numbered 0 to 7; other numbers do nothing.
     */
    static void onLoadStep(int step) {
         switch (step) {
         case 0: {
            // Step 0 allocates the per-mode tables, each mode sized by getRowLength, and must run
            // before anything indexes them by mode and row.
            levelsPerMode = new int[modeCount];
            totalLevels = 0;
            playedLevels = new boolean[modeCount][];
            bestScores = new int[modeCount][];
            starGrid = new int[modeCount][];
            bestTimes = new long[modeCount][];
            for (int i = 0; i < modeCount; i++) {
               levelsPerMode[i] = getRowLength();
               playedLevels[i] = new boolean[levelsPerMode[i]];
               bestScores[i] = new int[levelsPerMode[i]];
               starGrid[i] = new int[levelsPerMode[i]];
               bestTimes[i] = new long[levelsPerMode[i]];
               totalLevels += levelsPerMode[i];
            }
            // With 3 modes of 10 rows each, optionsRecordSize is 11 + 30 + 6 = 47.
            optionsRecordSize = 11 + totalLevels + (modeCount << 1);
            break;
         }
         case 1: {
            // The sound manager is created only once, then state block 0 is loaded.
            if (SoundManager.instance == null) {
               SoundManager.initWith(NET_Lizard.engine);
            }
            loadState((byte) 0);
            break;
         }
         case 2:
            GameBoard.initCellSizeFromImage();
            break;
         case 3:
         {
            itemOrder = new int[modeCount];
            for (int i = 0; i < modeCount; i++) {
               // Subtracting the negation adds, so mode i gets 20000 + 5000*i: 20000, 25000, 30000
               // and so on.
               itemOrder[i] = 20000-(-(i * 5000));
            }
            // bounceAmplitude is half the current font height.
            bounceAmplitude = fonts[fontIndex].getHeight() >> 1;
            break;
         }
         case 4:
            initSound();
            break;
         case 5:
         {
            loadScrollImages();
         } break;
         case 6: {
            countHeadFiles();
            loadArrowImages();
         }	break;
         case 7: {
           // Step 7 loads state block 1, after the tables from step 0 exist.
           loadState((byte) 1);
         }
         }
    }

    /*
     * Runs a J2ME game canvas. A per-frame update step advances animation, view, messages, timers,
     * board input and components. Blocking menu and message loops poll a pending command code, move a
     * cursor through a table-driven menu graph and redraw every pass until a choice ends the loop.
     * Nearly all state is static and shared between the update, menu, paint and loading paths, so
     * values such as screenState, fadeDelay and backdropHidden set on one path gate what the others
     * do. Painting is shifted by the key-driven drag offsets and can go through an off-screen buffer
     * that is chosen once.
     */

    /**
     * Almost every field is static and so shared by all instances and static helpers; only the buffer,
     * its graphics, gridCells and busy belong to an instance.
     */

	/**
	 * Order matters: animation and view update run even while the result is shown, but messages,
	 * timers, input and the board run only otherwise, and components plus the level-end check wait
	 * until fadeDelay has run out.
	 */
	private final void update(int elapsedMs)
	{
		if (demoMode || gamePaused) return;

		updateCount++;
		advanceAnimation(elapsedMs); // update animation

		rotateView(swayStep, bounceAmplitude);

		if (resultShown) return;

		showNextMessage();

		updateTimers(elapsedMs);

		// pointer taps on the board
		handleBoardTouch();
		// The board is updated before the leader and rendered to its buffer afterwards, so the buffer
		// shows this frame's state.
		gameBoard.update(elapsedMs);
		ScorePanel.advanceLeader(elapsedMs);
		gameBoard.repaintBuffer();

		// Keeps currentScore from going past scoreLimit.
		if (currentScore > scoreLimit)
		{
			currentScore = scoreLimit;
		}

		// nothing more while the fade delay runs
		if (fadeDelay > 0) return;

		// update components
		tickComponents(elapsedMs);
		refreshView();
	}

	/**
	 * Passes the same elapsed time to every component in array order.
	 */
	private static void tickComponents(long elapsedMs)
	{
		if (overlays == null) return;

		// call each component's update
		for (int i = 0; i < overlays.length; i++)
			overlays[i].update(elapsedMs);
	}

	private final void refreshView()
	{
		// check if need advance to the next level
		checkLevelEnd();
	}

	/**
	 * Skipped during a fade and whenever the end, the result, blocked input or a hidden backdrop is
	 * active.
	 */
	private static void handleBoardTouch()
	{
		if (fadeDelay > 0) return;

		if (gamePaused || resultShown || inDialog || backdropHidden) return;

		// check if the board has been pressed
		if (isPointerIn(gameBoard.getOffsetX(), gameBoard.getOffsetY(), gameBoard.getBoardWidth(), gameBoard.getBoardHeight()))
		{
			// The press is passed in board-relative coordinates by subtracting the board origin
			// from the pointer values.
			gameBoard.handleRelease(anchorX - gameBoard.getOffsetX(), pointerY - gameBoard.getOffsetY());
			// Setting clockRunning is what makes updateTimers start adding to boardElapsed, so that
			// timer only runs after the board has been pressed once.
			clockRunning = true;
		}

		// reset the input state
		resetInput();
	}

	static void decayShakeX()
	{
		if (shakeOffsetX == 0)
			return;

		// reduce the shake value
		shakeOffsetX -= shiftRight(shakeOffsetX, 3);

		// reset the drawing coordinate to zero if it is really small.
		if (shakeOffsetX > -snapThreshold && shakeOffsetX < snapThreshold)
			shakeOffsetX = 0;
	}

	static void decayShakeY()
	{
		if (shakeOffsetY <= 0)
			return;

		// reduce the shake value
		shakeOffsetY -= shiftRight(shakeOffsetY, 2);

		// reset the drawing coordinate to zero if it is really small.
		if (shakeOffsetY < snapThreshold && -shakeOffsetY > -snapThreshold)
			shakeOffsetY = 0;
	}

	/**
	 * Shows the next pending message in a text box and marks it as shown.
	 */
	private final void showNextMessage()
	{
		// Messages are shown only while backdropHidden is set, and the flag is cleared at the end,
		// so each message needs the flag raised again.
		if (!backdropHidden)
			return;

		if (hintIndex >= totalMessages)
			return;

		// screenState is 12 while the box is up and set to 2 once it is closed.
		screenState = 12;
		messageTimer = 360;

		int height = centerY;

		if (tallPanel)
		{
			// Tall panels take three quarters of the screen height, e.g. 320 gives 320 - 80 = 240.
			height = screenHeight - (screenHeight >> 2);
		}

		// Portrait screens use the full width; landscape ones use the height plus half the extra
		// width, e.g. 320x240 gives 240 + 40 = 280 wide, so left = 20.
		int width = screenWidth < screenHeight ? screenWidth : screenHeight + ((screenWidth - screenHeight) >> 1);
		int left = (screenWidth - width) >> 1;
		int top = (screenHeight - height) >> 1;
		// Message texts live in strings rows 17 onward, one row per message index.
		int index = 17 + hintIndex;
		String text = "";

		// Indexes above 2 leave the text empty, so nothing is shown but the index still advances
		// below.
		switch (hintIndex)
		{
		case 0:
			text = strings[index][0] + "\r\n" + strings[index][1];
			break;
		case 1:
			text = strings[index][altText ? 1 : 0];
			break;
		case 2:
			text = strings[index][0];
			break;
		}

		if (text != null && text.length() > 0)
		{
			showText(text, left, top, width, height, true, true, true, 128, false, true);
			// runTextBox is called while the box is up; afterwards the menu text and message image
			// are dropped.
			runTextBox();
			clearMenuText();
			messageImage = null;
			screenState = 2;
		}

		hintIndex++;

		if (hintIndex >= totalMessages)
		{
			hintEnabled = true;
		}

		backdropHidden = false;
	}

	/**
	 * Advances the animation: finds the longest row of the active frame map, steps the frame counters
	 * and ticks the per-row delays.
	 */
	static void advanceAnimation(long elapsedMs)
	{
		if (animFrames == null) return;

		// A pending cooldown uses up the whole elapsed time and returns, so no frame steps during
		// the pause.
		if (cooldownMs > 0) // check delay
		{
			cooldownMs -= elapsedMs;

			return;
		}

		// find the length of animation
		int cycleLength = 0;
		int[][] frameMap = null;

		// cycleLength ends as the longest row among the first pauseAnimCount rows of the active frame map, which
		// sets the cycle length.
		for (int i = 0; i < pauseAnimCount; i++)
		{
			frameMap = animationPhase ? repeatFrameMap : firstFrameMap;

			if (cycleLength < frameMap[i].length)
				cycleLength = frameMap[i].length;
		}

		// change frame
		animFrame++;

		// After a full cycle the frame resets, a 2000 ms pause starts and repeatFrameMap becomes the
		// active map.
		if (animFrame >= cycleLength)
		{
			animFrame = 0;
			cooldownMs = 2000;
			animationPhase = true;
		}

		frameIndex++;

		// Stepping wraps to 1, not 0, so index 0 is never reached this way; e.g. frameTotal 4
		// gives 1, 2, 3, 1.
		if (frameIndex >= frameTotal)
			frameIndex = 1;

		// skip missing frames
		if (animFrames[frameIndex] == null)
		{
			frameIndex = 1;
		}

		// check delays
		if (frameDelays == null) return;

		// Delays count down once per call, not per millisecond, and stop at zero.
		for (int i = 0; i < pauseAnimCount; i++)
		{
			if (frameDelays[i] > 0)
				frameDelays[i]--;
		}
	}

	public static void updateTimers(int elapsedMs)
	{
		if (resultShown) return;

		// During a fade the play timers do not advance.
		if (fadeDelay > 0) // check if it is in delay
		{
			fadeDelay -= elapsedMs;

			if (fadeDelay <= 0)
			{
				showResult();
			}

			return;
		}

		long elapsedMillis = 0;

		// update the timer
		if (baseTick == 0)
		{
			baseTick = System.currentTimeMillis();
		}
		else
		{
			long now = System.currentTimeMillis();
			elapsedMillis = now - baseTick;
			// Equivalent to baseTick = now; the interval between calls is what gets added below.
			baseTick += elapsedMillis;
		}

		if (clockRunning)
		{
			boardElapsed += elapsedMillis;
		}

		// Total time is kept as an int, while boardElapsed only grows after the first board press.
		elapsedTotal = (int)(elapsedTotal + elapsedMillis);
	}

	//**************************Menu*******************************************************************************************************
	/**
	 * Sets up a menu and resets its page and cursor.
	 * @param nodes  menu table; {@code nodes[page][0]} is the node type, {@code [2]} the item count,
	 *               {@code [3]} the selected item and {@code [4 + item]} the node each item leads to
	 * @param itemList item labels
	 * @param x  left edge of the items
	 * @param y  top edge of the list
	 * @param width  width of the items
	 * @param height  value kept as the list height
	 * @param itemHeight  height of one item
	 * @param itemGap  gap between items
	 * @param mirror  when true the panel background is drawn and Back leaves the menu
	 */
	public final void initMenu(int nodes[][], String itemList[], int x, int y, int width, int height, int itemHeight, int itemGap, boolean mirror)
	{
		// store the arguments
		this.resetInputFlags();

		// Dropped so a command left over from an earlier screen is not acted on by the new menu.
		pendingAction = 0;

		menuGraph = nodes;
		itemNames = itemList;
		itemBaseX = x;

		listTop = y;
		listTopCopy = y;

		menuItemWidth = width;
		itemOffsetX = width >> 1;
		listHeight = height;
		menuItemHeight = itemHeight;
		itemSpacing = itemGap;

		// set current page and cursor to default value
		currentNode = 0;
		// The cursor starts on the item stored for node 0.
		focusedIndex = this.menuGraph[currentNode][3];

		inPauseMenu = mirror;
		layoutMenuPage();
	}

	/**
	 * Clears the active menu state.
	 */
	public static void clearMenu()
	{
		// Clearing menuGraph makes paintMenu return at once until initMenu runs again.
		listHeight = 0;
		menuItemWidth = 0;

		menuGraph = null;
		itemNames = null;

		navImage = null;
	}

	public static void paintMenu(Graphics g)
	{
		if (menuGraph == null) return;

		g.setClip(0, 0, screenWidth, screenHeight);

		// draw background
		if (inPauseMenu)
		{
			// In this mode the whole screen gets the panel background instead of the drawn
			// background and title.
			fonts[0].setText("0");
			drawPanel(g, 0, 0, screenWidth, screenHeight, 8760, 229);
		}
		else
		{
			drawBackground(g);

			int top = 0; // reset padding

			// draw title
			if (titleImage != null)
			{
				// check padding
				int offset = (listTop - (arrowHeight + 2) - titleImage.getHeight()) >> 1;

				if (offset > 0)
				{
					top += offset;
				}
			}

			if (!isIconMenu())
			{
				drawTitle(g, screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
			}
		}

		if (isIconMenu())
		{
			// draw the option menu
			drawIconMenu(g);
		}
		else
		{
			// draw selectable menu items
			int y = listTop; // top padding
			int step = menuItemHeight + itemSpacing;
			int x = itemBaseX;

			if (hasPageMessage())
			{
				drawMessage(g, y);
				y += messageBoxHeight + itemSpacing;
			}

			// overflowFlag means the list needs scrolling: it enables the arrows, the hold areas
			// and dragging.
			if (overflowFlag)
			{
				// check up command
				if (isHoldInside(0, 0, screenWidth, y))
				{
					pendingAction = 50;
				}

				checkScrollPointer:
				{
					// check if user is dragging over the list
					if (isTouchInside(0, y, screenWidth, listViewHeight))
					{
						// check scrolling
						if (scrollDelta == 0)
						{
							// check if user selects an item
							focusedIndex = (byte)(firstVisibleItem + ((pointerY - y) / step));
						}

						scrollDelta = pointerStartY - pointerY;

						// check max offset from user
						int maxValue = step * firstVisibleItem + step - itemSpacing;
						// maxValue and minValue limit dragging so the list cannot be pulled beyond
						// its first or last item.
						int minValue = step * (menuGraph[currentNode][2] - firstVisibleItem) + step - itemSpacing - itemSpacing;

						// not to allow overflow or underflow
						if (scrollDelta > maxValue)
						{
							scrollDelta = maxValue;
						}

						if (scrollDelta < -minValue + listViewHeight)
						{
							scrollDelta = -minValue + listViewHeight;
						}

						// Leaving the block here skips the reset below, so the drag offset stays
						// in effect while the touch lasts.
						break checkScrollPointer;
					}
					else if (scrollDelta != 0)
					{
						// get new page offset
						firstVisibleItem += (-scrollDelta / step);

						// not to allow underflow
						if (firstVisibleItem < 0) firstVisibleItem = 0;

						// not to allow overflow
						if (firstVisibleItem > menuGraph[currentNode][2] - visibleCount) firstVisibleItem = (byte)(menuGraph[currentNode][2] - visibleCount);
					}

					scrollDelta = 0;
				}
			}
			else
			{
				scrollDelta = 0;
			}

			// update menu size
			int n = visibleCount; // iterate sizes
			int j = firstVisibleItem; // start iteration
			int i;

			if (overflowFlag)
			{
				// draw up button
				drawArrow(g, 0, itemBaseX + itemOffsetX, y - 0 - 3, borderWidth, borderHeight, false, arrowHeight);
			}

			// Clips drawing to the list area with a one-pixel margin so scrolled items do not
			// overdraw the arrows.
			g.setClip(0, y - 1, screenWidth, listViewHeight + 2);

			// draw items
			if (scrollDelta == 0)
			{
				for (i = 0; i < n; i++, j++, y += step)
				{
					// draw new item and check if it is selected
					drawMenuItem(g, x, y, menuItemWidth, j, j == focusedIndex);
				}
			}
			else
			{
				// While dragging, items are drawn from item 0 shifted by the drag, stopping once
				// past the list bottom or the item count.
				for (i = y + scrollDelta - firstVisibleItem * step, j = 0; (i < listTop + listViewHeight) && (j < menuGraph[currentNode][2]); i += step, j++)
				{
					drawMenuItem(g, x, i, menuItemWidth, j, j == focusedIndex);
				}

				// check size
				y += listViewHeight + itemSpacing;
			}

			// update
			g.setClip(0, 0, screenWidth, screenHeight);
			i = y - itemSpacing;

			if (overflowFlag)
			{
				// draw down button
				drawArrow(g, 1, itemBaseX + itemOffsetX, i + 0 + 3, borderWidth, borderHeight, false, arrowHeight);

				// check down command
				if (isHoldInside(0, i, screenWidth, screenHeight - i)
						&& !isTouchInside(0, screenHeight - (softKeyFrameHeight + softKeyTapMarginY), softKeyImageWidth + softKeyTapMarginX, softKeyFrameHeight + softKeyTapMarginY)
						&& !isTouchInside(screenWidth - (softKeyImageWidth + softKeyTapMarginX), screenHeight - (softKeyFrameHeight + softKeyTapMarginY), softKeyImageWidth + softKeyTapMarginX, softKeyFrameHeight + softKeyTapMarginY))
				{
					pendingAction = 56;
				}
			}
		}

		drawCursor(g);

		drawSoftKeys(g, 0, (currentNode == 0) ? 1 : 2);
	}

	/**
	 * Runs the menu loop until an entry is chosen.
	 * @return the chosen node, -1 when the menu is left with Back, or 0 when the time limit has passed.
	 */
	private final int runMenuLoop()
	{
		long elapsedMs;

		for (long lastTime = System.currentTimeMillis(); ;) // loop until an entry is chosen
		{
			// check play time
			if (lastPlatformTime > 0 && (System.currentTimeMillis() - lastPlatformTime) > timeoutMs)
			{
				demoMode = inLoop = false;
				quitRequested = true;

				return 0;
			}

			elapsedMs = System.currentTimeMillis() - lastTime;
			lastTime += elapsedMs;

			dialogTimer++; // timer

			rotateView(swayStep, bounceAmplitude);

			// Eases inputState toward 0 on every pass.
			inputState = approach(inputState, 2, 0);

			decayShakeX();
			decayShakeY();

			tickComponents(elapsedMs);

			if (drawTitleRequested)
			{
				refreshFrame();
			}

			ResourceLoader.process();

			// check for commands
			switch (pendingAction)
			{
			// Back: at node 0 it goes to node 3, listed child nodes return to node 0, node 2 goes
			// to node 46, and any other node stays put.
			case -7:
			case 35:

				flashSoftKey(pendingAction);

				pendingAction = 0;

				// return
				if (inPauseMenu)
				{
					return -1;
				}
				else if (currentNode == 0)
				{
					currentNode = 3;
				}
				else
				{
					// check current page
					switch (currentNode)
					{
					case 1:
					case 3:
					case 17:
					case 19:
					case 30:
					case 40:
					case 46:
						currentNode = 0;

						break;
					case 2:

						currentNode = 46;

						break;
					}
				}

				// restore the page's selected item
				focusedIndex = menuGraph[currentNode][3];

				layoutText();
				layoutMenuPage();

				break;
			// Select: the focused item is saved in the node first so returning later restores it.
			case -6:
			case -5:
			case 42:
			case 53:

				flashSoftKey(pendingAction);

				pendingAction = 0;

				menuGraph[currentNode][3] = focusedIndex;

				// get the target node
				int target;

				target = menuGraph[currentNode][focusedIndex + 4];

				// in demo mode node 18 leads to node 10 unless unlocked
				if (demoMode && target == 18)
				{
					if (!demoUnlocked)
					{
						target = 10;
					}
				}

				// Targets beyond the table are not menu nodes and are returned to the caller as
				// the result.
				if (target >= menuGraph.length) return target;

				// check the following page
				switch (menuGraph[target][0])
				{
				// Column 0 of the target chooses the action: type 2 may call stepOption, type 1
				// ends the loop when column 2 is set, and type 3 moves to the node stored in
				// column 2 when column 3 is set.
				case 2:

					if (menuGraph[target][3] != 0)
					{
						stepOption(true, 53);
					}

					break;
				case 1:

					// match for specific type
					if (menuGraph[target][2] != 0) return target;

					break;

				case 3:

					if (menuGraph[target][3] != 0)
					{
						// reset the selected item of the page being left
						if (currentNode > 0)
						{
							menuGraph[currentNode][3] = 0;
						}

						// go the new page
						currentNode = menuGraph[target][2];

						// update selected item
						if (demoMode && currentNode == 3)
						{
							menuGraph[currentNode][3] = 1;
						}

						// sync cursor index
						if (currentNode != 0 && menuGraph[currentNode][3] <= 0)
						{
							menuGraph[currentNode][3] = 0;
							focusedIndex = 0;
						}
						else
						{
							focusedIndex = menuGraph[currentNode][3];
						}

						layoutText();
						layoutMenuPage();
					}

					break;
				}

				break;
			// When stepOption does not take the command, control falls through into the down
			// case.
			case -4:
			case 54:

				if (stepOption(true, -4))
				{
					// ignore action
					pendingAction = 0;

					break;
				}

				// not handled: move the cursor instead
			case -2:
			case 56:

				// isRepeatTick decides whether this pass may move the cursor; if not, the command
				// stays pending.
				if (!isRepeatTick()) break;

				if (isIconMenu())
				{
					// iterate all the neighbours
					int dx = pendingAction == -2
							|| pendingAction == 56 ? 0 : 1;
					int dy = (pendingAction == -2 || pendingAction == 56 ? 1 : 0);

					focusedIndex = (byte)findNextSelectable(dx, dy);
				}
				else
				{
					// set next item's animation
					scrollStep = 2;

					// add one to focus index
					focusedIndex++;
				}

				// check cyclic
				if (focusedIndex >= menuGraph[currentNode][2])
				{
					focusedIndex = 0;
					firstVisibleItem = 0;
				}
				else if (focusedIndex - firstVisibleItem >= visibleCount)
				{
					firstVisibleItem++;
				}

				break;
			case -3:
			case 52:

				if (stepOption(false, -3))
				{
					// ignore action
					pendingAction = 0;

					break;
				}

				// not handled: move the cursor instead
			case -1:
			case 50:

				if (!isRepeatTick()) break;

				if (isIconMenu())
				{
					// iterate all the neighbours
					int dx = pendingAction == -1
							|| pendingAction == 50 ? 0 : -1;
					int dy = (pendingAction == -1 || pendingAction == 50 ? -1 : 0);

					focusedIndex = (byte)findNextSelectable(dx, dy);
				}
				else
				{
					// set next item's animation
					scrollStep = -2;

					// reduce one
					focusedIndex--;
				}

				// check cyclic
				if (focusedIndex < 0)
				{
					// Wrapping to the last item also scrolls so it is visible, e.g. 10 items with
					// 4 visible give focus 9 and page offset 6.
					focusedIndex = (byte)(menuGraph[currentNode][2] - 1);
					firstVisibleItem = (byte)(focusedIndex - visibleCount + 1);

					if (firstVisibleItem < 0) firstVisibleItem = 0;
				}
				else if (focusedIndex < firstVisibleItem)
				{
					firstVisibleItem--;
				}

				break;
			}

			pressHandled = true;

			// ignore action if request has been cancelled
			if (cancelRequested)
			{
				pendingAction = 0;
				cancelRequested = false;
			}

			// While spinning, any command is discarded after the frame work above.
			if (isDragging)
			{
				pendingAction = 0;
			}

			// draw the new menu
			refreshFrame();

			// Each pass ends by drawing and then waiting frameDelay.
			ResourceLoader.waitFrame(frameDelay);
		}
	}

	//**********************Surface Paint*****************************************************************************************************
	/**
	 * Loads all the resources for the game, advancing the progress display after each step.
	 */
	private final void loadMenuResources()
	{
		// clear objects
		releaseResources();

		// reset objects
		softKeyImageHalfPressed = null;
		softKeyImage = null;
		menuFrames = null;

		nextUiState = 1;
		// lock the display and other key events
		isLoading = true;
		screenState = 5;

		startProgress(12 + (modeData[1].length - 1), 0, dialogY, screenWidth, 2, strings[0][6]);

		advanceProgress(1);

		loadLevelImages(1, true);

		advanceProgress(1);

		loadNavImage();

		advanceProgress(1);

		loadBackground();

		advanceProgress(1);

		loadButtonImages();
		advanceProgress(1);
		loadTitleImage();
		advanceProgress(1);
		loadSoftImages();
		softKeySlideY = fixedPoint(softKeyFrameHeight);

		advanceProgress(1);
		loadMenuSprite();

		advanceProgress(1);

		randomPick = RandomUtil.randomInt(randomPickMin, randomPickMax);

		playRandomTune();

		advanceProgress(1);

		loadLevelImages(1, false);

		loadMenuImages();

		advanceProgress(1);
		loadDigitsImage();

		advanceProgress(1);
		screenState = 1;
		resetMessage();
		isLoading = false;
		nextUiState = -1;
	}

	//**********************************Text Tip********************************************************************************

	/**
	 * Moves from the grid cell of the focused item in direction {@code (dx, dy)}, wrapping at the edges,
	 * until a cell holding an item is reached, and returns that item.
	 */
	private final int findNextSelectable(int dx, int dy)
	{
		int found = 0;
		int x = 0; // column of cell
		int y; // row of cell

		// get the cell of current item
		for (y = 0; y < gridRows; y++)
		{
			for (x = 0; x < gridColumns; x++)
			{
				// Finds the cell holding the focused item; x and y keep that position for the
				// move.
				if (gridCells[y][x] == focusedIndex)
				{
					found = 1;

					break;
				}
			}

			if (found != 0) break;
		}

		// find the following selectable item along the desired (moving) direction
		do
		{
			// get position of next item
			x += dx;
			y += dy;

			// check for cyclic
			if (x < 0) x = gridColumns - 1;

			if (x >= gridColumns) x = 0;

			if (y < 0) y = gridRows - 1;

			if (y >= gridRows) y = 0;

			// A vertical move onto an empty cell turns into a horizontal search, toward the right
			// from the left half and toward the left otherwise, e.g. x 1 of 4 columns moves right.
			if (gridCells[y][x] < 0 && dx == 0)
			{
				dx = x < (gridColumns >> 1) ? 1 : -1;
				dy = 0;
			}
		}
		while (gridCells[y][x] < 0);

		return gridCells[y][x];
	}

	//**********************************EXTENSION OBJECT*****************************************************************************************

	/**
	 * Sends a random command between 0 and 3 unless soundBlocked is set or the depth is locked.
	 */
	public static final void playRandomTune()
	{
		if (soundBlocked || resumeState != 0)
			return;

		try
		{
			// nextInt % 4 lies in -3 to 3, so the absolute value gives 0 to 3.
			int command = Math.abs(NET_Lizard.instance.random.nextInt() % 4);

			playMenuTune(command);
		}
		catch (Exception ex)
		{
		}
	}

	final static Image copyImage(Image source)
	{
		if (source == null)
			return null;

		// create buffer
		Image image = Image.createImage(source.getWidth(), source.getHeight());
		Graphics g = image.getGraphics();

		// init buffer color
		g.setColor(0);
		g.fillRect(0, 0, source.getWidth(), source.getHeight());

		// The TOP | LEFT anchor places the source at the copy's corner.
		g.drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);

		return image;
	}

	/**
	 * Scrolls the view with the W, A, S and D keys, keeping it inside the screen.
	 *
	 * @param keyCode
	 */
	final void handleKey(int keyCode)
	{
		if (!Engine.scrollEnabled || Engine.keyRepeatLocked) return;

		// The lock is set before handling, so only one key is handled until the lock is cleared
		// again.
		Engine.keyRepeatLocked = true;

		switch (keyCode)
		{
		case 119: // KEY_W
			// Each press moves the view by one view height or width; offsets stay between view
			// size minus screen size and 0, e.g. a 640 screen with a 320 view keeps Y between -320
			// and 0.
			dragOffsetY += getCanvasHeight(); // move the viewer's y-coordinate position

			// check if it has reached the bound
			if (dragOffsetY > 0)
			{
				// set the position to zero
				dragOffsetY = 0;

				break;
			}

			break;
		case 115: // KEY_S

			dragOffsetY -= getCanvasHeight(); // move the viewer's y-coordinate position

			// check if it has reached the bound
			if (dragOffsetY < getCanvasHeight() - Engine.screenHeight)
			{
				// set the bound value
				dragOffsetY = getCanvasHeight() - Engine.screenHeight;

				break;
			}

			break;
		case 97: // KEY_A

			dragOffsetX += getCanvasWidth();

			// check if it has reached the bound
			if (Engine.dragOffsetX > 0)
			{
				// set the position to zero
				Engine.dragOffsetX = 0;

				break;
			}

			break;
		case 100: // KEY_D

			Engine.dragOffsetX -= getCanvasWidth();

			// check if it has reached the bound
			if (Engine.dragOffsetX < getCanvasWidth() - Engine.screenWidth)
			{
				// set the bound value
				Engine.dragOffsetX = getCanvasWidth() - Engine.screenWidth;

				break;
			}

			break;
		}
	}

	static String getBlankString()
	{
		return "";
	}

	static final void resetInputFlags()
	{
		// dragReleased is cleared only if a spin was active.
		if (isDragging)
		{
			dragReleased = false;
		}

		releasePending = false;
		isDragging = false;

		// drawingHelp is set again on every reset.
		drawingHelp = true;

		if (hasCustomMenu)
		{
			menuOpen = false;
		}
	}

	public final void paint(Graphics g)
	{
		// check if it is busy
		if (busy) return;

		// exception catch to ensure no crash occurs
		try
		{
			// calculate the translation
			if (scrollEnabled)
			{
				g.translate(dragOffsetX, dragOffsetY);
			}

			// decide once whether to draw through an own buffer
			if (bufferMode < 0)
			{
				bufferMode = 0;

				// Decided on the first paint only: the own buffer is used only on a fly device
				// that is not double buffered.
				if (isFlyDevice() && !isDoubleBuffered())
				{
					bufferMode = 1;
				}
			}

			if (bufferMode > 0)
			{
				// create new buffer
				if (bufferImage == null)
				{
					// The buffer and its graphics are created once at screen size and reused for
					// later frames.
					bufferImage = Image.createImage(screenWidth, screenHeight);
				}

				// get graphics object
				if (this.graphics == null)
				{
					this.graphics = bufferImage.getGraphics();
				}

				renderFrame(this.graphics);
				g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				renderFrame(g);
			}
		}
		catch (Exception e)
		{
		}
	}

	public final void renderFrame(Graphics g)
	{
		if (busy) return;

		// When the orientation warning is drawn, the frame is skipped and input flags are not
		// reset.
		if (showOrientationWarning(g, 0, fonts[0])) return;

		drawScreen(g);
		// Input flags are reset after every drawn frame, so holds and spins only last until the
		// next paint.
		resetInputFlags();
	}

    /*
     * Runs the game's main thread and draws every screen on one canvas. run() loads fonts, texts and
     * level data and shows the intro and loading screens. It then alternates between the menus and a
     * per-frame command, update and redraw loop until quitRequested is set. Nearly all state lives in
     * static fields shared by run(), drawScreen() and the pointer handlers, and screenState chooses what
     * drawScreen() draws. Options and the continue state are written by saveState and read back by
     * loadState in exactly the reverse order, and sound starts lazily the first time music or an
     * effect is requested.
     */

	/**
	 * Overlays from OptionStore and GameStatus take over the whole frame when they return true. A
	 * pending clearScreen paints white for one frame only. Otherwise screenState picks the screen,
	 * and an unknown state draws nothing. Any exception is printed and that frame is dropped
	 * instead of propagating.
	 */
	public final void drawScreen(Graphics g) {
		try {
			if (OptionStore.drawOverlay(g)) {
				return;
			}
			if (GameStatus.paintStatus(g)) {
				return;
			}
			// clearScreen is a one-shot request and is reset here, so only the next frame is
			// blanked.
			if (clearScreen) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				clearScreen = false;
				return;
			}

			switch (screenState) {
				case 1:
				{
					// While the pause menu is open over a running game, the game is drawn
					// underneath it first.
					if (gamePaused) {
						drawGameScreen(g);
					}
					paintMenu(g);
					break;
				}

				case 2:
				{
					drawGameScreen(g);
					// Logs two timings taken in run(): paintTime spans refreshFrame, and logicTime
					// spans from frame start to draw start.
					if (debugOverlay) {
						logger.info("P: " + paintTime + ", M: " + logicTime);
						break;
					}
					return;
				}

				case 3:
				{
					// Fully faded means nothing is drawn for this state; partial fades darken the
					// whole screen over the content.
					if (fadeAlpha >= 255) {
						break;
					}
					drawTitleArt(g);
					if (fadeAlpha > 0 && fadeAlpha < 255) {
						GameCanvas.fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
						break;
					}
					return;
				}

				case 4:
				{
					if (fadeAlpha >= 255) {
						break;
					}
					drawTitleArea(g, 0, 0, screenWidth, screenHeight, 0x2238);
					if (fadeAlpha > 0 && fadeAlpha < 255) {
						GameCanvas.fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
						break;
					}
					return;
				}

				case 5:
				{
					g.setClip(0, 0, screenWidth, screenHeight);
					drawLoadingScreen(g);
					break;
				}

				case 6:
				{
					drawIconMenu(g);
					break;
				}

				case 8:
				{
					drawTitleArea(g, 0, 0, screenWidth, screenHeight, 0x2238);
					drawDialog(g);
					// A tap anywhere on the dialog queues pendingAction 53 and marks an exit as
					// pending.
					if (isTapInside(0, 0, screenWidth, screenHeight)) {
						pendingAction = 53;
						exitPending = true;
						break;
					}
					return;
				}

				case 12:
				{
					paintText(g);
					break;
				}

				case 13:
				{
					g.setClip(0, 0, screenWidth, screenHeight);
					drawBackground(g);

					// The box fits the widest line plus cellPadding on each side. For example,
					// lineHeight 12, spacing 2, three lines and padding 4 give a height of
					// 14*3+2+8 = 52, and the box is centred by halving the free space.
					byte font = fontIndex;
					int lineHeight = fonts[font].getHeight();
					int spacing = fonts[font].lineSpacing;
					int lines = labels.length;
					int boxWidth = labelWidth + (cellPadding << 1);
					int boxHeight = (lineHeight + spacing) * lines + spacing + (cellPadding << 1);
					int boxX = (screenWidth - boxWidth) >> 1;
					int boxY = (screenHeight - boxHeight) >> 1;
					drawFrame(g, boxX, boxY, boxWidth, boxHeight);

					int textTop = boxY + (cellPadding + spacing);
					// lineY starts at the middle of the first line because each line is drawn
					// vertically centred.
					int lineY = textTop + (lineHeight >> 1);
					for (int i = 0; i < lines; i++) {
						fonts[font].drawString(g, labels[i], centerX, lineY, Graphics.HCENTER | Graphics.VCENTER);
						lineY += lineHeight + spacing;
					}
					break;
				}

				case 14:
				{
					// The caption comes from the strings table, so nothing is drawn until it has
					// been loaded.
					if (strings != null) {
						drawStatusBar(g, strings[0][8]);
						break;
					}
					return;
				}

				case 15:
				{
					g.setColor(0x000000);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.fillRect(0, 0, screenWidth, screenHeight);

					// The result of introLineWidth is used as the width of the centre line. Both
					// lines are skipped unless that width is positive and narrower than the
					// screen.
					int width = introLineWidth(splashProgress);
					if (width > 0 && width < screenWidth) {
						if (logo != null) {
							g.drawImage(logo, (screenWidth >> 1) - (logo.getWidth() >> 1), screenHeight - (screenHeight >> 3) - (logo.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
						}

						g.setColor(185, 185, 185);
						// The grey line is 1.5 times width wide, starting width/4 left of the
						// centre span, and 2 px thick on screens taller than 320.
						g.fillRect((screenWidth >> 1) - (width >> 1) - (width >> 2), screenHeight - (screenHeight >> 4), width + (width >> 1), (screenHeight > 320) ? 2 : 1);

						// gradient fading out to both sides of the bar
						int redStep = 640 / width;
						int greenStep = 640 / width;
						int blueStep = 640 / width;
						// Each step lowers 740 by 640/width before the shift by 2, so the colour
						// falls from about 182 toward 25. For example, width 64 subtracts 10 per
						// pixel and ends at (740-640)>>2 = 25.
						int red = 740;
						int green = 740;
						int blue = 740;
						for (short j = 0; j < width; ++j) {
							red -= redStep;
							green -= greenStep;
							blue -= blueStep;
							g.setColor(red >> 2, green >> 2, blue >> 2);
							// Pixel j is mirrored on both sides, running outward from the edges of
							// the centre width and over the ends of the grey line.
							g.fillRect((screenWidth >> 1) - (width >> 1) - j - 1, screenHeight - (screenHeight >> 4), 1, (screenHeight > 320) ? 2 : 1);
							g.fillRect((screenWidth >> 1) + (width >> 1) + j, screenHeight - (screenHeight >> 4), 1, (screenHeight > 320) ? 2 : 1);
						}
					}

					if (fadeAlpha >= 255) {
						break;
					}
					if (titleLogo != null) {
						g.drawImage(titleLogo, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
					}
					// Here the fade covers only the logo rectangle, not the whole screen.
					if (fadeAlpha > 0 && fadeAlpha < 255) {
						GameCanvas.fillAlphaRect(g, centerX - (titleLogoWidth >> 1), centerY - (titleLogoHeight >> 1), titleLogoWidth, titleLogoHeight, 0, fadeAlpha);
						break;
					}
					return;
				}

				case 17:
				{
					drawGameScreen(g);
					drawInfoPanel(g);
					break;
				}

				case 19:
				{
					g.setColor(0xffffff);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.fillRect(0, 0, screenWidth, screenHeight);

					// Once fully faded, the white screen is replaced by black and the logo is no
					// longer drawn.
					if (fadeAlpha >= 255) {
						g.setColor(0x000000);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.fillRect(0, 0, screenWidth, screenHeight);
						break;
					}

					if (titleLogo != null) {
						g.drawImage(titleLogo, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
					}

					if (fadeAlpha > 0 && fadeAlpha < 255) {
						GameCanvas.fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
						break;
					}
					return;
				}

				case 20:
				{
					drawLevelSelect(g);
					return;
				}

				default:
					return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the loading screen in one of three modes. While totalSteps is 0 and a message
	 * exists, it shows black with the message near the bottom. While isLoading is set, it shows
	 * a red fill over white inside the progress rectangle. Otherwise it shows the segmented bar
	 * with a percent label. messageShown triggers a single full redraw that also caches the
	 * background patch behind the label.
	 */
	public static void drawLoadingScreen(Graphics g) {
		if (totalSteps == 0 && messageText != null) {
			g.setColor(0x000000);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);

			fonts[0].drawString(g, messageText, screenWidth >> 1, screenHeight - fonts[0].getHeight() - fonts[0].getHeight(), Graphics.TOP | Graphics.HCENTER);
			return;
		}

		if (isLoading) {
			g.setClip(progressX, progressY, progressWidth, progressBoxHeight);

			g.setColor(0xffffff);
			g.fillRect(progressX, progressY, progressWidth, progressBoxHeight);
			g.setColor(0xff0000);
			g.fillRect(progressX, progressY, progressFill, progressBoxHeight);
			return;
		}

		int messageX = screenWidth >> 1;
		byte font = fontIndex;
		int lineHeight = fonts[font].getHeight();
		int labelX = centerX;
		// The label sits one and a half lines below the bar, in a box sized for the widest
		// expected text "000%".
		int labelY = barTop + barHeight + lineHeight + (lineHeight >> 1);

		int percentWidth = fonts[font].stringWidth("000%");
		int percentHeight = lineHeight;

		int percentX = labelX - (percentWidth >> 1);
		int percentY = labelY - (percentHeight >> 1);

		if (messageShown) {
			g.setColor(0x128FEC);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);

			drawBackground(g);

			fonts[font].drawString(g, messageText, messageX, barTop - lineHeight - lineHeight, Graphics.HCENTER | Graphics.VCENTER);

			// keep a copy of the background under the percent label
			try {
				try {
					percentBackground = Image.createImage(percentWidth, percentHeight);

					Graphics patchGraphics = percentBackground.getGraphics();
					// Translating by minus the label position makes drawBackground paint only the
					// patch under the label into the small image.
					patchGraphics.translate(-percentX, -percentY);
					drawBackground(patchGraphics);
				} catch (Exception e) {
				}
			} catch (OutOfMemoryError err) {
				// If the patch image cannot be created, the label later gets a plain filled
				// rectangle instead of a frame.
				percentBackground = null;
			}

			// These references are dropped together with the message, and messageShown is cleared
			// so this full redraw happens only once.
			bgImage = null;
			menuFrames = null;
			messageText = null;
			messageShown = false;
		}

		if (barSegments != null) {
			g.setClip(0, 0, screenWidth, screenHeight);

			if (percentBackground != null) {
				int pad = lineHeight >> 1;
				drawFrame(g, percentX - pad, percentY - pad, percentWidth + (pad << 1), percentHeight + (pad << 1));
			} else {
				g.setColor(0x2238);
				g.fillRect(percentX, percentY, percentWidth, percentHeight);
			}

			fonts[font].drawString(g, loadPercent + "%", labelX, labelY, Graphics.HCENTER | Graphics.VCENTER);

			// Segments before halfBar use image 0 and the rest use image 1. For example,
			// stepsDone 10 gives halfBar 6, so segments 0 to 5 use the first image.
			int halfBar = (stepsDone >> 1) + 1;

			// Each segment is placed by its centre, then converted back to its top-left corner,
			// and the position steps by segmentWidth plus segmentGap.
			int segmentCenterX = barLeft + (segmentWidth >> 1);
			int segmentCenterY = barTop + (barHeight >> 1);

			int i = 0;
			while (i < segmentCount) {
				int imageIndex = i < halfBar ? 0 : 1;

				int segmentX = segmentCenterX - (segmentWidth >> 1);
				int segmentY = segmentCenterY - (segmentHeight >> 1);

				if (barSegments != null && barSegments[imageIndex] != null) {
					g.drawImage(barSegments[imageIndex], segmentX, segmentY, Graphics.TOP | Graphics.LEFT);
				}

				i++;
				segmentCenterX += segmentWidth + segmentGap;
			}
			return;
		}
	}

	// moves value toward target and snaps onto it once within snapThreshold
	static int approach(int value, int speed, int target) {
		// The step that shiftRight returns for the remaining difference and speed is subtracted
		// from value. If the result lies strictly inside target ± snapThreshold, it becomes target
		// exactly. A value already equal to target is returned unchanged.
		if (value != target && (value -= shiftRight(value - target, speed)) > target - snapThreshold && value < target + snapThreshold) {
			value = target;
		}
		return value;
	}

	/**
	 * Music plays only while soundOn is set and soundBlocked is clear. The player is created
	 * lazily after resetSound, and useCurrent replays currentTrack instead of the given track.
	 */
	private static void startMusic(int track, boolean useCurrent) {
		if (soundOn && !soundBlocked) {
			if (SoundManager.players == null) {
				resetSound();
				SoundManager.init();
			}
			if (useCurrent) {
				track = currentTrack;
			}
			SoundManager.playMusic(track);
		}
	}

	/**
	 * Effects share the lazily created player. The sound list is loaded only when the player was
	 * missing and SoundManager.loadedNames is still null.
	 */
	public static final void playSound(int sound) {
		if (soundOn && !soundBlocked) {
			if (SoundManager.players == null) {
				SoundManager.init();
				if (SoundManager.loadedNames == null) {
					SoundManager.preloadAll();
				}
			}
			SoundManager.requestTrack(sound);
			return;
		}
	}

	/**
	 * Each pointer event goes through a static helper to handlePointer with exactly one of the
	 * press, release or drag flags set, so other code can inject the same input.
	 */
	protected void pointerDragged(int x, int y) {
		dragTo(x, y);
	}

	protected static void dragTo(int x, int y) {
		handlePointer(x, y, false, false, true);
	}

	protected void pointerPressed(int x, int y) {
		pressAt(x, y);
	}

	protected static void pressAt(int x, int y) {
		handlePointer(x, y, true, false, false);
	}

	protected void pointerReleased(int x, int y) {
		releaseAt(x, y);
	}

	protected static void releaseAt(int x, int y) {
		handlePointer(x, y, false, true, false);
	}

	/**
	 * currentScore starts from the level's start value rounded down to a multiple of checkpointInterval,
	 * so 23 with interval 10 becomes 20; checkpointInterval must not be zero. updateTimer runs after
	 * currentScore is set because it branches on it.
	 */
	private static void resetRound() {
		levelWon = false;
		resultShown = false;
		savedLevelId = startedLevelCode;
		baseTick = 0L;
		currentScore = levelStartValues[gameMode][currentLevel];
		currentScore = currentScore - currentScore % checkpointInterval;
		boardElapsed = 0L;
		clockRunning = false;
		updateTimer();
		elapsedTotal = 0;
		currentStars = 0;
		fadeDelay = 0L;
		// backdropHidden is reset from hintEnabled only when the stage changed; replaying the same
		// stage keeps its current value.
		if (lastStage != currentLevel) backdropHidden = !hintEnabled;

		lastStage = currentLevel;
	}

	/**
	 * Cursor moves go to the game board, and clockRunning is set, which resetRound clears again.
	 */
	static void forwardInput(int x, int y) {
		gameBoard.handlePress(x, y);
		clockRunning = true;
	}

	// briefly highlights the soft key that belongs to the pressed key
	private final void flashSoftKey(int key) {
		int softKey = 0;

		// Soft key 1 is chosen for the first group of key codes. For the second group it is chosen
		// only while an action is pending in state 2, or while a game runs in state 12 without
		// game over or help. Everything else uses soft key 0.
		switch (key) {
			case -7:
			case 35:
			case 54:
				softKey = 1;
				break;
			case -6:
			case -5:
			case 42:
			case 52:
			case 53:
				if ((screenState != 2 || !resultShown) &&
					(screenState != 12 || inDialog || confirmMode)) {
					softKey = 0;
					break;
				}
				softKey = 1;
				break;
			default:
				break;
		}
		// softKeyStyles[softKey] counts down from 2 across two redraws about 150 ms apart, so this
		// blocks the calling thread for roughly 300 ms.
		int times = 2;
		long ms = 300L / times;

		softKeyStyles[softKey] = times;
		for (int j = 0; j < times; ++j) {
			refreshFrame();

			long intervalStart = System.currentTimeMillis();
			// Sleeping in 7 ms slices until the interval passes copes with sleeps that wake early
			// or are interrupted.
			while (System.currentTimeMillis() - intervalStart < ms) {
				try {
					Thread.sleep(7L);
				} catch (Exception e) {
				}
			}

			softKeyStyles[softKey]--;
		}
	}

	/**
	 * totalTime is left alone when it already equals minTimeLimit. Otherwise it restarts from
	 * levelTimeLimit when currentScore is 0, or is reduced by timeCutPerBoard, and is then clamped so it
	 * never falls below minTimeLimit. boardElapsed is reset in both cases.
	 */
	private static void updateTimer() {
		if (totalTime == minTimeLimit) {
			return;
		}
		if (currentScore == 0) {
			totalTime = levelTimeLimit;
		} else {
			totalTime -= timeCutPerBoard;
		}

		if (totalTime < minTimeLimit) {
			totalTime = minTimeLimit;
		}

		boardElapsed = 0L;
	}

	/**
	 * Applies the current progress pattern to the level, restarts the game board and sets totalTime
	 * back to levelTimeLimit.
	 */
	public final void startBoard() {
		scorePanel.dealLeader(getProgress());
		gameBoard.initLevel();
		totalTime = levelTimeLimit;
	}

	/**
	 * resumeState is reset to 0 before acting, so a failure below cannot make it act again.
	 * Outside demo mode it plays the ambient track when a record exists; in demo mode it calls
	 * playRandomTune(). Exceptions are ignored.
	 */
	public static void resumeMusic() {
		if (resumeState < 2) {
			return;
		}
		resumeState = 0;
		try {
			if (!soundOn) {
				return;
			}
			if (!demoMode) {
				if (!demoMode && hasRecord) {
					playAmbient();
				}
				return;
			}
			playRandomTune();
		} catch (Exception e) {
		}
	}

	/**
	 * With a record present, randomPick is drawn between randomPickMin and randomPickMax before
	 * the ambient track plays. resetRound must run before startBoard, because startBoard's totalTime overrides
	 * the value updateTimer set.
	 */
	private void restartLevel() {
		if (hasRecord) {
			randomPick = RandomUtil.randomInt(randomPickMin, randomPickMax);
			playAmbient();
		}

		resetRound();
		startBoard();
	}

	/**
	 * Returns true when the requested action took place. Type 0 loads options, or writes defaults
	 * and saves them when the record cannot be opened. Type 1 deletes the records store if it
	 * exists. Type 3 loads the continue state only if its record exists. Any other type returns
	 * false.
	 */
	public static boolean loadState(byte type) {
		boolean done = false;

		switch (type) {
		case 0:
			if (ResourceLoader.openRead("NLSUPERFLIP_opt", optionsRecordSize)) {
				// values come back in reverse order of saveState
				soundVolume = ResourceLoader.readInt(1);
				vibrationOn = ResourceLoader.readBool();
				hasRecord = ResourceLoader.readBool();
				// Rows come back from last to first, matching saveState's forward loop, and each
				// row length comes from levelsPerMode.
				for (int i = modeCount - 1; i >= 0; i--)
					playedLevels[i] = ResourceLoader.readBools(levelsPerMode[i]);

				spentScore = ResourceLoader.readInt(1);
				hintEnabled = ResourceLoader.readBool();
				hintIndex = ResourceLoader.readInt(1);
				unlockLimit = ResourceLoader.readInts(modeCount);
				difficulty = ResourceLoader.readInt(1);
				ResourceLoader.closeStore();
				done = true;
			} else {
				// Defaults: vibrationOn follows vibrationEnabled, every score entry is 1 and the option value
				// takes the sound volume level.
				if (vibrationEnabled) {
					vibrationOn = true;
				} else {
					vibrationOn = false;
				}
				hasRecord = false;
				soundVolume = SoundManager.volumeLevel;
				for (int j = 0; j < modeCount; j++) {
					unlockLimit[j] = 1;
				}

				saveState((byte) 0);
			}
			break;

		case 1:
			if (ResourceLoader.recordExists("NLSUPERFLIP_rec"))
				ResourceLoader.deleteRecord("NLSUPERFLIP_rec");
			done = true;
			break;

		case 3:
			// The session key is rebuilt so it matches the key the continue state was written
			// with.
			continueRecordSize = buildSessionKey();
			if (ResourceLoader.recordExists("NLSUPERFLIP_con")) {
				ResourceLoader.openRead("NLSUPERFLIP_con", continueRecordSize);
				savedLevelId = ResourceLoader.readInt(1);
				currentScore = ResourceLoader.readInt(1);
				ResourceLoader.closeStore();
				done = true;
			}
			break;

		default:
			break;
		}

		return done;
	}

	/**
	 * Type 0 writes the option fields in a fixed order that loadState reads backwards. Type 1
	 * clears the records entry. Type 3 writes currentScore, then savedLevelId, under a fresh session
	 * key. Each writing case opens with its key, writes, commits under the record name and closes.
	 */
	public static void saveState(byte type) {
		switch (type) {
		case 0:
			ResourceLoader.openWrite(optionsRecordSize);
			ResourceLoader.writeBytes(ResourceLoader.encodeInt(difficulty));
			ResourceLoader.writeBytes(ResourceLoader.encodeInts(unlockLimit));
			ResourceLoader.writeBytes(ResourceLoader.encodeInt(hintIndex));
			ResourceLoader.writeBytes(ResourceLoader.encodeBool(hintEnabled));
			ResourceLoader.writeBytes(ResourceLoader.encodeInt(spentScore));
			// Any change to this field order or count needs the mirrored change in loadState, or
			// all later fields are read into the wrong variables.
			for (int i = 0; i < modeCount; i++)
				ResourceLoader.writeBytes(ResourceLoader.encodeBool(playedLevels[i]));
			ResourceLoader.writeBytes(ResourceLoader.encodeBool(hasRecord));
			ResourceLoader.writeBytes(ResourceLoader.encodeBool(vibrationOn));
			ResourceLoader.writeBytes(ResourceLoader.encodeInt(soundVolume));
			ResourceLoader.commitRecord("NLSUPERFLIP_opt");
			ResourceLoader.closeStore();
			return;

		case 1:
			ResourceLoader.clearRecord("NLSUPERFLIP_rec");
			return;

		case 3:
			continueRecordSize = buildSessionKey();
			ResourceLoader.openWrite(continueRecordSize);
			ResourceLoader.writeBytes(ResourceLoader.encodeInt(currentScore));
			ResourceLoader.writeBytes(ResourceLoader.encodeInt(savedLevelId));
			ResourceLoader.commitRecord("NLSUPERFLIP_con");
			ResourceLoader.closeStore();
			break;

		default:
			break;
		}
	}

	/**
	 * The screen counts as rotated when the canvas width is closer to the current height, the
	 * canvas height is closer to the current width, and the current size does not fit in the
	 * canvas. Only then does it fill the screen with bgColor, draw the wrapped warning and return
	 * true.
	 */
	private final boolean showOrientationWarning(Graphics g, int bgColor, BitmapFont font) {
		int width = getWidth();
		int height = getHeight();
		int swapped = (Math.abs(getCanvasWidth() - height) < Math.abs(getCanvasWidth() - width) ? 1 : 0) & (Math.abs(getCanvasHeight() - width) < Math.abs(getCanvasHeight() - height) ? 1 : 0);
		int rotated = swapped & ((width <= getCanvasWidth() && height <= getCanvasHeight()) ? 0 : 1);
		if (rotated == 0)
			return false;
		int canvasWidth = getCanvasWidth();
		int canvasHeight = getCanvasHeight();
		// The wrapped lines are cached and fit to three quarters of the canvas width. The text
		// table entry is tried first, then the built-in sentence.
		if (orientationLines == null || orientationLines.length <= 0)
			try {
				orientationLines = ResourceLoader.wrap(ResourceLoader.get("rot_scr_err"), font, canvasWidth * 3 >> 2, true);
			} catch (Exception e) { }
		if (orientationLines == null || orientationLines.length <= 0)
			try {
				orientationLines = ResourceLoader.wrap("This screen orientation is not supported.  Please adjust your screen position to continue.", font, canvasWidth * 3 >> 2, true);
			} catch (Exception e) { }
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(bgColor);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		if (orientationLines != null) {
			int lineHeight = font.getHeight() * 2;
			// Lines are spaced two line heights apart, and the block is centred counting only the
			// last line's own height.
			int offsetY = (canvasHeight - (lineHeight * orientationLines.length - (lineHeight - (font.getHeight() - font.lineSpacing)))) >> 1;
			for (int i = 0; i < orientationLines.length; i++) {
				int offsetX = (canvasWidth - font.stringWidth(orientationLines[i])) >> 1;
				font.drawString(g, orientationLines[i], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				offsetY += lineHeight;
			}
			return true;
		}
		return true;
	}

	/**
	 * Startup order: size, font, OptionStore, status, audio check, level data, then texts. After
	 * that it either runs the debug path, which performs all 32 load steps and saves options, or
	 * shows the intro, splash and wait screens. The outer loop shows the option menu in demo mode
	 * or the pause menu when gamePaused is set. The inner loop then handles commands, updates
	 * and redraws until inLoop is cleared.
	 */
	public final void run() {
		busy = false;
		quitRequested = false;
		updateSize();

		BitmapFont font;
		try {
			// If the special font cannot be created, the first loaded font is used instead.
			font = BitmapFont.create("3", "3");
		} catch (Exception e) {
			font = fonts[0];
		}

		OptionStore.setup(this, font);
		connected = OptionStore.resolveConnected(connected);

		if (OptionStore.isExit()) {
			NET_Lizard.quit();
			return;
		}

		OptionStore.charWidth = checkPointerSupport();

		if (url == null) {
			url = OptionStore.getSaveName();
		}
		hasCustomMenu = OptionStore.getFlag();

		GameStatus.init(this, fonts[fontIndex]);
		// useDirectFill stays set only if alpha drawing is supported, and an exception counts as
		// unsupported.
		if (useDirectFill) {
			try {
				useDirectFill = isDirectSupported();
			} catch (Exception e) {
				useDirectFill = false;
			}
		}

		checkMusic();
		loadLevelData();
		loadMenuTexts();
		setDifficulty();

		if (quitRequested)
			return;
		if (debugEnabled) {
			for (int i = 0; i < 32; i++)
				onLoadStep(i);

			saveState((byte) 0);
		} else {
			showIntro();
			showNotice();

			if (quitRequested)
				return;
			waitOneSecond();

			runWaitScreen();
		}
		if (soundEnabled)
			askSound();

		gameBackground = null;
		titleImage = null;

		resetSound();

		demoMode = true;
		while (!quitRequested) {
			if (demoMode) {
				screenState = 1;
				runMainMenu();
			} else if (gamePaused) {
				screenState = 1;
				enterMenu();
			}
			screenState = 2;

			resetInput();
			while (inLoop) {
				// When connected and OptionStore reports ready, input is reset and control returns
				// to the option menu in demo mode.
				if (connected && OptionStore.isReady(demoMode)) {
					resetInputFlags();
					pendingAction = 0;
					inLoop = false;
					demoMode = true;
					break;
				}

				// While paused, the loop only repaints and sleeps, so update is never called.
				if (OptionStore.isPaused()) {
					repaint();
					serviceRepaints();
					try {
						Thread.sleep(7L);
					} catch (Exception e) {
					}
					continue;
				}

				frameStart = System.currentTimeMillis();
				handleCommand();

				// cancelRequested discards whatever action handleCommand left pending.
				if (cancelRequested) {
					pendingAction = 0;
					cancelRequested = false;
				}

				if (!inLoop) {
					break;
				}

				if (OptionStore.isSkipping()) {
					continue;
				}

				// update receives the previous frame's length in ms, or frameDelay if that frame
				// was padded.
				update((int) frameLengthMs);

				drawStart = System.currentTimeMillis();
				logicTime = drawStart - frameStart;
				refreshFrame();
				drawEnd = System.currentTimeMillis();
				paintTime = drawEnd - drawStart;
				frameLengthMs = drawEnd - frameStart;

				try {
					Thread.sleep(7L);
				} catch (Exception e) {
				}

				// The padding sleep is measured without the 7 ms pause above, so every frame takes
				// at least frameDelay plus about 7 ms.
				if (frameLengthMs < frameDelay) {
					try {
						Thread.sleep(frameDelay - frameLengthMs);
					} catch (Exception e) { }
					frameLengthMs = frameDelay;
				}
			}
		}
		releaseResources();
		NET_Lizard.quit();
	}

	/**
	 * Seeds the volume, option and difficulty entries of menuTable, takes out items that do not apply,
	 * sizes a centred box and runs the menu once. Choice 3 restarts the level. Choice 4 saves the
	 * continue state and returns to demo mode. Choice 5 saves everything and quits. All other
	 * choices resume play.
	 */
	public final void enterMenu() {
		pendingAction = 0;
		menuOpen = false;
		gamePaused = true;

		// The volume entry shows soundVolume in tens, or 0 when soundOn is off.
		menuTable[1][2] = soundOn ? soundVolume / 10 : 0;
		menuTable[18][2] = vibrationOn ? 0 : 1;
		menuTable[20][2] = difficulty;

		if (!soundEnabled) {
			menuTable[13] = removeCode(menuTable[13], 1);
		}

		if (!vibrationEnabled) {
			menuTable[13] = removeCode(menuTable[13], 18);
		}

		menuTable[0] = removeCode(menuTable[0], 14);

		int lineHeight = fonts[fontIndex].getHeight();
		// Item height is frameHeight when set, otherwise 1.5 line heights; lineHeight 16 gives 24
		// with a gap of 6.
		int itemHeight = (frameHeight > 0) ? frameHeight : (lineHeight + (lineHeight >> 1));
		int itemGap = itemHeight >> 2;

		int width = secondMenuWidth + (cellPadding << 1);

		// The menu width is kept between half of the screen width and the full screen width.
		if (width > screenWidth) width = screenWidth;
		else if (width < (screenWidth >> 1)) width = (screenWidth >> 1);

		int drawX = centerX - (width >> 1);

		int arrowSpace = arrowHeight + 2;

		if (arrowImages != null && arrowImages[0] != null) {
			arrowSpace = arrowImages[0].getHeight() + 2;
		}

		// The height leaves room for getSoftKeyHeight and for one arrow plus 2 px above and below the
		// box.
		int drawHeight = screenHeight - getSoftKeyHeight() - (arrowSpace << 1);

		int drawY = centerY - (drawHeight >> 1);

		initMenu(menuTable, strings[2], drawX, drawY, width, drawHeight, itemHeight, itemGap, true);

		boolean loop = true;

		while (loop) {
			int choice = runMenuLoop();
			// loop is cleared first, so each choice is handled once. continue then leaves the loop
			// without reaching inLoop = true, which keeps inLoop false for choices 4 and 5.
			loop = false;
			switch (choice) {
				case 3:
					inLoop = true;
					restartLevel();
					continue;

				case 4:
					resetSound();
					demoMode = true;
					inLoop = false;
					saveState((byte) 3);
					releaseGameImages();
					continue;

				case 5:
					resetSound();
					inLoop = false;
					quitRequested = true;
					saveState((byte) 3);
					saveState((byte) 0);
					releaseGameImages();
					continue;

				case 15:
					backdropHidden = true;
					hintIndex = 0;
					break;

				default:
					break;
			}
			inLoop = true;
		}
		clearMenu();
		gamePaused = false;
		pendingAction = 0;
	}

    /*
     * The configuration, the menus and the parts that start the game, run its menus and end its
     * rounds.
     */
    static {
        // resource names, packed four characters to an int as SoundManager.intsToString reads them
        dataResourceIds = new int[] { 1818588773, 1819487844, 1634992128 };
        gameBackgroundIds = new int[] { 1819238756, 1768843008 };
        titleImageIds = new int[] { 1953068140, 1694498816 };
        textResourceIds = new int[] { 1818324583, 779384948 };
        emptyIds = new int[0];
        cellOffsets = new int[0];
        url = "http://localhost/";
        timeoutMs = 2000L;
        frameDelay = 50L;
        // mode 0 is timed, mode 1 is not
        modeCount = 2;
        unlockLimit = new int[modeCount];
        // the leaders get harder every 5 points, and continuing after a result goes back to the
        // last multiple of 5
        checkpointInterval = 5;
        // nine levels to a page of the level select
        levelsPerPage = 9;
        scoreLimit = 999;
        totalMessages = 3;
        pauseInfoCount = 2;
        pauseAnimCount = 3;
        softKeyFrameCount = 5;
        snapThreshold = 256;
        targetWidth = 48;
        targetHeight = 48;
        vibrationEnabled = true;
        showPageDots = true;
        lastStage = -1;
        modeData = new int[6][0];
        softKeyStyles = new int[2];
        // Menu nodes: {kind, 0, count or value or target page, focus or enabled, children...}.
        // Kind 1 ends the menu with its id, kind 2 is an option, kind 3 opens the page in [2].
        mainMenuNodes = new int[47][4];
        mainMenuNodes[0] = new int[] { 0, 0, 7, 0, 16, 27, 28, 38, 31, 5, 7 };
        mainMenuNodes[3] = new int[] { 0, 0, 2, 1, 4, 6 };
        mainMenuNodes[17] = new int[] { 0, 0, 3, 0, 1, 22, 20 };
        mainMenuNodes[1] = new int[] { 2, 0, 0, 1 };
        mainMenuNodes[20] = new int[] { 2, 0, 0, 1 };
        mainMenuNodes[22] = new int[] { 2, 0, 0, 1 };
        mainMenuNodes[28] = new int[] { 3, 0, 17, 1 };
        mainMenuNodes[7] = new int[] { 3, 0, 3, 1 };
        mainMenuNodes[6] = new int[] { 3, 0, 0, 1 };
        menuTable = new int[22][4];
        menuTable[0] = new int[] { 0, 0, 7, 0, 2, 7, 9, 10, 11, 15, 14 };
        menuTable[13] = new int[] { 0, 0, 3, 0, 1, 18, 20 };
        menuTable[21] = new int[] { 0, 0, 2, 0, 3, 12 };
        menuTable[6] = new int[] { 0, 0, 2, 0, 4, 12 };
        menuTable[8] = new int[] { 0, 0, 2, 0, 5, 12 };
        menuTable[1] = new int[] { 2, 0, 0, 1 };
        menuTable[18] = new int[] { 2, 0, 0, 1 };
        menuTable[20] = new int[] { 2, 0, 0, 1 };
        menuTable[7] = new int[] { 3, 0, 13, 1 };
        menuTable[9] = new int[] { 3, 0, 21, 1 };
        menuTable[10] = new int[] { 3, 0, 6, 1 };
        menuTable[11] = new int[] { 3, 0, 8, 1 };
        menuTable[12] = new int[] { 3, 0, 0, 1 };
        int[] action = { 1, 0, 1, 1 };
        mainMenuNodes[4] = mainMenuNodes[5] = mainMenuNodes[16] = mainMenuNodes[27] = mainMenuNodes[31] = mainMenuNodes[38] = action;
        menuTable[2] = menuTable[3] = menuTable[4] = menuTable[5] = menuTable[14] = menuTable[15] = action;
    }

    public Engine() {
        loopThread = new Thread(this);
        // paint decides on its own buffer while this is negative
        bufferMode = -1;
        keyBuffer = new int[8];
        cheatBuffer = new int[4];
    }

    /** Music that hideNotify stopped comes back with the next key press. */
    protected void showNotify() {
        if (resumeState > 0) {
            resumeState = 2;
        }
    }

    void refreshFrame() {
        repaint();
        serviceRepaints();
    }

    /** Frees the game's objects, images and sound before the MIDlet ends or the menu reloads. */
    void release() {
        resetSound();
        releaseGameImages();
        ResourceLoader.clearCache();
    }

    private static void releaseGameImages() {
        imageCache = null;
        progressImages = null;
        resultImages = null;
        buttonFrames = null;
        menuFrames = null;
        iconImages = null;
        digitFontImage = null;
        clearStatusImage();
    }

    /**
     * Clips to the part of x, y, w, h inside the saved clip sx, sy, sw, sh; false when nothing of
     * it is left, and the clip is then empty.
     */
    static boolean setClipRect(Graphics g, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        int left = x > sx ? x : sx;
        int top = y > sy ? y : sy;
        int right = x + w < sx + sw ? x + w : sx + sw;
        int bottom = y + h < sy + sh ? y + h : sy + sh;
        g.setClip(left, top, right > left ? right - left : 0, bottom > top ? bottom - top : 0);
        return right > left && bottom > top;
    }

    /** Draws a number with the digit strip, or with the font while the strip is not loaded. */
    static void drawNumber(Graphics g, String s, int x, int y, int anchor) {
        if (digitFontImage == null) {
            fonts[fontIndex].drawString(g, s, x, y, anchor);
            return;
        }
        int width = textWidth(s, false);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= charHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= charHeight;
        }
        int sx = g.getClipX();
        int sy = g.getClipY();
        int sw = g.getClipWidth();
        int sh = g.getClipHeight();
        for (int i = 0; i < s.length(); i++) {
            if (setClipRect(g, x, y, charWidth, charHeight, sx, sy, sw, sh)) {
                g.drawImage(digitFontImage, x - (s.charAt(i) - '0') * charWidth, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth + charSpacing;
        }
        g.setClip(sx, sy, sw, sh);
    }

    /** The time bar: the image is a left cap, a middle tile and a right cap. */
    static void drawProgressBar(Graphics g, Image image, int x, int y, int width) {
        int height = image.getHeight();
        drawTiledBar(g, image, 0, image.getWidth() / 3, height, x + (width >> 1), y + (height >> 1), width,
                height);
    }

    /** How far the cursor and the title are lifted at a phase, up to bounceAmplitude. */
    static int getBounce(int phase) {
        return ResourceLoader.abs(ResourceLoader.sinTable[phase % 360]) * bounceAmplitude >> 16;
    }

    /** The menu backdrop: the background image and the animated tiles over it. */
    static void drawBackground(Graphics g) {
        if (bgImage != null) {
            g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (overlays != null && spriteSets != null) {
            for (int i = 0; i < overlays.length; i++) {
                Point p = overlays[i].getPosition();
                spriteSets[overlays[i].getSheetIndex()].drawTile(g, overlays[i].getFrame(), p.getX(), p.getY(), Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /** Under a text box: the game while it is played, the menu backdrop otherwise. */
    void drawMenuBackground(Graphics g) {
        if (inLoop) {
            drawGameScreen(g);
        } else {
            drawBackground(g);
        }
    }

    /** The title art: the start-up background and the title. */
    static void drawTitleArt(Graphics g) {
        drawTitleArea(g, 0, 0, screenWidth, screenHeight, 8760);
    }

    private boolean isFlyDevice() {
        String platform = System.getProperty("microedition.platform");
        return platform != null && platform.toLowerCase().startsWith("fly");
    }

    /** One row of a menu list, with the value of an option; a tap on it selects it. */
    static void drawMenuItem(Graphics g, int x, int y, int w, int index, boolean focused) {
        int node = menuGraph[currentNode][4 + index];
        if (isTapInside(x, y, w, menuItemHeight)) {
            focusedIndex = index;
            pendingAction = 53;
        }
        String label = itemNames[node];
        if (menuGraph[node][0] == 2) {
            label += " " + menuGraph[node][2];
        }
        drawButton(g, x + (w >> 1), y + (menuItemHeight >> 1), w, menuItemHeight, focused);
        fonts[fontIndex].drawString(g, label, x + (w >> 1), y + (menuItemHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * An arrow of direction 0 up, 1 down, 2 left or 3 right that ends at x, y: the image when it
     * is loaded, otherwise a triangle of the given size.
     */
    static void drawArrow(Graphics g, int dir, int x, int y, int w, int h, boolean highlighted, int size) {
        int[] anchors = { Graphics.BOTTOM | Graphics.HCENTER, Graphics.TOP | Graphics.HCENTER, Graphics.VCENTER | Graphics.RIGHT, Graphics.VCENTER | Graphics.LEFT };
        if (arrowImages != null && arrowImages[dir] != null) {
            g.drawImage(arrowImages[dir], x, y, anchors[dir]);
            return;
        }
        g.setColor(highlighted ? 16768768 : 16777215);
        switch (dir) {
        case 0:
            g.fillTriangle(x, y - size, x - size, y, x + size, y);
            break;
        case 1:
            g.fillTriangle(x, y + size, x - size, y, x + size, y);
            break;
        case 2:
            g.fillTriangle(x - size, y, x, y - size, x, y + size);
            break;
        default:
            g.fillTriangle(x + size, y, x, y - size, x, y + size);
        }
    }

    static void drawModeArrow(Graphics g, int dir, int x, int y, boolean highlighted) {
        drawArrow(g, dir, x, y, 0, 0, highlighted, arrowHeight);
    }

    /**
     * The only writer of the pointer: anchorX and pointerStartY keep where it went down, pointerX
     * and pointerY where it is. touchDown lasts while it is down, isDragging marks a drag since the
     * last frame, and releasePending a release that isTapInside may take until the frame is drawn.
     */
    static void handlePointer(int x, int y, boolean press, boolean release, boolean drag) {
        pointerX = x;
        pointerY = y;
        if (press) {
            anchorX = x;
            pointerStartY = y;
            touchDown = true;
            dragActive = true;
        }
        if (drag) {
            isDragging = true;
        }
        if (release) {
            touchDown = false;
            releasePending = true;
            dragReleased = true;
        }
    }

    private static boolean isPointerAt(int x, int y, int w, int h) {
        return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    static boolean isTapInside(int x, int y, int w, int h) {
        return releasePending && isPointerAt(x, y, w, h);
    }

    static boolean isTouchInside(int x, int y, int w, int h) {
        return touchDown && isPointerAt(x, y, w, h);
    }

    static boolean isHoldInside(int x, int y, int w, int h) {
        return touchDown && !isDragging && isPointerAt(x, y, w, h);
    }

    private int checkPointerSupport() {
        return hasPointerEvents() ? 1 : 0;
    }

    private void addKeyCode(int code) {
        if (!contains(code) && keyCount < keyBuffer.length) {
            keyBuffer[keyCount++] = code;
        }
        dumpKeyPresses("add");
    }

    private void removeKeyCode(int code) {
        for (int i = 0; i < keyCount; i++) {
            if (keyBuffer[i] == code) {
                System.arraycopy(keyBuffer, i + 1, keyBuffer, i, keyCount - i - 1);
                keyCount--;
                break;
            }
        }
        dumpKeyPresses("remove");
    }

    /** The keys 7, 3, 9, 1 typed on the About page turn on the debug mode, which opens every level. */
    private void checkCheatKeys() {
        int[] code = { 55, 51, 57, 49 };
        for (int i = 0; i < code.length; i++) {
            if (cheatBuffer[i] != code[i]) {
                return;
            }
        }
        debugEnabled = true;
    }

    static void initSound() {
        SoundManager.volumeLevel = soundVolume;
    }

    static void resetSound() {
        SoundManager.stopAll();
    }

    /** The music of the game. */
    static void playAmbient() {
        startMusic(0, true);
    }

    /** Menu tune n. */
    static void playMenuTune(int n) {
        startMusic(n, false);
    }

    /** On a small heap the optional art of the screen being loaded is skipped from this step on. */
    private void logSmallHeap() {
        switch (nextUiState) {
        case 2:
            smallHeapGame = true;
            smallHeapGameIter = stepsDone;
            break;
        case 1:
            smallHeapMenu = true;
            smallHeapMenuIter = stepsDone;
            break;
        case 6:
            smallHeapSell = true;
            smallHeapSellIter = stepsDone;
            break;
        }
        logger.error("Small heap at loading step " + stepsDone);
    }

    /** Frame width, frame height, columns and rows of a sheet of equal frames. */
    static int[] makeSliceInfo(Image image, int tileHeight, int tileWidth) {
        return new int[] { tileWidth, tileHeight, image.getWidth() / tileWidth, image.getHeight() / tileHeight };
    }

    private void loadSpriteImage(int key) {
        try {
            imageCache[key] = ResourceLoader.loadImage("heads0" + key);
        } catch (OutOfMemoryError e) {
            logSmallHeap();
        }
    }

    /** Puts the scroll thumb where the text's scroll stands in its range. */
    static void updateScrollPos() {
        int range = rangeMax - rangeMin;
        scrollPos = scrollTrackTop;
        if (range > 0) {
            scrollPos += ((scrollFixed >> 8) - rangeMin) * (scrollTrackHeight - scrollThumbHeight) / range;
        }
    }

    private void animate() {
        decayShakeX();
        decayShakeY();
        tickComponents(frameDelay);
    }

    private void clearMenuText() {
        labels = null;
        lineHeights = null;
        lineSlots = null;
        scrollVelocity = 0;
    }

    static int getItemId(int cell) {
        return menuGraph[currentNode][4 + cell];
    }

    /** Takes the child code out of a menu node, if it is there. */
    static int[] removeCode(int[] node, int code) {
        for (int i = 4; i < 4 + node[2]; i++) {
            if (node[i] == code) {
                System.arraycopy(node, i + 1, node, i, 3 + node[2] - i);
                node[2]--;
                if (node[3] >= node[2]) {
                    node[3] = node[2] - 1;
                }
                break;
            }
        }
        return node;
    }

    /**
     * Lays out the list of the current menu page in listHeight: the rows that fit below the
     * question of a special page, whether it scrolls, and the first row shown. The icon grid of
     * the main page gets its cells.
     */
    private void layoutMenuPage() {
        int count = menuGraph[currentNode][2];
        int step = menuItemHeight + itemSpacing;
        int height = listHeight;
        if (hasPageMessage()) {
            height -= messageBoxHeight + itemSpacing;
        }
        visibleCount = (height + itemSpacing) / step;
        if (visibleCount > count) {
            visibleCount = count;
        }
        overflowFlag = count > visibleCount;
        listViewHeight = visibleCount * step - itemSpacing;
        if (firstVisibleItem > focusedIndex) {
            firstVisibleItem = focusedIndex;
        }
        if (firstVisibleItem < focusedIndex - visibleCount + 1) {
            firstVisibleItem = focusedIndex - visibleCount + 1;
        }
        if (isIconMenu()) {
            initGrid(count);
        }
    }

    /**
     * Changes the focused option of the menu page by one step and applies it at once: the volume
     * 0 to 10 (0 is sound off), the difficulty 0 to 2, the vibration on (0) or off (1). False when
     * the focused item is no option.
     */
    private boolean stepOption(boolean forward, int key) {
        if (!isOptionItem(focusedIndex)) {
            return false;
        }
        int node = menuGraph[currentNode][4 + focusedIndex];
        int[] option = menuGraph[node];
        int last = node == 1 ? 10 : node == 20 ? 2 : 1;
        option[2] += forward ? 1 : -1;
        if (option[2] > last) {
            option[2] = 0;
        } else if (option[2] < 0) {
            option[2] = last;
        }
        switch (node) {
        case 1:
            soundVolume = option[2] * 10;
            soundOn = soundVolume > 0;
            SoundManager.volumeLevel = soundVolume;
            SoundManager.adjustVolume();
            if (!soundOn) {
                resetSound();
            }
            break;
        case 20:
            difficulty = option[2];
            break;
        default:
            vibrationOn = option[2] == 0;
        }
        return true;
    }

    /** The continue record holds two ints of two bytes. */
    static int buildSessionKey() {
        return 4;
    }

    /** Levels in each mode: one per record of the level data. */
    static int getRowLength() {
        return levelTypes.length;
    }

    private void sleepRemaining(long deadline, long start) {
        for (long now = start; now < deadline; now = System.currentTimeMillis()) {
            try {
                Thread.sleep(7L);
            } catch (Exception e) {
            }
        }
    }

    private void waitOneSecond() {
        long now = System.currentTimeMillis();
        sleepRemaining(now + 1000L, now);
    }

    /** Width of the growing line on the intro screen. */
    int introLineWidth(int progress) {
        return (progress + 1) * (screenWidth >> 1) >> 5;
    }

    /**
     * The intro: the logo on white fades to black (screen 19), then the logo comes out of the dark
     * over the company line (screen 15).
     */
    private void showIntro() {
        loadMenuSprite();
        try {
            logo = ResourceLoader.loadImage("logo");
            titleLogo = ResourceLoader.loadImage("splash");
        } catch (OutOfMemoryError e) {
        }
        if (titleLogo != null) {
            titleLogoWidth = titleLogo.getWidth();
            titleLogoHeight = titleLogo.getHeight();
        }
        screenState = 19;
        for (fadeAlpha = 0; fadeAlpha < 255; fadeAlpha += 17) {
            refreshFrame();
            ResourceLoader.waitFrame(40L);
        }
        screenState = 15;
        for (splashProgress = 0; splashProgress < 32; splashProgress++) {
            fadeAlpha = 255 - (splashProgress << 3);
            refreshFrame();
            ResourceLoader.waitFrame(40L);
        }
        fadeAlpha = 0;
        logo = null;
        titleLogo = null;
    }

    /** The loading screen over the start-up steps, ending with the title art. */
    private void runWaitScreen() {
        showLoadingScreen(9);
        for (int i = 0; i < 8; i++) {
            onLoadStep(i);
            advanceProgress(1);
        }
        loadGameBackground(true);
        advanceProgress(1);
        // every level starts one step of the leaders harder than the one before it
        levelStartValues = new int[modeCount][];
        for (int mode = 0; mode < modeCount; mode++) {
            levelStartValues[mode] = new int[levelsPerMode[mode]];
            for (int row = 0; row < levelsPerMode[mode]; row++) {
                levelStartValues[mode][row] = row * checkpointInterval;
            }
        }
        resetMessage();
    }

    /** Starts a progress display of the given number of steps; screenState is set by the caller. */
    private void startProgress(int steps, int x, int y, int w, int h, String text) {
        totalSteps = steps;
        stepsDone = 0;
        loadPercent = 0;
        progressFill = 0;
        progressX = x;
        progressY = y;
        progressWidth = w;
        progressBoxHeight = h;
        messageText = text;
        messageShown = true;
        lastFrameTime = System.currentTimeMillis();
        refreshFrame();
    }

    private void resetMessage() {
        totalSteps = 0;
        stepsDone = 0;
        messageText = null;
        percentBackground = null;
    }

    /** The start-up question over the title art: with sound or without. */
    private void askSound() {
        confirmMode = true;
        selectedItem = 0;
        screenState = 12;
        showText(strings[0][0], cellPadding, 0, screenWidth - (cellPadding << 1), screenHeight, false, true, false,
                0, false, false);
        runTextBox();
        confirmMode = false;
        soundOn = confirmed;
    }

    /**
     * The main menu and what it reaches, until a game starts or the player quits: new game through
     * the level select, continue, options, help, about, more games and quit.
     */
    private void runMainMenu() {
        loadMenuResources();
        mainMenuNodes[1][2] = soundOn ? soundVolume / 10 : 0;
        mainMenuNodes[22][2] = vibrationOn ? 0 : 1;
        mainMenuNodes[20][2] = difficulty;
        int lineHeight = fonts[fontIndex].getHeight();
        int itemHeight = (frameHeight > 0) ? frameHeight : (lineHeight + (lineHeight >> 1));
        int width = menuWidth + (cellPadding << 1);
        if (width > screenWidth) width = screenWidth;
        else if (width < (screenWidth >> 1)) width = (screenWidth >> 1);
        int top = (arrowHeight + 2) << 1;
        if (titleImage != null) {
            top += titleImage.getHeight();
        }
        initMenu(mainMenuNodes, strings[1], centerX - (width >> 1), top, width,
                screenHeight - getSoftKeyHeight() - top - arrowHeight - 2, itemHeight, itemHeight >> 2, false);
        while (demoMode && !quitRequested) {
            switch (runMenuLoop()) {
            case 16:
                if (selectLevel()) {
                    startPlay(false);
                }
                break;
            case 27:
                if (loadState((byte) 3)) {
                    gameMode = savedLevelId / 100;
                    currentLevel = savedLevelId % 100;
                    startPlay(true);
                }
                break;
            case 38:
                showPage(strings[3]);
                break;
            case 31:
                showingAbout = true;
                showPage(strings[4]);
                showingAbout = false;
                break;
            case 5:
                openUrl();
                break;
            case 4:
                saveState((byte) 0);
                quitRequested = true;
                break;
            }
            screenState = 1;
        }
        clearMenu();
    }

    /** A scrolling page of text; its first line is the title. */
    private void showPage(String[] lines) {
        StringBuffer text = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            text.append("\r\n").append(lines[i]);
        }
        int top = (frameHeight > 0) ? frameHeight : (fonts[fontIndex].getHeight() << 1);
        screenState = 12;
        showText(text.toString(), cellPadding, top, screenWidth - (cellPadding << 1),
                screenHeight - top - getSoftKeyHeight(), true, false, false, 0, false, true);
        runTextBox();
        clearMenuText();
    }

    /**
     * The level select (screen 20): the mode in the header, pages of nine level cells, the soft
     * keys. Left and right change the mode while the header has the focus, and move through the
     * cells and pages otherwise; up and down move between the header and the rows. True when an
     * unlocked level is chosen, which becomes currentLevel; false on Back.
     */
    private boolean selectLevel() {
        loadLevelIcons(false);
        int columnWidth = screenWidth / 3;
        int rowStep = levelIconHeight + (levelIconHeight >> 2);
        int pages = (getRowLength() + levelsPerPage - 1) / levelsPerPage;
        pageScrollStep = screenWidth;
        menuTop = cellPadding;
        rowHeight = (frameHeight > 0) ? frameHeight : (fonts[fontIndex].getHeight() << 1);
        gridOffsetX = columnWidth >> 1;
        gridOffsetY = menuTop + rowHeight + cellPadding + (rowStep >> 1);
        bandHeight = rowStep * 3;
        pageDotsY = gridOffsetY + bandHeight;
        hitWidth = levelIconWidth;
        hitHeight = levelIconHeight;
        hitPadX = columnWidth - levelIconWidth;
        hitPadY = rowStep - levelIconHeight;
        cellXs = new int[pages][levelsPerPage];
        cellYs = new int[pages][levelsPerPage];
        for (int cell = 0; cell < levelsPerPage * pages; cell++) {
            cellXs[cell / levelsPerPage][cell % levelsPerPage] = cell % 3 * columnWidth;
            cellYs[cell / levelsPerPage][cell % levelsPerPage] = cell % levelsPerPage / 3 * rowStep;
        }
        pagesPerMode = new int[modeCount];
        wonLevelCounts = new int[modeCount];
        for (int mode = 0; mode < modeCount; mode++) {
            pagesPerMode[mode] = pages;
            // the star counts the won levels of the mode
            wonLevelCounts[mode] = unlockLimit[mode] - 1;
        }
        screenState = 20;
        selectState = 1;
        currentPage = 0;
        selectedCell = 0;
        scrollOffset = 0;
        pendingAction = 0;
        while (!quitRequested) {
            int level = currentPage * levelsPerPage + selectedCell;
            int key = pendingAction;
            pendingAction = 0;
            switch (key) {
            case -3:
            case 52:
                if (selectState == 0) {
                    if (gameMode > 0) gameMode--;
                } else if (selectedCell > 0) {
                    selectedCell--;
                } else if (currentPage > 0) {
                    currentPage--;
                    selectedCell = levelsPerPage - 1;
                }
                break;
            case -4:
            case 54:
                if (selectState == 0) {
                    if (gameMode < modeCount - 1) gameMode++;
                } else if (level + 1 < levelsPerMode[gameMode] && ++selectedCell == levelsPerPage) {
                    currentPage++;
                    selectedCell = 0;
                }
                break;
            case -1:
            case 50:
                if (selectedCell < 3) selectState = 0;
                else selectedCell -= 3;
                break;
            case -2:
            case 56:
                if (selectState == 0) selectState = 1;
                else if (selectedCell + 3 < levelsPerPage && level + 3 < levelsPerMode[gameMode]) selectedCell += 3;
                break;
            case -6:
            case -5:
            case 42:
            case 53:
                // a locked level refuses
                if (selectState == 1 && level < levelsPerMode[gameMode]
                        && (level < unlockLimit[gameMode] || debugEnabled)) {
                    currentLevel = level;
                    return true;
                }
                break;
            case -7:
            case 35:
                return false;
            }
            scrollOffset = scrollOffset > 3 ? scrollOffset - (scrollOffset >> 2) : 0;
            refreshFrame();
            ResourceLoader.waitFrame(frameDelay);
        }
        return false;
    }

    /** Loads the game art and starts play on gameMode and currentLevel, at the saved score when resuming. */
    private void startPlay(boolean resume) {
        int score = currentScore;
        clearMenu();
        clearStatusMessage();
        // a board lasts as many seconds as the level data gives
        levelTimeLimit = levelTimes[currentLevel] * 1000L;
        loadGameResources();
        startedLevelCode = gameMode * 100 + currentLevel;
        restartLevel();
        if (resume) {
            currentScore = score;
            startBoard();
        }
        startGameLoop();
    }

    /**
     * Once every fitting box is open the boxes close; closed, they give a point and the next board,
     * or the won level once its boards are cleared (more of them on a harder difficulty). A wrong
     * box or the end of the time of a timed board loses the round.
     */
    private void checkLevelEnd() {
        if (resultShown) {
            // the round ended in this frame
            return;
        }
        if (gameBoard.isAllMatched()) {
            if (!inDialog) {
                inDialog = true;
                gameBoard.closeAll();
            } else if (gameBoard.isSolved()) {
                currentScore++;
                int target = levelStartValues[gameMode][currentLevel] + levelScores[currentLevel] * (difficulty + 1);
                if (!levelWon && currentScore >= target) {
                    endRound(true, currentScore);
                } else {
                    updateTimer();
                    startBoard();
                }
            }
        } else if (gameBoard.hasUnmatchedOpen() || (gameMode != 1 && boardElapsed >= totalTime)) {
            if (vibrationOn) {
                SoundManager.vibrateClick();
            }
            endRound(false, currentScore);
        }
    }

    /** The best score of the level, shown as the top score. */
    private static void recordLevelResult() {
        if (bestScores[gameMode][currentLevel] < currentScore) {
            bestScores[gameMode][currentLevel] = currentScore;
        }
    }
}
