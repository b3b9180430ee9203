/*
 * Loads and lays out the game's images, level tables and texts, reports loading progress, and
 * draws the main menu on a game canvas. Nearly all state sits in static fields shared between the
 * loaders and the drawing code. Loaders record image sizes such as frameWidth, frameHeight,
 * cellWidth2 or bgScaledWidth, and the layout and paint code read them later. onLoadStep is called
 * with step numbers 0 to 7 to build per-mode tables and load sound and scroll art. finishLoading
 * drops menu art, loads gameplay art in a fixed sequence, and calls advanceProgress between steps
 * so the bar moves.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Engine extends GameCanvas implements Runnable {
    static boolean gameOver;
    static boolean debugOverlay;
    public static byte fontIndex;
    public static boolean isMuted;
    /**
     * Resource id tables handed to Resources.resourceName to choose the level data, background,
     * title and text resources.
     */
    static final int[] dataResourceIds;
    static final int[] bitsB;
    static final int[] gameBackgroundIds;
    static final int[] titleImageIds;
    static final int[] textResourceIds;
    static int[] scoreTable;
    /**
     * Highest level type seen in the level data plus one; loadLevelData grows it and it sizes
     * imageCache.
     */
    private static int imageSlotCount;
    static int fontScale;
    static int gridX;
    static int gridStep;
    static int listHeight;
    static int arrowHeight;
    static int scrollWidth;
    static Image[] arrowImages;
    static int[][] modeData;
    static int menuMetric;
    static int[] itemOrder;
    static boolean singleSoftKey;
    static boolean pausePressed;
    static boolean quitRequested;
    static boolean dragScroll;
    static boolean showMenuList;
    static boolean inDialog;
    static boolean canContinue;
    static boolean isLoading;
    private boolean verboseInput;
    static boolean connected;
    static boolean busyFlag;
    public static boolean overlayShown;
    static boolean animationPhase;
    public static boolean backdropHidden;
    private static Overlay[] overlays;
    private static AnimSprite[] spriteSets;
    static Image backBuffer;
    static int frameCount;
    static int frameCounter;
    static int secondMenuWidth;
    static int titleLeft;
    static int charSpacing;
    static int charHeight;
    static Image digitsImage;
    static int charWidth;
    static int currentRow;
    public static int gameMode;
    static int cellPadding;
    static boolean compactLayout;
    static int scrollStep;
    public static BitmapFont[] fonts;
    static Font font;
    Graphics graphics;
    static boolean hasDialog;
    static int pointerPos;
    static boolean exitPending;
    private static int screenHeight;
    private static int screenCenter;
    static int pendingAction;
    /**
     * Per-mode rows sized in onLoadStep step 0, one entry per row of that mode, as are bestLevels,
     * bestMoves and flagGrid.
     */
    static long[][] bestTimes;
    static ScorePanel currentLevel;
    public static int progressHeight;
    public static Image[] digitImages;
    static int spinSpeed;
    static int targetWidth;
    static int targetHeight;
    static int[] bgScaledSize;
    static int bgScaledHeight;
    static Image[] cellImages;
    static int bgScaledWidth;
    static int lastKey;
    static int buttonHeight;
    static int cellCount;
    static int cellGapX;
    static int cellHeight;
    static int cellWidth2;
    static int listWidth;
    static int listX;
    static int listY;
    /**
     * Total number of progress steps; zero turns advanceProgress into a no-op.
     */
    static int messageId;
    /**
     * Progress steps completed so far, clamped to messageId.
     */
    static int frameTime;
    /**
     * Width of the progress bar in pixels, scaled from clipX.
     */
    static int barWidth;
    /**
     * Progress as a whole percentage from 0 to 100.
     */
    static int messageCounterC;
    static long lastFrameTime;
    static int clipX;
    static boolean[][] flagGrid;
    static int menuScroll;
    static int boxHeight;
    static int selectedItem;
    static int itemCount;
    static String[] labels;
    /**
     * Accumulates scrollSpeed each time a drag ends; both are in units of the drag distance
     * shifted left by 8 bits.
     */
    static int scrollPos;
    static int scrollSpeed;
    /**
     * Upward offset of the menu title; paintMenu shrinks it toward zero each frame so the title
     * slides down into place.
     */
    static int titleSlide;
    static int boxWidth;
    static int boxX;
    static int boxY;
    static Image[] cellImages2;
    private static Logger logger = new Logger(Engine.class);
    private static Board backdrop;
    public static int pageOffset;
    static int totalItems;
    static int[] gridIndex;
    public static int gridSize;
    static int menuWidth;
    static int recordHash;
    static int recordKeyA;
    static int recordKeyB;
    static Image backgroundImage;
    static Image gameBackground;
    static Image titleImage;
    static byte difficulty2;
    public static byte screenState;
    public static byte nextUiState;
    static boolean dragReleased;
    static AnimSprite borderFrame;
    private int[] keyBuffer;
    static Image[] extraImages;
    static int frameHeight;
    static int frameWidth;
    static int[][] bestLevels;
    static int[][] bestMoves;
    private static AnimSprite[] buttonFrames;
    private static Image[] gameImages;
    static Image[] scrollArrows;
    static Image scrollBody;
    static int maxImageWidth;
    static Image[] frames;
    static Image l5Image;
    static int lineHeight;
    static int lineWidth;
    static int slotHeight;
    static int slotWidth;
    static int altHeight;
    static int altWidth;
    private int keyCount;
    private static int storeKey;
    static int maxLength;
    static Image cursorImage;
    static Image frameImage;
    static Image iconImage;
    static int bottomPad;
    static int softCellWidth;
    static int footerPadding;
    static int buttonGap;
    static int buttonWidth;
    static short[] levelFlagsA;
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
    /**
     * Text groups read from the text resource; group 0 supplies the menu item labels starting at
     * index 2, and groups 1 and 2 are measured for menu widths.
     */
    public static String[][] strings;
    static boolean boxTapped;
    static boolean itemTapped;
    static int itemSpacing;
    private static int screenWidth;
    private static int centerX;
    static int dialogY;
    static int pointerStartY;
    static int pointerY;

    /**
     * Draws either the title screen (background, framed box and sliding title) or, when the list,
     * a dialog or an overlay is shown, a plain background with the box shifted by the scroll
     * offset. It then reads pointer input against the same rectangles it draws. A tap on a list
     * item or a short tap on the box sets lastKey to 53, the select code, and drags feed
     * scrollSpeed.
     */
    public final void paintMenu(Graphics graphics, int offsetX, int offsetY) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int scroll = rowOffset(menuScroll);
        boolean showTitle = true;
        // Any of the three modal states hides the title; the box is then drawn with the scroll
        // offset and the caller's shake offsets.
        if (showMenuList || inDialog || overlayShown) {
            showTitle = false;
        }
        if (!showTitle) {
            drawPlainBackground(graphics);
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
        if (showMenuList) {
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
            for (int i = 0; i < itemCount; i++) {
                // The hit rectangle is built from the same centre and size as the drawn button, so
                // taps match what is shown.
                if (pointerReleasedIn(centerX - (itemWidth >> 1), y - (itemHeight >> 1), itemWidth, itemHeight)) {
                    selectedItem = i;
                    // 53 is the key code of '5', used as "select"
                    lastKey = 53;
                    itemTapped = true;
                }
                // The selected item is widened by cellPadding but never wider than the screen.
                int width = i == selectedItem ? itemWidth + cellPadding : itemWidth;
                if (width > screenWidth) {
                    width = screenWidth;
                }
                drawButton(graphics, centerX, y, width, itemHeight, i == selectedItem);
                fonts[fontIndex].drawString(graphics, strings[0][2 + i], centerX, y, 3);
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
            fonts[fontIndex].drawString(graphics, labels[0], screenWidth >> 1, (titleHeight >> 1) - titleSlide, 3);
        }
        // A box release counts as a tap only if the pointer moved less than 10 px vertically, so a
        // drag is not read as a selection.
        if (pointerReleasedIn(boxX, boxY, boxWidth, boxHeight) && Resources.abs(pointerStartY - pointerY) < 10) {
            lastKey = 53;
            boxTapped = true;
        }
        if (dragScroll) {
            if (pointerDraggedIn(boxX, boxY, boxWidth, boxHeight)) {
                // While dragging inside the box, speed tracks the total vertical drag; it is added
                // to scrollPos and reset only once the drag is released.
                scrollSpeed = pointerY - pointerStartY << 8;
            }
            if (dragReleased) {
                scrollPos += scrollSpeed;
                scrollSpeed = 0;
            }
        }
    }

    /**
     * Loads four arrow images. A slot that hits OutOfMemoryError stays null, and only the first
     * image sets arrowHeight and can raise maxImageWidth.
     */
    static void loadArrowImages() {
        arrowImages = new Image[4];
        String ID = "arr";
        for (int i = 0; i < 4; i++) {
            try {
                arrowImages[i] = Resources.loadImage(ID + i);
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

        spriteSets = new AnimSprite[7];

        String id = "f";

        for (int i = 0; i < spriteSets.length; i++) {
            spriteSets[i] = new AnimSprite(id + (i + 1), 3, 1);
        }

        buildGrid();
    }

    /**
     * The inner catches keep whatever was loaded: a load exception leaves backBuffer unchanged,
     * and an out-of-memory during copyImage keeps the uncopied image. Only an outer out-of-memory
     * clears it. The frame sprites are loaded whether or not the background succeeded.
     */
    static void loadBackground() {
        String bgName = "bg";

        try {
            try {
                backBuffer = Resources.loadImageAsset(bgName);
            } catch (Exception ignored) {
            }

            try {
                backBuffer = copyImage(backBuffer);
            } catch (OutOfMemoryError ignored) {
            }

        } catch (OutOfMemoryError ee) {
            backBuffer = null;
        }

        loadFrameSprites();
    }

    /**
     * The digit image is a strip of ten equal glyphs, so a 120 px wide strip gives charWidth 12.
     */
    static void loadDigitsImage() {
        try {
            digitsImage = Resources.loadImage("cifri");
        } catch (OutOfMemoryError ee) {
        }

        if (digitsImage != null) {
            charWidth = digitsImage.getWidth() / 10;
            charHeight = digitsImage.getHeight();
        }
    }

    /**
     * Switches from the menu to a running game. It releases the menu images first to free memory,
     * marks the current row of the current mode in flagGrid, and shows the mode message. It then
     * loads gameplay art in a fixed order with 23 advanceProgress steps in between. It ends with
     * screenState 2 and nextUiState -1.
     */
    private final void finishLoading() {
        frameImage = null;
        cursorImage = null;
        extraImages = null;
        backBuffer = null;
        backgroundImage = null;
        cellImages = null;
        titleImage = null;
        overlays = null;
        spriteSets = null;
        flagGrid[gameMode][currentRow] = true;
        nextUiState = 2;

        // The message id comes from the last index of modeData[2]; a length of 4 gives 26.
        int modeId = 23 + (modeData[2].length - 1);
        // While loading, the message is drawn as an on-screen message under state 5; otherwise it
        // opens as a dialog.
        if (isLoading) {
            screenState = 5;
            showMessage(modeId, 0, dialogY, screenWidth, 2, strings[0][6]);
        } else {
            showDialog(modeId);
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

        buildBar();

        advanceProgress(1);

        // createLayout reads the score panel, so currentLevel must already be set here.
        createLayout();

        advanceProgress(1);
        advanceProgress(1);
        loadProgressImages();
        advanceProgress(1);
        advanceProgress(1);

        loadSoftImages();
        advanceProgress(1);

        loadTileImages();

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
        loadLineImages(true);
        advanceProgress(1);

        resetMessage();

        playAmbient0();
        // When connected, the record hash is recomputed from both record keys before the music
        // check.
        if (connected) {
            recordHash = Resources.hashKeys(recordKeyB, recordKeyA);
            checkMusic();
        }
        screenState = 2;
        nextUiState = -1;

        // Outside the loading flow, sleepRemaining gets a deadline 500 ms after now.
        if (isLoading == false) {
            final long start = System.currentTimeMillis();
            sleepRemaining(start + 500L, start);
        }

        logger.log("Game loaded!");
    }

    /**
     * Loads the two progress images without catching errors; progressHeight comes from the first
     * one only when hasImages reports them present.
     */
    private static void loadProgressImages() {
        digitImages = new Image[2];
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = Resources.loadImageRaw("progress" + i);
        }

        if (hasImages()) {
            progressHeight = digitImages[0].getHeight();
        }
    }

    /**
     * Loads the two menu cell images and stops at the first one missing, leaving canContinue
     * false. Slice sizes are computed once, from the first image that loads, and kept across calls
     * because bgScaledSize is only filled while it is null.
     */
    static void loadMenuImages() {
        cellImages = new Image[2];
        canContinue = true;
        for (int i = 0; i < cellImages.length; i++) {
            try {
                cellImages[i] = Resources.loadImage("mm" + i);
            } catch (Exception e) {
            } catch (OutOfMemoryError ee) {
            }

            if (cellImages[i] == null) {
                canContinue = false;
                break;
            }

            if (bgScaledSize == null) {
                // The target height is passed before the target width.
                bgScaledSize = makeSliceInfo(cellImages[i], targetHeight,
                                targetWidth);
                bgScaledWidth = bgScaledSize[0];
                bgScaledHeight = bgScaledSize[1];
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
    static void initLayoutMetrics() {

        cellImages2 = new Image[2];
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
                cellImages2[i] = Resources.loadImage(name);
            } catch (OutOfMemoryError ee) {
                cellImages2 = null;
                break;
            }

            if (i == 0 && cellImages2[0] != null) {
                cellWidth2 = cellImages2[0].getWidth();
                cellHeight = cellImages2[0].getHeight();
            }
        }

        if (cellWidth2 != 0) {
            cellGapX = cellWidth2 >> 4;
            if (cellGapX < 1) {
                cellGapX = 1;
            }
            cellGapX = 0;
            cellCount = 12;
            int maxCells = screenWidth / (cellWidth2 + cellGapX);
            if (cellCount > maxCells) {
                cellCount = maxCells;
            }
            byte fontIdx = fontIndex;
            int fontH = fonts[fontIdx].getHeight();
            int limit = screenWidth - (screenWidth >> 5) - (fontH << 1);
            do {
                cellCount--;
                listWidth = (cellWidth2 + cellGapX) * cellCount - cellGapX;
            } while (listWidth > limit);
            buttonHeight = cellHeight + (cellGapX << 1);

            listY = screenCenter - (buttonHeight >> 1);
            // The subtraction runs before the shift, so this is (screenWidth - listWidth) / 2.
            listX = screenWidth - listWidth >> 1;

        }
    }

    /**
     * Places a full-width board just below the score panel plus pageOffset, at the board's scaled
     * height. It then gives the panel the board's box renderer.
     */
    private static void createLayout() {
        int width = screenWidth;
        int panelY = currentLevel.getPanelY() + currentLevel.getPanelHeight()
                        + pageOffset;
        int height = Board.getScaledHeight();

        backdrop = new Board(0, panelY, width, height);
        currentLevel.setRenderer(backdrop.getBoxDraw());
    }

    static void loadNavImage() {

        try {
            backgroundImage = Resources.loadImage("nl");
        } catch (OutOfMemoryError ee) {
        }

        if (backgroundImage != null) {
            // frameCount is derived from bottomPad only when the image loaded, so it keeps its old
            // value otherwise.
            frameCount = scaleDimension(bottomPad);
        }
    }

    /**
     * Loads the title image and scales it down to the screen width when it is wider, keeping the
     * aspect ratio; a 300x100 image on a 240 px screen becomes 240x80. frameCounter is set only
     * when an image exists.
     */
    static void loadTitleImage() {

        try {
            try {
                titleImage = Resources.loadImage(Resources.resourceName(titleImageIds));
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError ee) {
            titleImage = null;
        }
        if (titleImage != null) {
            if (titleImage != null && titleImage.getWidth() > screenWidth) {
                titleImage = Resources.scaleImage(titleImage, 0, 0,
                                titleImage.getWidth(), titleImage.getHeight(),
                                screenWidth,
                                titleImage.getHeight() * screenWidth
                                                / titleImage.getWidth(), 0,
                                true, true);
            }

            frameCounter = scaleDimension(screenHeight);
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
            difficulty2 = 5;
        } else if (levelDifficulty[1] == 4) {
            difficulty2 = 4;
        } else if (levelDifficulty[1] == 3) {
            difficulty2 = 3;
        } else if (levelDifficulty[1] == 0) {
            difficulty2 = 2;
        } else if (levelDifficulty[1] == 1) {
            difficulty2 = 1;
        } else {
            difficulty2 = 0;
        }

        Resources.clearCache();
        switch (difficulty2) {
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
        if (hasPendingAction()) {
            return;
        }

        try {
            borderFrame = new AnimSprite("m0", 3, 3);
        } catch (OutOfMemoryError ee) {
            logSmallHeap();
        }
    }

    /**
     * The first tile image holds three frames side by side, so a 96 px image gives frameWidth 32.
     * An out-of-memory drops the array but keeps sizes already taken from the first image.
     */
    static void loadTileImages() {
        extraImages = new Image[2];
        int i = 0;
        try {
            for (; i < 2; i++) {
                extraImages[i] = Resources.loadImage("m0" + i);
                if (i == 0 && extraImages[0] != null) {
                    frameWidth = extraImages[0].getWidth() / 3;
                    frameHeight = extraImages[0].getHeight();
                }
            }
        } catch (OutOfMemoryError ee) {
            extraImages = null;
        }
    }

    private static void loadResultSprites() {
        buttonFrames = new AnimSprite[2];
        for (int i = 0; i < buttonFrames.length; i++) {
            buttonFrames[i] = new AnimSprite("winlose_kn_" + (i + 1), 2, 1);
        }
    }

    /**
     * Slot 0 holds the win image and slot 1 the lose image; errors from loadImageRaw are not
     * caught here.
     */
    private static void loadResultImages() {
        gameImages = new Image[2];
        for (int i = 0; i < gameImages.length; i++) {
            gameImages[i] = Resources.loadImageRaw(i == 0 ? "win"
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
                scrollArrows[i] = Resources.loadImage("scroll_arr" + i);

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
            scrollBody = Resources.loadImage("scroll_body");
        } catch (OutOfMemoryError ee) {
        } catch (Exception ee) {
        }
    }

    /**
     * Reallocates frames on every call, so any earlier line images are dropped. Slots 2, 3 and 4
     * are never loaded. lineWidth and lineHeight come from the first image that loads, but only
     * while lineWidth is still zero, so values from a previous call persist.
     */
    static void loadLineImages(boolean activeLineOnly) {
        int[] loadOrder = { 0, 5, 1, 6, 7, 9, 8 };

        frames = new Image[10];

        if (activeLineOnly) {
            try {
                frames[6] = Resources.loadImage("l" + 6);
            } catch (OutOfMemoryError ee) {
            }
            return;
        }

        // The loop catches Exception, not Error, so an out-of-memory here propagates to the
        // caller.
        for (int i = 0; i < loadOrder.length; i++) {
            int n = loadOrder[i];
            try {
                frames[n] = Resources.loadImage("l" + n);
            } catch (Exception ignored) {
            }
            if (lineWidth == 0) {
                if (frames[n] != null) {
                    lineWidth = frames[n].getWidth();
                    lineHeight = frames[n].getHeight();
                }
            }
        }
        try {
            l5Image = Resources.loadImage("l5_0");
        } catch (OutOfMemoryError ee) {
        }
        if (frames != null && frames[9] != null) {
            slotWidth = frames[9].getWidth();
            slotHeight = frames[9].getHeight();
        }
        if (frames != null && frames[6] != null) {
            altWidth = frames[6].getWidth();
            altHeight = frames[6].getHeight();
        }
    }

    /**
     * Skipped while an action is pending. The two extra soft images load only if the first one
     * did, and sizes come from the first.
     */
    final void loadSoftImages() {

        if (hasPendingAction()) {
            return;
        }

        try {
            cursorImage = Resources.loadImage("soft0_1");
        } catch (OutOfMemoryError ee) {
        }

        if (cursorImage != null) {
            buttonWidth = cursorImage.getWidth();
            // The footer height is the image height divided by fontScale; 40 px with fontScale 2
            // gives 20. The cell width is a fifth of the button width.
            bottomPad = cursorImage.getHeight() / fontScale;

            softCellWidth = buttonWidth / 5;
            buttonGap = buttonWidth;
            footerPadding = bottomPad;
            // Difficulty 5 removes both the button gap and the footer padding.
            if (difficulty2 == 5) {
                buttonGap = footerPadding = 0;
            }
            try {
                frameImage = Resources.loadImage("soft0_2");
            } catch (OutOfMemoryError ee) {
                logSmallHeap();
            }
            try {
                iconImage = Resources.loadImage("soft0_3");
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
                    gameBackground = Resources.loadImageDirect(Resources.resourceName(gameBackgroundIds));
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

        int keySort = 0;
        int keyCountLow = 0;
        int[] levelKeysLow = null;
        int[] levelKeysHigh = null;
        boolean low = true;
        int n;
        for (n = 0; n < count; n++) {
            if (levelKeys[n] < 0) {
                low = false; // -1 - разделитель groups
            } else {
                if (low) {
                    keySort++;
                } else {
                    keyCountLow++;
                }
            }
        }

        if (keySort > 0) {
            levelKeysLow = new int[keySort];
            System.arraycopy(levelKeys, 0, levelKeysLow, 0, keySort);
        }

        if (keyCountLow > 0) {
            levelKeysHigh = new int[keyCountLow];
            // The high group starts one past the separator, at index keySort + 1.
            System.arraycopy(levelKeys, keySort + 1, levelKeysHigh, 0,
                            keyCountLow);
        }

        // If the chosen group is empty its array is null, but n is then 0, so the loop never reads
        // it.
        n = (percentage) ? keySort : keyCountLow;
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
                    preloadSpriteImage(levelKeys[i]);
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
        byte[] data = Resources.ResourceLoader.readBytes(Resources
                        .resourceName(dataResourceIds), -1);
        int count = data.length / 7;

        levelWidths = new short[count];
        levelHeights = new short[count];
        levelDifficulty = new short[count];
        levelFlagsA = new short[count];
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
            levelFlagsA[n] = (short) (data[idx++] & 0xff);
            levelScores[n] = (short) (data[idx++] & 0xff);
            levelTimes[n] = (short) (data[idx++]);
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
        strings = Resources.ResourceLoader.readStrings(Resources
                        .resourceName(textResourceIds));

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
     * Adds steps, clamps at messageId, and derives the percent and bar width from it; 10 of 40
     * steps with clipX 200 gives 25% and 50 px. It then repaints and sleeps 7 ms. If 5 ms or less
     * has passed since the previous call, it tops that gap up to 5 ms.
     */
    private final void advanceProgress(int progress) {
        if (messageId == 0) {
            return;
        }

        frameTime += progress;
        if (frameTime > messageId)
         {
            frameTime = messageId;
        }
        if (debugOverlay) {
            System.out.println(frameTime);
        }
        messageCounterC = frameTime * 100 / messageId;
        barWidth = (frameTime * clipX) / messageId;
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
    static void onLoadStep(int progress) {
         switch (progress) {
         case 0: {
            // Step 0 allocates the per-mode tables, each mode sized by getRowLength, and must run
            // before anything indexes them by mode and row.
            gridIndex = new int[gridSize];
            totalItems = 0;
            flagGrid = new boolean[gridSize][];
            bestLevels = new int[gridSize][];
            bestMoves = new int[gridSize][];
            bestTimes = new long[gridSize][];
            for (int i = 0; i < gridSize; i++) {
               gridIndex[i] = getRowLength();
               flagGrid[i] = new boolean[gridIndex[i]];
               bestLevels[i] = new int[gridIndex[i]];
               bestMoves[i] = new int[gridIndex[i]];
               bestTimes[i] = new long[gridIndex[i]];
               totalItems += gridIndex[i];
            }
            // With 3 modes of 10 rows each, storeKey is 11 + 30 + 6 = 47.
            storeKey = 11 + totalItems + (gridSize << 1);
            break;
         }
         case 1: {
            // The sound manager is created only once, then state block 0 is loaded.
            if (SoundManager.instance == null) {
               SoundManager.initWith(NET_Lizard.midlet);
            }
            loadState((byte) 0);
            break;
         }
         case 2:
            Board.measureScreen();
            break;
         case 3:
         {
            itemOrder = new int[gridSize];
            for (int i = 0; i < gridSize; i++) {
               // Subtracting the negation adds, so mode i gets 20000 + 5000*i: 20000, 25000, 30000
               // and so on.
               itemOrder[i] = 20000-(-(i * 5000));
            }
            // maxLength is half the current font height.
            maxLength = fonts[fontIndex].getHeight() >> 1;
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

}
