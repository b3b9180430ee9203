/*
 * Runs a J2ME game canvas. A per-frame update step advances animation, view, messages, timers,
 * board input and components. Blocking menu and message loops poll a pending command code, move a
 * cursor through a table-driven menu graph and redraw every pass until a choice ends the loop.
 * Nearly all state is static and shared between the update, menu, paint and loading paths, so
 * values such as screenState, fadeDelay and backdropHidden set on one path gate what the others
 * do. Painting is shifted by the key-driven drag offsets and can go through an off-screen buffer
 * that is chosen once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost every field is static and so shared by all instances and static helpers; only the buffer,
 * its graphics, dataGrid and busy belong to an instance.
 */
public class Engine extends BaseCanvas implements Runnable
{
	static boolean initialized;
	static boolean paused;
	static boolean scrollEnabled;
	static boolean gameOver;
	public static boolean soundEnabled;
	public static boolean vibraEnabled;
	public static boolean touchSupported;
	static final int[] keyCodes;
	static final int[] keyActions;
	static final int[] colorTable;
	static final int[] sizeTable;
	static String statusText;
	static int level;
	static int score;
	static int pageCount;
	static int frameTotal;
	static boolean menuOpen;
	static int borderWidth;
	static int borderHeight;
	static int arrowHeight;
	static Image[] icons;
	static int[][] levelLayouts;
	static int scrollStep;
	static int[] levelScores;
	static boolean saveLoaded;
	static boolean musicPlaying;
	static boolean drawTitleRequested;
	static boolean quitRequested;
	static boolean restartRequested;
	static boolean levelComplete;
	static boolean inputBlocked;
	static boolean lowMemory;
	static boolean inSelection;
	static boolean overflowFlag;
	public static boolean hudVisible;
	static boolean helpShown;
	public static boolean backdropHidden;
	static boolean animationPhase;
	public static boolean isMuted;
	public static boolean altText;
	static boolean firstRun;
	static boolean demoUnlocked;
	static boolean exitRequested;
	private static Widget[] buttonGroups;
	static int layoutFlags;
	static int updateCount;
	static int elapsedTotal;
	/**
	 * Horizontal shake value; decayShakeX moves it toward zero and snaps it to zero once its
	 * magnitude falls below selectedOption.
	 */
	static int frameCount;
	/**
	 * Vertical shake value; decayShakeY only reduces positive values.
	 */
	static int frameCounter;
	public static boolean endRequested;
	static Image splashImage;
	static int lineHeight;
	static int selectedOption;
	public static BitmapFont[] fonts;
	Graphics graphics;
	static boolean inLoop;
	static boolean tallPanel;
	private static int screenHeight;
	private static int panelHeight;
	static int itemIndex;
	static int itemCount;
	public static long elapsedTime2;
	public static long bestTime;
	public static long totalTime;
	static ScorePanel scorePanel;
	static int messageIndex;
	static int columnCount;
	static int rowCount;
	/**
	 * Option-menu grid indexed [row][column], with rowCount rows and columnCount columns; each
	 * cell holds an item index, or a negative value for an empty cell that findNextSelectable
	 * passes over.
	 */
	private int[][] dataGrid;
	static int headerHeight;
	/**
	 * Command code consumed by runLoop2; paintMenu also sets 50 or 56 when the areas above or
	 * below the list are held, and these share the up and down key cases.
	 */
	static int pendingAction;
	static boolean selectionChanged;
	static boolean cancelRequested;
	private static Board backdrop;
	static int messageCount;
	static int totalMessages;
	public static boolean demoMode;
	/**
	 * Pixel offset of an ongoing list drag; zero means no drag, and paintMenu then draws the list
	 * from pageOffset2.
	 */
	static int scrollDelta;
	static boolean debugEnabled;
	static int cursorIndex;
	static int recordKeyA;
	static int recordKeyB;
	static Image backgroundImage;
	static boolean drawingHelp;
	static Image messageImage;
	static Image titleImage;
	public static byte screenState;
	public static byte nextUiState;
	static boolean menuDismissed;
	static boolean holdOk;
	static boolean isSpinning;
	static Image[] menuFrames;
	/**
	 * Milliseconds still to wait. While positive, update stops before the components, updateCursor
	 * ignores the board, and updateTimers counts it down and calls initMenuItems once it reaches
	 * zero or below.
	 */
	public static long fadeDelay;
	static int animFrame;
	static int[] frameDelays;
	static int[][] frameMapA;
	static int[][] frameMapB;
	static boolean hasCustomMenu;
	Image bufferImage;
	/**
	 * paint treats a negative value as undecided and fixes it to 0 (draw straight to the screen)
	 * or 1 (draw into bufferImage first).
	 */
	int bufferMode;
	static long frameDelay;
	static int maxLength;
	static int viewX;
	static Image cursorImage;
	static Image frameImage;
	static int bottomPad;
	static int footerPadding;
	static int buttonGap;
	static int buttonWidth;
	static int labelOffset;
	static int lockedDepth;
	static boolean messagesDone;
	static int messageTimer;
	/**
	 * Pause before the animation steps again; set to 2000 after each full cycle and consumed by
	 * advanceAnimation.
	 */
	static long cooldownMs;
	static int frameIndex;
	static Image[] frames2;
	static long timeoutMs;
	static long lastPlatformTime;
	boolean busy;
	public static String[][] strings;
	/**
	 * Clock reading from the last updateTimers call; zero means timing has not started, so the
	 * first call only records the time.
	 */
	private static long baseTick;
	static boolean keyRepeatLocked;
	static int dragOffsetX;
	static int dragOffsetY;
	static int[][] menuGraph;
	static boolean mirrorMode;
	static int listStartY;
	/**
	 * Index of the first visible menu item.
	 */
	static int pageOffset2;
	static int listHeight;
	static int currentNode;
	static int focusedIndex;
	static int visibleCount;
	static int itemGap;
	static int itemOffsetY;
	static String[] itemNames;
	static int menuWidth2;
	static int itemOffsetX;
	static int itemBaseX;
	static int listY2;
	static int listX2;
	private static int screenWidth;
	static int anchorX;
	static int inputState;
	static int hintX;
	static int dragStartX;
	static int dragCurrentX;

