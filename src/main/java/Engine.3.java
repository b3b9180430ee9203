/*
 * Runs the game canvas's key handling and a modal scrolling text box, all on shared static state.
 * Key presses are mapped, recorded in a held-key buffer and stored in pendingAction. During play
 * handleCommand dispatches that code; while a text box is open runLoop consumes it. showText must
 * run before runLoop or paintText: it sets the box geometry, wraps the text through setText and
 * layoutLines, and seeds the scroll range with setScroll. runLoop then moves an 8.8 fixed-point
 * scroll each frame until a confirming key ends it, and paintText draws the visible lines clipped
 * to the box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Engine extends GameCanvas implements Runnable {
  static boolean cheatEnabled;
  static boolean touchEnabled;
  public static byte smallFontIndex;
  public static byte fontIndex;
  public static boolean soundEnabled;
  public static boolean vibrationEnabled;
  static final int[] levelTargets;
  static final int[] levelLimits;
  static int screenWidth;
  static int[] levelValues;
  static int pauseInfoCount;
  static int pauseAnimCount;
  static int tickCount;
  static boolean sceneChanged;
  static int menuSelection;
  static int maxSlots;
  static int scrollBarColor;
  static int arrowHeight;
  static int scrollStep;
  private static boolean wideLayout;
  static boolean showingAbout;
  static boolean scrollBarVisible;
  static boolean confirmMode;
  static boolean hasTitle;
  static boolean canContinue;
  static boolean menuActive;
  public static boolean gameOver;
  public static boolean hudVisible;
  static boolean resumed;
  static boolean confirmed;
  public static boolean backdropHidden;
  public static boolean isMuted;
  static boolean exactScore;
  static boolean started;
  static boolean bonusEnabled;
  private boolean smallHeapGame;
  private boolean smallHeapMenu;
  private boolean smallHeapSell;
  static int layoutFlags;
  /**
   * Frame counter for held-key repeats; keyPressed zeroes it and advanceTimer counts it up and
   * pulls it back to 3 after each repeat.
   */
  static int repeatTicks;
  public static boolean endRequested;
  static Image backgroundImage;
  static int menuIndex;
  static int currentRow;
  public static int gameMode;
  static int menuTop;
  static int menuLeft;
  static boolean connected;
  public static BitmapFont[] fonts;
  static boolean inLoop;
  static boolean longLanguage;
  private static int screenHeight;
  static int itemIndex;
  public static long elapsedTicks;
  static ScorePanel currentLevel;
  public static Image[] digitImages;
  static int bgX;
  private int smallHeapGameIter;
  private int smallHeapMenuIter;
  private int smallHeapSellIter;
  static boolean dragActive;
  static boolean touchReleased;
  static boolean touchDown;
  static boolean touchUp;
  static boolean tapPending;
  /**
   * Last mapped key code from keyPressed. handleCommand and runLoop read it and set it to 0 once
   * it is consumed, and keyReleased may clear it as well.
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
  static boolean selectionChanged;
  static boolean cancelRequested;
  static int frameTime;
  private static int scoreStep;
  static int helpHeight;
  static boolean scrollable;
  static int scrollSlack;
  static boolean[] zoneFlags;
  static boolean textWrap;
  static int boxHeight;
  static int[] lineSlots;
  static int selectedItem;
  static int choiceCount;
  static long lastKeyTime;
  static int lineCount;
  static int bottomOffset;
  static boolean showFirst;
  static int textFont;
  static String[] lines;
  static int[] lineHeights;
  static int totalHeight;
  static int scrollFixed;
  /**
   * Scroll offset in 8.8 fixed point, i.e. pixels shifted left by 8; runLoop keeps its integer
   * part within rangeMin and rangeMax.
   */
  static int scrollFrac;
  static int bounceOffset;
  /**
   * Fixed-point scroll speed added to scrollFixed each runLoop frame. Key presses change it in
   * steps of 256, it is capped at 1280 upward and -1280 - scrollSlack downward, and it decays by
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
  static int cellPadding;
  static int labelGap;
  static int padTop;
  private static Board backdrop;
  private long comboTime;
  public static boolean demoMode;
  static byte difficulty2;
  public static byte screenState;
  public static byte nextUiState;
  /**
   * Held key codes; only the first keyCount entries are searched, and containsPair treats an
   * earlier entry as the earlier press.
   */
  private int[] keyBuffer;
  static int shakeX2;
  static int[][] bestLevels;
  private static AnimSprite[] buttonFrames;
  static int[] valueTypes;
  static String[][] infoRows;
  static int labelMaxWidth;
  public static long fadeDelay;
  static int animFrame;
  static int[] frameDelays;
  static Image[] scrollArrows;
  static Image scrollBody;
  static int scrollPos;
  static int scrollMin;
  static int maxImageWidth;
  static int scrollMax;
  static int iconX;
  static int scrollBase;
  private int keyCount;
  static long frameDelay;
  static int maxLength;
  static int shakeX;
  static int shakeY;
  static int viewX;
  static int titleOffsetX;
  static int titleOffsetY;
  static int bottomPad;
  static int buttonWidth;
  static int messageAngle;
  public static String[][] strings;
  private long keyDelay;
  private static long baseTick;
  static boolean keyRepeatLocked;
  /**
   * Menu nodes: column 0 of a row holds a node kind, with 2 marking a leaf for isLeaf, and the
   * child node indexes start at column 4.
   */
  static int[][] menuGraph;
  static boolean mirrorMode;
  static int currentNode;
  static int itemSpacing;
  static int dragCurrentX;
  static int inputState;
  static int anchorX;

  /**
   * Builds the pause information rows. Labels come from strings[7] starting at index 5. Row 0
   * shows itemIndex, row 1 shows the best value for gameMode and currentRow, and any further row
   * keeps an empty value. frameDelays grows by 8 per frame, so three frames give 8, 16 and 24.
   * labelMaxWidth ends as the width of the widest value string in fontIndex, not the widest label.
   */
  private static final void initMenuItems() {
    hudVisible = true;
    saveState((byte) 3);
    saveState((byte) 0);
    handleEvent(3);

    int count = pauseInfoCount;
    infoRows = new String[count][2];
    valueTypes = new int[count];
    labelMaxWidth = 0;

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
        infoRows[i][1] = Integer.toString(itemIndex);
        valueTypes[i] = 2;
        break;
      case 1:
        infoRows[i][1] = Integer.toString(bestLevels[gameMode][currentRow]);
        valueTypes[i] = 1;
        break;
      default:
        break;
      }

      int width = fonts[fontIndex].stringWidth(infoRows[i][1]);
      if (labelMaxWidth < width) {
        labelMaxWidth = width;
      }
    }
  }

  /**
   * True when the UI state being switched to is 2, 1 or 6, its matching small-heap flag is set,
   * and that flag's iteration counter lies between 0 and frameTime inclusive.
   */
  private final boolean hasPendingAction() {
    if ((nextUiState == 2) && (this.smallHeapGame) && (this.smallHeapGameIter >= 0) && (this.smallHeapGameIter <= frameTime)) {
      return true;
    }
    if ((nextUiState == 1) && (this.smallHeapMenu) && (this.smallHeapMenuIter >= 0) &&
        (this.smallHeapMenuIter <= frameTime)) {
      return true;
    }
    if ((nextUiState == 6) && (this.smallHeapSell) && (this.smallHeapSellIter >= 0) &&
        (this.smallHeapSellIter <= frameTime)) {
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
   * True only outside mirror mode, on node 0, with canContinue set.
   */
  static boolean isReady()
  {
    if ((!mirrorMode) && (currentNode == 0) &&
        (canContinue)) {
      return true;
    }
    return false;
  }

  public static boolean hasImages() {
    if ((digitImages != null) && (digitImages[0] != null) && (digitImages[1] != null)) {
      return true;
    }
    return false;
  }

  /**
   * The special node set depends on the mode: nodes 6, 8 and 21 in mirror mode, nodes 3 and 23
   * otherwise.
   */
  static boolean isInSpecialState() {
    if (mirrorMode) {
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
  static boolean isLeaf(int index) {
    int temp = Engine.menuGraph[currentNode][(4 + index)];

    return (Engine.menuGraph[temp][0] == 2);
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
   * Hit test that uses dragCurrentX as the horizontal and anchorX as the vertical coordinate. The
   * box is half-open, so x + w and y + h fall outside it. It counts only while a drag is active
   * and the touch is down.
   */
  static final boolean isPointerIn(int x, int y, int w, int h) {
    if ((dragActive) && (touchDown) && (dragCurrentX >= x) && (dragCurrentX < x + w) &&
        (anchorX >= y) && (anchorX < y + h)) {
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
    selectionChanged = true;
    if (checkSkip()) {
      return;
    }
    switch (pendingAction) {
    case -7:
    case 35:
      // With the HUD up, this either shows the popup with timeout 3 when connected or leaves the
      // HUD. On leaving, itemIndex is rounded down to a multiple of scoreStep unless exactScore is
      // set, so 47 with a step of 10 becomes 40.
      if (hudVisible) {
        if (connected) {
          Popup.show();
          Popup.timeout = 3L;
        } else {
          waitFrames(pendingAction);
          hudVisible = false;
          if (!exactScore) {
            itemIndex -= itemIndex % scoreStep;
          }
          baseTick = 0L;
          isMuted = false;
          updateTimer();
          flushState();
        }
        resetInput();
        break;
      }
      // Without the HUD this ends play: inputState receives the scaled score of currentLevel,
      // endRequested is set and inLoop is cleared so the loop exits.
      baseTick = 0L;
      inputState = scaleValue(currentLevel.getScore());
      endRequested = true;
      inLoop = false;
      break;
    case -6:
    case 42:
      if (hudVisible) {
        waitFrames(pendingAction);
        demoMode = true;
        inLoop = false;
        break;
      }
      pendingAction = 0;
      return;
    case -5:
      pendingAction = 0;
      return;
    // Either path leaves pendingAction at 0; a running fade with the HUD up only reaches the
    // shared reset by way of break.
    case -4:
      if ((fadeDelay > 0L) && (hudVisible)) {
        break;
      }
      pendingAction = 0;
      return;
    case -3:
      if ((fadeDelay > 0L) && (hudVisible)) {
        break;
      }
      pendingAction = 0;
      return;
    case -2:
      if ((fadeDelay > 0L) && (hudVisible)) {
        break;
      }
      pendingAction = 0;
      return;
    case -1:
      if ((fadeDelay > 0L) && (hudVisible)) {
        break;
      }
      pendingAction = 0;
      return;
    case 48:
      pendingAction = 0;
      return;
    // Digit codes 49 to 57 map to a three-by-three grid, passed to forwardInput as column then
    // row: 49 is (0, 0), 52 is (0, 1), 57 is (2, 2). A running fade with the HUD visible blocks
    // the move. Code 49 also fires tapAction first when touch is enabled.
    case 49:
      if (touchEnabled) {
        this.tapAction(true, 0);
      }
      if ((fadeDelay > 0L) && (hudVisible)) {
        break;
      }
      forwardInput(0, 0);
      break;
    case 50:
      if ((fadeDelay > 0L) && (hudVisible)) {
        break;
      }
      forwardInput(1, 0);
      break;
    case 51:
      if ((fadeDelay > 0L) && (hudVisible)) {
        break;
      }
      forwardInput(2, 0);
      break;
    case 52:
      if ((fadeDelay > 0L) && (hudVisible)) {
        break;
      }
      forwardInput(0, 1);
      break;
    // Unlike the other digits, any running fade blocks 53 even without the HUD. With the HUD up,
    // 53 leaves it the same way as -7 instead of moving to the centre cell.
    case 53:
      if (fadeDelay > 0L) {
        break;
      }
      if (hudVisible) {
        if (connected) {
          Popup.show();
          Popup.timeout = 3L;
        } else {
          waitFrames(pendingAction);

          hudVisible = false;
          if (!exactScore) {
            itemIndex -= itemIndex % scoreStep;
          }
          baseTick = 0L;
          isMuted = false;
          updateTimer();
          flushState();
        }
        pendingAction = 0;
        return;
      }
      if (pendingAction == 53) {
        forwardInput(1, 1);
        break;
      }
      backdrop.restart();
      isMuted = true;
      break;
    case 54:
      if ((fadeDelay > 0L) && (hudVisible)) {
        break;
      }
      forwardInput(2, 1);
      break;
    case 55:
      if ((fadeDelay > 0L) && (hudVisible)) {
        break;
      }
      forwardInput(0, 2);
      break;
    case 56:
      if ((fadeDelay > 0L) && (hudVisible)) {
        break;
      }
      forwardInput(1, 2);
      break;
    case 57:
      if ((fadeDelay > 0L) && (hudVisible)) {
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
    // comboTime; otherwise advanceTimer decides whether this frame is a repeat tick.
    if (hudVisible) {
      return false;
    }
    if (contains(-3)) {
      if (contains(-1)) {
        if (containsPair(-1, -3)) {
          if (keyDelay > comboTime) {
            return false;
          }
        }
        if (!advanceTimer()) {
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
        if (!advanceTimer()) {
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
        if (!advanceTimer()) {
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
        if (!advanceTimer()) {
          return false;
        }
        return true;
      }
    }
    return false;
  }

  // fires on the first tick after a press, then repeatedly after a short delay
  static boolean advanceTimer() {
    // keyPressed zeroes the counter and sets bonusEnabled, so the first call returns true through
    // the flag. Calls that bring the count to 2 through 6 return false; the call that reaches 7
    // returns true and resets it to 3. From then on every fourth call fires.
    repeatTicks += 1;
    if (bonusEnabled) {
      bonusEnabled = false;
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
  protected final void keyPressed(int state) {
    this.handleKey(state);
    repeatTicks = 0;
    bonusEnabled = true;
    try {
      state = GameCanvas.mapKey(state);
    } catch (Exception localException) {
    }
    addKeyCode(state);
    tickPending();
    if (Popup.keyPressed(state)) {
      return;
    }
    if (KeyHook.keyPressed(state)) {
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
          cheatBuffer[(cheatBuffer.length - 1)] = state;
        }
        checkCheatKeys();
      }
      break;
    default:
      break;
    }

    // Recorded for the next frame; clearing selectionChanged lets keyReleased know that no frame
    // has handled this press yet.
    pendingAction = state;
    selectionChanged = false;
  }

  /**
   * Releases the repeat lock and removes the mapped code from the held buffer before the hooks get
   * it. If a frame has already seen the press, the pending code is dropped now. Otherwise
   * cancelRequested defers the drop, so runLoop still processes a quick tap once.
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
    if (selectionChanged) {
      pendingAction = 0;
      return;
    }
    cancelRequested = true;
  }

  static final int advanceTimer2() {
    return 1;
  }

  /**
   * Sets up a text box at x, y with size w, h, and must run before runLoop or paintText. Padding
   * is the width of two zeros in font 0. For long languages the vertical padding is reduced to
   * cellPadding minus half of it, so 9 becomes 5.
   */
  public static void showText(String text, int x, int y, int w, int h, boolean scrollBar, boolean showFirstLine, boolean scrollable, int scrollSlack, boolean localise, boolean slideIn) {
    resetInputFlags();
    pendingAction = 0;

    scrollVelocity = 0;
    textFont = fontIndex;

    if (scrollBody != null) {
      scrollMin = scrollBody.getHeight();
      maxImageWidth = scrollBody.getWidth();
      if ((scrollArrows != null) && (scrollArrows[0] != null)) {
        int arrowWidth = scrollArrows[0].getWidth();
        if (maxImageWidth < arrowWidth) {
          maxImageWidth = arrowWidth;
        }
      }
    }

    cellPadding = fonts[0].stringWidth("00");
    // With a scroll bar, the right-hand gap reserves the widest bar image plus padding.
    Engine.labelGap = ((scrollBar) ? maxImageWidth + cellPadding : cellPadding);
    Engine.padTop = (Engine.padBottom = cellPadding);
    if (Engine.longLanguage) {
      Engine.padTop = (Engine.padBottom = cellPadding - (cellPadding >> 1));
    }
    if ((Engine.backdropHidden) && (Engine.bgX > 0)) {
      Engine.labelGap = cellPadding;
    }
    Engine.boxX = x;
    Engine.boxY = y;
    Engine.boxWidth = w;
    Engine.boxHeight = h;

    Engine.textX = (x + cellPadding);
    Engine.textY = (Engine.boxY + Engine.padTop);

    // labelWidth must be set before setText, because the wrapper breaks lines to that width.
    Engine.labelWidth = (w - cellPadding - Engine.labelGap);
    Engine.contentHeight = (Engine.boxHeight - Engine.padTop - Engine.padBottom);

    Engine.showFirst = showFirstLine;
    Engine.textWrap = localise;
    setText(text, Engine.textWrap);
    layoutLines();

    // For confirm, title or wide layouts, the box shrinks to the text height and is centred
    // vertically with one font line of padding above and below. The subtraction binds before the
    // shift, so a 320 screen with 100 of text gives textY 110.
    if ((Engine.confirmMode) || (Engine.hasTitle) || (wideLayout)) {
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
      if (Engine.shakeX2 > 0) {
        choiceHeight = Engine.shakeX2;
      } else {
        choiceHeight = lineHeight << 1;
      }
      // Both choices sit below the text, so the box and text are raised by half of their combined
      // height. A positive shakeX2 overrides the default of two lines per choice. With lineHeight
      // 12 and itemSpacing 4, each choice takes 28, the total is 56, and the box moves up 28.
      int shift = 0;
      for (int i = 0; i < Engine.choiceCount; i++) {
        shift += choiceHeight + Engine.itemSpacing;
      }
      Engine.boxY -= shift >> 1;
      Engine.textY -= shift >> 1;
    }

    // A hidden backdrop starts helpHeight at the scaled screen height, which runLoop eases toward
    // 0. If all of the text fits, the box shrinks to the text, is centred with maxLength taken off
    // the free space, and both the bar and scrolling are turned off.
    if (Engine.backdropHidden) {
      Engine.helpHeight = scaleValue(screenHeight);
      if (Engine.contentHeight >= Engine.totalHeight) {
        Engine.padTop = (Engine.padBottom = fonts[fontIndex].getHeight());
        Engine.contentHeight = Engine.totalHeight;
        Engine.boxHeight = (Engine.contentHeight + Engine.padTop + Engine.padBottom);
        Engine.boxY = (screenHeight - Engine.boxHeight - Engine.maxLength >> 1);
        Engine.textY = (Engine.boxY + Engine.padTop);
        scrollBar = false;
        scrollable = false;
      }
    }

    // setScroll has to wait until contentHeight and totalHeight are final, because it derives the
    // scroll range from them.
    Engine.scrollable = scrollable;
    Engine.scrollSlack = scrollSlack;
    setScroll(Engine.scrollable);
    Engine.scrollBarVisible = scrollBar;
    Engine.bounceOffset = fonts[fontIndex].getHeight();

    if (Engine.scrollBarVisible) {
      // The bar sits right of the text column, shifted by quarter and half paddings for
      // difficulty2 4 and 5. Arrow room of arrowHeight + 3 is trimmed from both ends of the track;
      // it is halved for 3 and dropped for 4 and 5. For example, arrowHeight 8 starts the track 11
      // lower and makes it 22 shorter.
      Engine.iconX = (Engine.textX + Engine.labelWidth + cellPadding - (cellPadding >> 2));
      switch (Engine.difficulty2) {
      case 4:
      case 5:
        Engine.iconX = (Engine.textX + Engine.labelWidth + (cellPadding >> 1) + (cellPadding >> 2));
        break;
      default:
        break;
      }

      Engine.scrollBase = Engine.textY;
      Engine.scrollMax = Engine.contentHeight;
      if (Engine.scrollArrows != null) {
        int dy = Engine.arrowHeight + 3;
        switch (Engine.difficulty2) {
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
          dy += (cellPadding >> 1);
        }
        Engine.scrollBase += dy;
        Engine.scrollMax -= (dy << 1);
      }
      updateScrollPos();
    }
    // A slide-in starts bottomOffset at the scaled box height, which runLoop eases toward 0.
    if (slideIn) {
      bottomOffset = scaleValue(Engine.boxHeight);
    } else {
      bottomOffset = 0;
    }

    zoneFlags = new boolean[] { false, false, false, false };
  }

  public static void layoutLines() {
    if (Engine.lines == null) {
      return;
    }
    Engine.lineHeights = new int[Engine.lines.length];
    Engine.lineSlots = new int[Engine.maxSlots];
    for (int i = Engine.maxSlots - 1; i >= 0; i--) {
      Engine.lineSlots[i] = -1;
    }
    for (int i = 0; i < Engine.lines.length; i++) {
      if (Engine.lines[i].startsWith("00000")) {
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
    Engine.lines = null;
    String newText;
    if (localise) {
      newText = ResourceLoader.text.localize(text);
    } else
    {
      newText = text; }
    if ((Engine.hasTitle) || (Engine.backdropHidden)) {
      newText = "\r\n" + newText;
    }
    Engine.lines = ResourceLoader.text.wrap(newText, fonts[fontIndex], Engine.labelWidth, true);
    Engine.lineCount = Engine.lines.length;
    Engine.totalHeight = 0;
  }

  public final void paintText(Graphics g) {
    int renscrollStepH = 0;
    int rendY = 0;

    // Title offsets shift everything that is drawn. With a hidden backdrop and helpHeight at 0,
    // messageAngle first counts down by viewX; once it runs out, shakeX and shakeY are seeded,
    // then eased toward 0 and used as the offsets.
    if ((Engine.hasTitle) || (Engine.backdropHidden)) {
      renscrollStepH = Engine.titleOffsetX;
      rendY = Engine.titleOffsetY;
    }
    if ((Engine.backdropHidden) && (Engine.helpHeight == 0)) {
      if (Engine.messageAngle > 0) {
        Engine.messageAngle -= Engine.viewX;
        if (Engine.messageAngle <= 0) {
          Engine.shakeX = scaleValue(Engine.titleOffsetX);
          Engine.shakeY = scaleValue(Engine.titleOffsetY);
        }
      } else {
        Engine.shakeX = clampToTarget(Engine.shakeX, 4, 0);
        Engine.shakeY = clampToTarget(Engine.shakeY, 4, 0);
        renscrollStepH = offsetOf(Engine.shakeX);
        rendY = offsetOf(Engine.shakeY);
      }

    }

    int rendH = offsetOf(Engine.helpHeight);

    paintGame(g, renscrollStepH, rendY);
    if (Engine.scrollBarVisible) {
      drawIcon(g, Engine.iconX + renscrollStepH, Engine.maxImageWidth, Engine.scrollMin, Engine.scrollPos + rendH + rendY);
    }

    int x = Engine.textX + renscrollStepH;
    // scroll position is kept in 8.8 fixed point
    int y = Engine.textY + rendH + rendY + Engine.contentHeight - (Engine.scrollFixed + Engine.scrollFrac >> 8);

    // Lines start at the bottom of the content area and rise as scrollFixed grows. With
    // scrollFixed at contentHeight << 8, the non-scrolling start, the first line sits exactly at
    // textY.
    int firstLine = (Engine.showFirst) ? 0 : 1;
    int count = Engine.lineCount;
    int clipY = Engine.textY + Engine.contentHeight + rendH + rendY;
    g.setClip(Engine.textX + renscrollStepH, Engine.textY + rendH + rendY, Engine.labelWidth, Engine.contentHeight);

    for (int i = firstLine; i < count; i++) {
      // Only lines overlapping the visible band are drawn, but y advances for every line so the
      // later lines keep their positions.
      if ((y >= Engine.textY - Engine.lineHeights[i]) && (y <= clipY) && (Engine.lines[i] != null))
      {
        String st = Engine.lines[i];
        int xx = x;
        int a = 6;
        // Centred layouts move xx to the middle of the label width and use anchor 3 instead of 6.
        if (((Engine.backdropHidden) && (Engine.bgX > 0)) || (wideLayout)) {
          xx = x + (Engine.labelWidth >> 1);
          a = 3;
        }
        // With a title, the first line is replaced by frame 0 centred on its slot.
        if ((i == 0) && (Engine.hasTitle)) {
          drawFrame2(g, 0, x + (Engine.labelWidth >> 1) - (Engine.buttonWidth >> 1), y + (Engine.lineHeights[i] >> 1) - (Engine.bottomPad >> 1), 0);
        }
        else {
          if (((Engine.showingAbout) && (i >= 1) && (i <= 3)) || ((Engine.backdropHidden) && (Engine.bgX == 0) && (i == 1)))
          {
            xx = x + (Engine.labelWidth >> 1); a = 3;
          }

          // a line starting with the marker shows the current score
          if (st.startsWith("00000"))
          {
            fonts[textFont].drawString(g, new StringBuffer().append(itemIndex).append("").toString(), xx, y + (Engine.lineHeights[i] >> 1), a);
          }
          else {
            fonts[textFont].drawString(g, st, xx, y + (Engine.lineHeights[i] >> 1), a);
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
  private final int runLoop()
  {
    boolean flag = true;
    int k = 0;
    pendingAction = 0;
    refreshFrame();
    while (flag) {
      Engine.layoutFlags += 1;
      animate();
      Engine.helpHeight = clampToTarget(Engine.helpHeight, 2, 0);
      rotateView(Engine.viewX, Engine.maxLength);
      updateScrollPos();
      Engine.bottomOffset = clampToTarget(Engine.bottomOffset, 2, 0);
      ResourceLoader.serviceFrame();
      k = pendingAction;
      boolean holdScroll = false;
      switch (pendingAction) {
      case -7:
      case -6:
      case -5:
      case 42:
      case 53:
        // These codes end the loop, and in confirm mode confirmed records whether the first choice
        // is selected. In confirm mode -7 breaks without clearing flag, so the loop keeps running.
        waitFrames(pendingAction);
        if (Engine.confirmMode) {
          if ((pendingAction == -7) || (pendingAction == 35)) {
            break;
          }
          Engine.confirmed = (Engine.selectedItem == 0);
        }
        pendingAction = 0;
        flag = false;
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
          Engine.scrollVelocity -= 256; if (Engine.scrollVelocity < -1280 - Engine.scrollSlack) {
            Engine.scrollVelocity = (-1280 - Engine.scrollSlack); }
        }
        break;
      default:
        break;
      }

      // A release flagged by keyReleased clears the code only after this frame has processed it.
      selectionChanged = true;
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
        additionalScroll = Engine.scrollSlack;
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
      ResourceLoader.sleepFrame(Engine.frameDelay);
    }

    resetInput();
    return k;
  }

  /**
   * Draws the scroll thumb at y. If scrollBody is loaded, it is centred on the track. Otherwise
   * the thumb is four one-pixel columns of height h in scrollBarColor, with the outer columns one
   * pixel shorter at each end.
   */
  static void drawIcon(Graphics g, int x, int w, int h, int y)
  {
    if (scrollBody != null) {
      g.drawImage(scrollBody, x + (w >> 1), y, 17);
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
}