	/**
	 * Order matters: animation and view update run even while the HUD is shown, but messages,
	 * timers, input and the board run only otherwise, and components plus the level-end check wait
	 * until fadeDelay has run out.
	 */
	private final void update(int elapsedMs)
	{
		if (demoMode || endRequested) return;

		updateCount++;
		advanceAnimation(elapsedMs); // update animation

		updateView(viewX, maxLength);

		if (hudVisible) return;

		showNextMessage();

		updateTimers(elapsedMs);

		// update cursor position
		updateCursor();
		// The board is updated before the HUD and rendered to its buffer afterwards, so the buffer
		// shows this frame's state.
		backdrop.update(elapsedMs);
		ScorePanel.updateHud(elapsedMs);
		backdrop.renderToBuffer();

		// Keeps itemIndex from going past messageCount.
		if (itemIndex > messageCount)
		{
			itemIndex = messageCount;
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
		if (buttonGroups == null) return;

		// call each component's update
		for (int i = 0; i < buttonGroups.length; i++)
			buttonGroups[i].update(elapsedMs);
	}

	private final void refreshView()
	{
		// check if need advance to the next level
		checkLevelEnd();
	}

	/**
	 * Skipped during a fade and whenever the end, the HUD, blocked input or a hidden backdrop is
	 * active.
	 */
	private static void updateCursor()
	{
		if (fadeDelay > 0) return;

		if (endRequested || hudVisible || inputBlocked || backdropHidden) return;

		// check if the board has been pressed
		if (isPointerIn(backdrop.getOriginX(), backdrop.getOriginY(), backdrop.getBoardWidth(), backdrop.getBoardHeight()))
		{
			// The press is passed in board-relative coordinates by subtracting the board origin
			// from the pointer values.
			backdrop.pressAt(anchorX - backdrop.getOriginX(), dragCurrentX - backdrop.getOriginY());
			// Setting isMuted is what makes updateTimers start adding to elapsedTime2, so that
			// timer only runs after the board has been pressed once.
			isMuted = true;
		}

		// reset the input state
		resetInput();
	}

	static void decayShakeX()
	{
		if (frameCount == 0)
			return;

		// reduce the shake value
		frameCount -= decayStep(frameCount, 3);

		// reset the drawing coordinate to zero if it is really small.
		if (frameCount > -selectedOption && frameCount < selectedOption)
			frameCount = 0;
	}

	static void decayShakeY()
	{
		if (frameCounter <= 0)
			return;

		// reduce the shake value
		frameCounter -= decayStep(frameCounter, 2);

		// reset the drawing coordinate to zero if it is really small.
		if (frameCounter < selectedOption && -frameCounter > -selectedOption)
			frameCounter = 0;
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

		if (messageIndex >= totalMessages)
			return;

		// screenState is 12 while the box is up and set to 2 once it is closed.
		screenState = 12;
		messageTimer = 360;

		int height = panelHeight;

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
		int index = 17 + messageIndex;
		String text = "";

		// Indexes above 2 leave the text empty, so nothing is shown but the index still advances
		// below.
		switch (messageIndex)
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
			showTextBox(text, left, top, width, height, true, true, true, 128, false, true);
			// runLoop is called while the box is up; afterwards the menu text and message image
			// are dropped.
			runLoop();
			clearMenuText();
			messageImage = null;
			screenState = 2;
		}

		messageIndex++;

		if (messageIndex >= totalMessages)
		{
			messagesDone = true;
		}

		backdropHidden = false;
	}

	/**
	 * Advances the animation: finds the longest row of the active frame map, steps the frame counters
	 * and ticks the per-row delays.
	 */
	static void advanceAnimation(long elapsedMs)
	{
		if (frames2 == null) return;

		// A pending cooldown uses up the whole elapsed time and returns, so no frame steps during
		// the pause.
		if (cooldownMs > 0) // check delay
		{
			cooldownMs -= elapsedMs;

			return;
		}

		// find the length of animation
		int j = 0;
		int[][] frameMap = null;

		// j ends as the longest row among the first pageCount rows of the active frame map, which
		// sets the cycle length.
		for (int i = 0; i < pageCount; i++)
		{
			frameMap = animationPhase ? frameMapA : frameMapB;

			if (j < frameMap[i].length)
				j = frameMap[i].length;
		}

		// change frame
		animFrame++;

		// After a full cycle the frame resets, a 2000 ms pause starts and frameMapA becomes the
		// active map.
		if (animFrame >= j)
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
		if (frames2[frameIndex] == null)
		{
			frameIndex = 1;
		}

		// check delays
		if (frameDelays == null) return;

		// Delays count down once per call, not per millisecond, and stop at zero.
		for (int i = 0; i < pageCount; i++)
		{
			if (frameDelays[i] > 0)
				frameDelays[i]--;
		}
	}

	public static void updateTimers(int elapsedMs)
	{
		if (hudVisible) return;

		// During a fade the play timers do not advance.
		if (fadeDelay > 0) // check if it is in delay
		{
			fadeDelay -= elapsedMs;

			if (fadeDelay <= 0)
			{
				initMenuItems();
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
			long temp = System.currentTimeMillis();
			elapsedMillis = temp - baseTick;
			// Equivalent to baseTick = temp; the interval between calls is what gets added below.
			baseTick += elapsedMillis;
		}

		if (isMuted)
		{
			elapsedTime2 += elapsedMillis;
		}

		// Total time is kept as an int, while elapsedTime2 only grows after the first board press.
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
	 * @param step  value kept as the list height
	 * @param itemWidth  height of one item
	 * @param itemHeight  gap between items
	 * @param cyclic  when true the panel background is drawn and Back leaves the menu
	 */
	public final void initMenu(int nodes[][], String itemList[], int x, int y, int width, int step, int itemWidth, int itemHeight, boolean cyclic)
	{
		// store the arguments
		this.resetInputFlags();

		// Dropped so a command left over from an earlier screen is not acted on by the new menu.
		pendingAction = 0;

		menuGraph = nodes;
		itemNames = itemList;
		itemBaseX = x;

		listY2 = y;
		listX2 = y;

		menuWidth2 = width;
		itemOffsetX = width >> 1;
		listHeight = step;
		itemOffsetY = itemWidth;
		itemGap = itemHeight;

		// set current page and cursor to default value
		currentNode = 0;
		// The cursor starts on the item stored for node 0.
		focusedIndex = this.menuGraph[currentNode][3];

		mirrorMode = cyclic;
		loadLevelLayout();
	}

	/**
	 * Clears the active menu state.
	 */
	public static void clearMenu()
	{
		// Clearing menuGraph makes paintMenu return at once until initMenu runs again.
		listHeight = 0;
		menuWidth2 = 0;

		menuGraph = null;
		itemNames = null;

		backgroundImage = null;
	}

	public static void paintMenu(Graphics g)
	{
		if (menuGraph == null) return;

		g.setClip(0, 0, screenWidth, screenHeight);

		// draw background
		if (mirrorMode)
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
				int offset = (listY2 - (arrowHeight + 2) - titleImage.getHeight()) >> 1;

				if (offset > 0)
				{
					top += offset;
				}
			}

			if (!isReady())
			{
				drawHeaderIcon(g, screenWidth >> 1, top, 17);
			}
		}

		if (isReady())
		{
			// draw the option menu
			drawOptionMenu(g);
		}
		else
		{
			// draw selectable menu items
			int y = listY2; // top padding
			int step = itemOffsetY + itemGap;
			int x = itemBaseX;

			if (isInSpecialState())
			{
				drawTextList(g, y);
				y += headerHeight + itemGap;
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
					if (isTouchInside(0, y, screenWidth, listStartY))
					{
						// check scrolling
						if (scrollDelta == 0)
						{
							// check if user selects an item
							focusedIndex = (byte)(pageOffset2 + ((dragCurrentX - y) / step));
						}

						scrollDelta = dragStartX - dragCurrentX;

						// check max offset from user
						int maxValue = step * pageOffset2 + step - itemGap;
						// maxValue and minValue limit dragging so the list cannot be pulled beyond
						// its first or last item.
						int minValue = step * (menuGraph[currentNode][2] - pageOffset2) + step - itemGap - itemGap;

						// not to allow overflow or underflow
						if (scrollDelta > maxValue)
						{
							scrollDelta = maxValue;
						}

						if (scrollDelta < -minValue + listStartY)
						{
							scrollDelta = -minValue + listStartY;
						}

						// Leaving the block here skips the reset below, so the drag offset stays
						// in effect while the touch lasts.
						break checkScrollPointer;
					}
					else if (scrollDelta != 0)
					{
						// get new page offset
						pageOffset2 += (-scrollDelta / step);

						// not to allow underflow
						if (pageOffset2 < 0) pageOffset2 = 0;

						// not to allow overflow
						if (pageOffset2 > menuGraph[currentNode][2] - visibleCount) pageOffset2 = (byte)(menuGraph[currentNode][2] - visibleCount);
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
			int j = pageOffset2; // start iteration
			int i;

			if (overflowFlag)
			{
				// draw up button
				drawArrow(g, 0, itemBaseX + itemOffsetX, y - 0 - 3, borderWidth, borderHeight, false, arrowHeight);
			}

			// Clips drawing to the list area with a one-pixel margin so scrolled items do not
			// overdraw the arrows.
			g.setClip(0, y - 1, screenWidth, listStartY + 2);

			// draw items
			if (scrollDelta == 0)
			{
				for (i = 0; i < n; i++, j++, y += step)
				{
					// draw new item and check if it is selected
					drawMenuItem(g, x, y, menuWidth2, j, j == focusedIndex);
				}
			}
			else
			{
				// While dragging, items are drawn from item 0 shifted by the drag, stopping once
				// past the list bottom or the item count.
				for (i = y + scrollDelta - pageOffset2 * step, j = 0; (i < listY2 + listStartY) && (j < menuGraph[currentNode][2]); i += step, j++)
				{
					drawMenuItem(g, x, i, menuWidth2, j, j == focusedIndex);
				}

				// check size
				y += listStartY + itemGap;
			}

			// update
			g.setClip(0, 0, screenWidth, screenHeight);
			i = y - itemGap;

			if (overflowFlag)
			{
				// draw down button
				drawArrow(g, 1, itemBaseX + itemOffsetX, i + 0 + 3, borderWidth, borderHeight, false, arrowHeight);

				// check down command
				if (isHoldInside(0, i, screenWidth, screenHeight - i)
						&& !isTouchInside(0, screenHeight - (bottomPad + footerPadding), buttonWidth + buttonGap, bottomPad + footerPadding)
						&& !isTouchInside(screenWidth - (buttonWidth + buttonGap), screenHeight - (bottomPad + footerPadding), buttonWidth + buttonGap, bottomPad + footerPadding))
				{
					pendingAction = 56;
				}
			}
		}

		drawTitle(g);

		drawArrows(g, 0, (currentNode == 0) ? 1 : 2);
	}

	/**
	 * Runs the menu loop until an entry is chosen.
	 * @return the chosen node, -1 when the menu is left with Back, or 0 when the time limit has passed.
	 */
	private final int runLoop2()
	{
		long timeMillis;

		for (long time = System.currentTimeMillis(); ;) // loop until an entry is chosen
		{
			// check play time
			if (lastPlatformTime > 0 && (System.currentTimeMillis() - lastPlatformTime) > timeoutMs)
			{
				demoMode = inLoop = false;
				quitRequested = true;

				return 0;
			}

			timeMillis = System.currentTimeMillis() - time;
			time += timeMillis;

			layoutFlags++; // timer

			updateView(viewX, maxLength);

			// Keeps inputState within the range passed to clamp on every pass.
			inputState = clamp(inputState, 2, 0);

			decayShakeX();
			decayShakeY();

			tickComponents(timeMillis);

			if (drawTitleRequested)
			{
				drawTitleScreen();
			}

			ImageLoader.process();

			// check for commands
			switch (pendingAction)
			{
			// Back: at node 0 it goes to node 3, listed child nodes return to node 0, node 2 goes
			// to node 46, and any other node stays put.
			case -7:
			case 35:

				waitFrames(pendingAction);

				pendingAction = 0;

				// return
				if (mirrorMode)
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
				loadLevelLayout();

				break;
			// Select: the focused item is saved in the node first so returning later restores it.
			case -6:
			case -5:
			case 42:
			case 53:

				waitFrames(pendingAction);

				pendingAction = 0;

				menuGraph[currentNode][3] = focusedIndex;

				// get the target node
				int j;

				j = menuGraph[currentNode][focusedIndex + 4];

				// in demo mode node 18 leads to node 10 unless unlocked
				if (demoMode && j == 18)
				{
					if (!demoUnlocked)
					{
						j = 10;
					}
				}

				// Targets beyond the table are not menu nodes and are returned to the caller as
				// the result.
				if (j >= menuGraph.length) return j;

				// check the following page
				switch (menuGraph[j][0])
				{
				// Column 0 of the target chooses the action: type 2 may call navigateMenu, type 1
				// ends the loop when column 2 is set, and type 3 moves to the node stored in
				// column 2 when column 3 is set.
				case 2:

					if (menuGraph[j][3] != 0)
					{
						navigateMenu(true, 53);
					}

					break;
				case 1:

					// match for specific type
					if (menuGraph[j][2] != 0) return j;

					break;

				case 3:

					if (menuGraph[j][3] != 0)
					{
						// reset the selected item of the page being left
						if (currentNode > 0)
						{
							menuGraph[currentNode][3] = 0;
						}

						// go the new page
						currentNode = menuGraph[j][2];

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
						loadLevelLayout();
					}

					break;
				}

				break;
			// When navigateMenu does not take the command, control falls through into the down
			// case.
			case -4:
			case 54:

				if (navigateMenu(true, -4))
				{
					// ignore action
					pendingAction = 0;

					break;
				}

				// not handled: move the cursor instead
			case -2:
			case 56:

				// advanceTimer decides whether this pass may move the cursor; if not, the command
				// stays pending.
				if (!advanceTimer()) break;

				if (isReady())
				{
					// iterate all the neighbours
					int k = pendingAction == -2
							|| pendingAction == 56 ? 0 : 1;
					int dx = (pendingAction == -2 || pendingAction == 56 ? 1 : 0);

					focusedIndex = (byte)findNextSelectable(k, dx);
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
					pageOffset2 = 0;
				}
				else if (focusedIndex - pageOffset2 >= visibleCount)
				{
					pageOffset2++;
				}

				break;
			case -3:
			case 52:

				if (navigateMenu(false, -3))
				{
					// ignore action
					pendingAction = 0;

					break;
				}

				// not handled: move the cursor instead
			case -1:
			case 50:

				if (!advanceTimer()) break;

				if (isReady())
				{
					// iterate all the neighbours
					int k = pendingAction == -1
							|| pendingAction == 50 ? 0 : -1;
					int dx = (pendingAction == -1 || pendingAction == 50 ? -1 : 0);

					focusedIndex = (byte)findNextSelectable(k, dx);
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
					pageOffset2 = (byte)(focusedIndex - visibleCount + 1);

					if (pageOffset2 < 0) pageOffset2 = 0;
				}
				else if (focusedIndex < pageOffset2)
				{
					pageOffset2--;
				}

				break;
			}

			selectionChanged = true;

			// ignore action if request has been cancelled
			if (cancelRequested)
			{
				pendingAction = 0;
				cancelRequested = false;
			}

			// While spinning, any command is discarded after the frame work above.
			if (isSpinning)
			{
				pendingAction = 0;
			}

			// draw the new menu
			refreshFrame();

			// Each pass ends by drawing and then waiting frameDelay.
			ImageLoader.waitFrame(frameDelay);
		}
	}

	//**********************Surface Paint*****************************************************************************************************
	/**
	 * Loads all the resources for the game, advancing the progress display after each step.
	 */
	private final void loadResources()
	{
		// clear objects
		releaseResources();

		// reset objects
		frameImage = null;
		cursorImage = null;
		menuFrames = null;

		nextUiState = 1;
		// lock the display and other key events
		inSelection = true;
		screenState = 5;

		showMessage(12 + (levelLayouts[1].length - 1), 0, hintX, screenWidth, 2, strings[0][6]);

		advanceProgress(1);

		loadLevelImages(1, true);

		advanceProgress(1);

		loadNavImage();

		advanceProgress(1);

		loadBackground();

		advanceProgress(1);

		loadTileImages();
		advanceProgress(1);
		loadTitleImage();
		advanceProgress(1);
		loadSoftImages();
		labelOffset = scale(bottomPad);

		advanceProgress(1);
		loadMenuSprite();

		advanceProgress(1);

		cursorIndex = ImageLoader.pick(recordKeyB, recordKeyA);

		pickRandomStyle();

		advanceProgress(1);

		loadLevelImages(1, false);

		loadMenuImages();

		advanceProgress(1);
		loadDigitsImage();

		advanceProgress(1);
		screenState = 1;
		resetMessage();
		inSelection = false;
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
		for (y = 0; y < rowCount; y++)
		{
			for (x = 0; x < columnCount; x++)
			{
				// Finds the cell holding the focused item; x and y keep that position for the
				// move.
				if (dataGrid[y][x] == focusedIndex)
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
			if (x < 0) x = columnCount - 1;

			if (x >= columnCount) x = 0;

			if (y < 0) y = rowCount - 1;

			if (y >= rowCount) y = 0;

			// A vertical move onto an empty cell turns into a horizontal search, toward the right
			// from the left half and toward the left otherwise, e.g. x 1 of 4 columns moves right.
			if (dataGrid[y][x] < 0 && dx == 0)
			{
				dx = x < (columnCount >> 1) ? 1 : -1;
				dy = 0;
			}
		}
		while (dataGrid[y][x] < 0);

		return dataGrid[y][x];
	}

	//**********************************EXTENSION OBJECT*****************************************************************************************

	/**
	 * Sends a random command between 0 and 3 unless debugging is on or the depth is locked.
	 */
	public static final void pickRandomStyle()
	{
		if (debugEnabled || lockedDepth != 0)
			return;

		try
		{
			// nextInt % 4 lies in -3 to 3, so the absolute value gives 0 to 3.
			int command = Math.abs(NET_Lizard.instance.random.nextInt() % 4);

			sendCommand(command);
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

		// Anchor 20 is TOP | LEFT, placing the source at the copy's corner.
		g.drawImage(source, 0, 0, 20);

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
			dragOffsetY += viewHeight(); // move the viewer's y-coordinate position

			// check if it has reached the bound
			if (dragOffsetY > 0)
			{
				// set the position to zero
				dragOffsetY = 0;

				break;
			}

			break;
		case 115: // KEY_S

			dragOffsetY -= viewHeight(); // move the viewer's y-coordinate position

			// check if it has reached the bound
			if (dragOffsetY < viewHeight() - Engine.screenHeight)
			{
				// set the bound value
				dragOffsetY = viewHeight() - Engine.screenHeight;

				break;
			}

			break;
		case 97: // KEY_A

			dragOffsetX += viewWidth();

			// check if it has reached the bound
			if (Engine.dragOffsetX > 0)
			{
				// set the position to zero
				Engine.dragOffsetX = 0;

				break;
			}

			break;
		case 100: // KEY_D

			Engine.dragOffsetX -= viewWidth();

			// check if it has reached the bound
			if (Engine.dragOffsetX < viewWidth() - Engine.screenWidth)
			{
				// set the bound value
				Engine.dragOffsetX = viewWidth() - Engine.screenWidth;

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
		// menuDismissed is cleared only if a spin was active.
		if (isSpinning)
		{
			menuDismissed = false;
		}

		holdOk = false;
		isSpinning = false;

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
				g.drawImage(bufferImage, 0, 0, 20);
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

		paint2(g);
		// Input flags are reset after every drawn frame, so holds and spins only last until the
		// next paint.
		resetInputFlags();
	}
}
