/*
 * Runs the game's main thread and draws every screen on one canvas. run() loads fonts, texts and
 * level data and shows the intro and loading screens. It then alternates between the menus and a
 * per-frame command, update and redraw loop until quitRequested is set. Nearly all state lives in
 * static fields shared by run(), paint2() and the pointer handlers, and screenState chooses what
 * paint2() draws. Options and the continue state are written by saveState and read back by
 * loadState in exactly the reverse order, and sound starts lazily the first time music or an
 * effect is requested.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Engine extends BaseCanvas implements Runnable {
	/**
	 * Fade level read by several screens: 0 adds no overlay, 1 to 254 lays a rectangle of color 0
	 * at that alpha over the content, and 255 or more skips drawing the content.
	 */
	static int fadeAlpha;
	static boolean suspended;
	static boolean debugOverlay;
	static boolean keysLocked;
	static boolean debugEnabled;
	public static byte fontIndex;
	public static boolean leftEnabled;
	public static boolean gameOver3;
	public static boolean touchEnabled;
	static final int[] colorTable;
	static final int[] offsetTable;
	static final int[] speedTable;
	static final int[] scoreSteps;
	static final int[] bonusTable;
	static String saveName;
	static int[] scoreTable;
	static int menuCursor;
	static boolean menuActive;
	static int arrowHeight;
	static Image[] arrowImages;
	static int tileCount;
	static boolean quitRequested;
	static boolean helpShown;
	static boolean drawingHelp;
	static boolean gameOver;
	static boolean wasPaused;
	static boolean inSelection;
	public static boolean soundSupported;
	static boolean needsRedraw;
	static boolean hasRecord;
	public static boolean actionPending;
	static boolean keyRepeat;
	public static boolean backdropHidden;
	static boolean levelDone;
	public static boolean isMuted;
	public static boolean vibrationOn;
	public static boolean loadPending;
	static boolean clearScreen;
	static Image backBuffer;
	static int boardY;
	static int boardWidth;
	static int boardX;
	static int boardHeight;
	static int tileSize;
	static int[] moveHistory;
	private static int[][] menuTable;
	public static boolean endRequested;
	static int gridX;
	static int currentRow;
	public static int gameMode;
	static int difficulty;
	static int cellPadding;
	static boolean connected;
	static int snapDistance;
	public static BitmapFont[] fonts;
	static boolean inLoop;
	static boolean levelComplete;
	private static int screenHeight;
	private static int centerY;
	static int prevNodeId2;
	static int itemIndex;
	static int elapsedTime;
	public static long stepTime;
	public static long sessionStart;
	public static long nextTick;
	public static long frameTick;
	public static long elapsedTicks;
	static long[][] recordTimes;
	static Level level;
	static int bgX;
	static int pendingAction;
	static boolean busyFlag;
	public static int currentTrack;
	static int lastStage;
	static int barHeight;
	static int segmentCount;
	static int segmentGap;
	static int segmentHeight;
	static int segmentWidth;
	static int barLeft;
	static int barTop;
	static int loadProgress;
	static boolean messageShown;
	static int progressHeight;
	static Image percentBackground;
	static int segmentTotal;
	static int progressFill;
	static int loadPercent;
	static String messageText;
	static int progressWidth;
	static int progressX;
	static int progressY;
	static boolean[][] flagGrid;
	private static int bonusInterval;
	static String[] dialogLines;
	static int dialogTextWidth;
	static Image[] barSegments;
	Image logo;
	private static DebugLog logger = new DebugLog(Engine.class);
	private static Image titleLogo;
	private static int titleLogoHeight;
	private static int titleLogoWidth;
	int splashProgress;
	private static Backdrop backdrop;
	static int[] gridIndex;
	static int startValue;
	public static int gridSize;
	public static boolean demoMode;
	static boolean soundBlocked;
	static int cursorIndex;
	static int recordKeyA;
	static int recordKeyB;
	static Image gameBackground;
	static Image titleImage;
	/**
	 * Chooses which screen paint2 draws; run sets 1 while a menu runs and 2 during play.
	 */
	public static byte screenState;
	static int savedDifficulty;
	static Image[] loadingImages;
	static int frameHeight;
	static int[][] levelStartValues;
	public static long fadeDelay;
	String[] orientationLines;
	static boolean hasExtraItem;
	private static int sessionKey;
	private static int storeKey;
	/**
	 * Minimum frame length in ms; run sleeps shorter frames up to this value.
	 */
	static long frameDelay;
	public static boolean inputActive;
	public static int optionValue;
	/**
	 * tickPending does nothing until this reaches 2.
	 */
	static int lockedDepth;
	static boolean hintEnabled;
	boolean busy;
	public static String[][] strings;
	static long frameTime2;
	static long drawTime;
	static long waitTime;
	private static long baseTick;
	static long drawStart;
	static long drawEnd;
	static long frameStart;
	static boolean exitPending;
	public static boolean flagOpt;
	private static int screenWidth;
	private static int centerX;

	/**
	 * Overlays from OptionStore and GameStatus take over the whole frame when they return true. A
	 * pending clearScreen paints white for one frame only. Otherwise screenState picks the screen,
	 * and an unknown state draws nothing. Any exception is printed and that frame is dropped
	 * instead of propagating.
	 */
	public final void paint2(Graphics g) {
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
					if (endRequested) {
						drawGame(g);
					}
					drawMenu(g);
					break;
				}

				case 2:
				{
					drawGame(g);
					// Logs two timings taken in run(): waitTime spans refreshFrame, and drawTime
					// spans from frame start to draw start.
					if (debugOverlay) {
						logger.log("P: " + waitTime + ", M: " + drawTime);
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
					drawTransition(g);
					if (fadeAlpha > 0 && fadeAlpha < 255) {
						BaseCanvas.fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
						break;
					}
					return;
				}

				case 4:
				{
					if (fadeAlpha >= 255) {
						break;
					}
					fillPanel(g, 0, 0, screenWidth, screenHeight, 0x2238);
					if (fadeAlpha > 0 && fadeAlpha < 255) {
						BaseCanvas.fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
						break;
					}
					return;
				}

				case 5:
				{
					g.setClip(0, 0, screenWidth, screenHeight);
					drawTitleScreen(g);
					break;
				}

				case 6:
				{
					drawOptionMenu(g);
					break;
				}

				case 8:
				{
					fillPanel(g, 0, 0, screenWidth, screenHeight, 0x2238);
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
					drawPlayScreen(g);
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
					int lineHeight = fonts[font].getLineHeight();
					int spacing = fonts[font].spacing;
					int lines = dialogLines.length;
					int boxWidth = dialogTextWidth + (cellPadding << 1);
					int boxHeight = (lineHeight + spacing) * lines + spacing + (cellPadding << 1);
					int boxX = (screenWidth - boxWidth) >> 1;
					int boxY = (screenHeight - boxHeight) >> 1;
					drawFrame(g, boxX, boxY, boxWidth, boxHeight);

					int textTop = boxY + (cellPadding + spacing);
					// lineY starts at the middle of the first line because each line is drawn
					// vertically centred.
					int lineY = textTop + (lineHeight >> 1);
					for (int i = 0; i < lines; i++) {
						fonts[font].drawText(g, dialogLines[i], centerX, lineY, Graphics.HCENTER | Graphics.VCENTER);
						lineY += lineHeight + spacing;
					}
					break;
				}

				case 14:
				{
					// The caption comes from the strings table, so nothing is drawn until it has
					// been loaded.
					if (strings != null) {
						drawCaption(g, strings[0][8]);
						break;
					}
					return;
				}

				case 15:
				{
					g.setColor(0x000000);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.fillRect(0, 0, screenWidth, screenHeight);

					// The result of measureLabel is used as the width of the centre line. Both
					// lines are skipped unless that width is positive and narrower than the
					// screen.
					int width = measureLabel(splashProgress);
					if (width > 0 && width < screenWidth) {
						if (logo != null) {
							g.drawImage(logo, (screenWidth >> 1) - (logo.getWidth() >> 1), screenHeight - (screenHeight >> 3) - (logo.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
						}

						g.setColor(185, 185, 185);
						// The grey line is 1.5 times width wide, starting width/4 left of the
						// centre span, and 2 px thick on screens taller than 320.
						g.fillRect((screenWidth >> 1) - (width >> 1) - (width >> 2), screenHeight - (screenHeight >> 4), width + (width >> 1), (screenHeight > 320) ? 2 : 1);

						// gradient fading out to both sides of the bar
						int r = 640 / width;
						int g2 = 640 / width;
						int b = 640 / width;
						// Each step lowers 740 by 640/width before the shift by 2, so the colour
						// falls from about 182 toward 25. For example, width 64 subtracts 10 per
						// pixel and ends at (740-640)>>2 = 25.
						int rrr = 740;
						int ggg = 740;
						int bbb = 740;
						for (short j = 0; j < width; ++j) {
							rrr -= r;
							ggg -= g2;
							bbb -= b;
							g.setColor(rrr >> 2, ggg >> 2, bbb >> 2);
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
						g.drawImage(titleLogo, centerX, centerY, 3);
					}
					// Here the fade covers only the logo rectangle, not the whole screen.
					if (fadeAlpha > 0 && fadeAlpha < 255) {
						BaseCanvas.fillAlphaRect(g, centerX - (titleLogoWidth >> 1), centerY - (titleLogoHeight >> 1), titleLogoWidth, titleLogoHeight, 0, fadeAlpha);
						break;
					}
					return;
				}

				case 17:
				{
					drawGame(g);
					drawGameOverlay(g);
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
						g.drawImage(titleLogo, centerX, centerY, 3);
					}

					if (fadeAlpha > 0 && fadeAlpha < 255) {
						BaseCanvas.fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
						break;
					}
					return;
				}

				case 20:
				{
					drawScoreScreen(g);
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
	 * Draws the loading screen in one of three modes. While loadProgress is 0 and a message
	 * exists, it shows black with the message near the bottom. While inSelection is set, it shows
	 * a red fill over white inside the progress rectangle. Otherwise it shows the segmented bar
	 * with a percent label. messageShown triggers a single full redraw that also caches the
	 * background patch behind the label.
	 */
	public static void drawTitleScreen(Graphics g) {
		if (loadProgress == 0 && messageText != null) {
			g.setColor(0x000000);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);

			fonts[0].drawText(g, messageText, screenWidth >> 1, screenHeight - fonts[0].getLineHeight() - fonts[0].getLineHeight(), Graphics.TOP | Graphics.HCENTER);
			return;
		}

		if (inSelection) {
			g.setClip(progressX, progressY, progressWidth, progressHeight);

			g.setColor(0xffffff);
			g.fillRect(progressX, progressY, progressWidth, progressHeight);
			g.setColor(0xff0000);
			g.fillRect(progressX, progressY, progressFill, progressHeight);
			return;
		}

		int draw_center_x = screenWidth >> 1;
		byte font = fontIndex;
		int lineHeight = fonts[font].getLineHeight();
		int label_x = centerX;
		// The label sits one and a half lines below the bar, in a box sized for the widest
		// expected text "000%".
		int draw_center_y = barTop + barHeight + lineHeight + (lineHeight >> 1);

		int draw_width = fonts[font].measureText("000%");
		int draw_height = lineHeight;

		int draw_x = label_x - (draw_width >> 1);
		int draw_y = draw_center_y - (draw_height >> 1);

		if (messageShown) {
			g.setColor(0x128FEC);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);

			drawBackground(g);

			fonts[font].drawText(g, messageText, draw_center_x, barTop - lineHeight - lineHeight, Graphics.HCENTER | Graphics.VCENTER);

			// keep a copy of the background under the percent label
			try {
				try {
					percentBackground = Image.createImage(draw_width, draw_height);

					Graphics gg = percentBackground.getGraphics();
					// Translating by minus the label position makes drawBackground paint only the
					// patch under the label into the small image.
					gg.translate(-draw_x, -draw_y);
					drawBackground(gg);
				} catch (Exception e) {
				}
			} catch (OutOfMemoryError err) {
				// If the patch image cannot be created, the label later gets a plain filled
				// rectangle instead of a frame.
				percentBackground = null;
			}

			// These references are dropped together with the message, and messageShown is cleared
			// so this full redraw happens only once.
			backBuffer = null;
			loadingImages = null;
			messageText = null;
			messageShown = false;
		}

		if (barSegments != null) {
			g.setClip(0, 0, screenWidth, screenHeight);

			if (percentBackground != null) {
				int pad = lineHeight >> 1;
				drawFrame(g, draw_x - pad, draw_y - pad, draw_width + (pad << 1), draw_height + (pad << 1));
			} else {
				g.setColor(0x2238);
				g.fillRect(draw_x, draw_y, draw_width, draw_height);
			}

			fonts[font].drawText(g, loadPercent + "%", label_x, draw_center_y, Graphics.HCENTER | Graphics.VCENTER);

			// Segments before half_bar use image 0 and the rest use image 1. For example,
			// segmentTotal 10 gives half_bar 6, so segments 0 to 5 use the first image.
			int half_bar = (segmentTotal >> 1) + 1;

			// Each segment is placed by its centre, then converted back to its top-left corner,
			// and the position steps by segmentWidth plus segmentGap.
			int draw_x4 = barLeft + (segmentWidth >> 1);
			int draw_y4 = barTop + (barHeight >> 1);

			int i = 0;
			while (i < segmentCount) {
				int index1 = i < half_bar ? 0 : 1;

				int draw_x2 = draw_x4 - (segmentWidth >> 1);
				int draw_y2 = draw_y4 - (segmentHeight >> 1);

				if (barSegments != null && barSegments[index1] != null) {
					g.drawImage(barSegments[index1], draw_x2, draw_y2, Graphics.TOP | Graphics.LEFT);
				}

				i++;
				draw_x4 += segmentWidth + segmentGap;
			}
			return;
		}
	}

	// moves value toward target and snaps onto it once within snapDistance
	static int approach(int value, int speed, int target) {
		// The step that scaleStep returns for the remaining difference and speed is subtracted
		// from value. If the result lies strictly inside target ± snapDistance, it becomes target
		// exactly. A value already equal to target is returned unchanged.
		if (value != target && (value -= scaleStep(value - target, speed)) > target - snapDistance && value < target + snapDistance) {
			value = target;
		}
		return value;
	}

	/**
	 * Music plays only while inputActive is set and soundBlocked is clear. The player is created
	 * lazily after resetSound, and useCurrent replays currentTrack instead of the given track.
	 */
	private static void startMusic(int track, boolean useCurrent) {
		if (inputActive && !soundBlocked) {
			if (SoundManager.player == null) {
				resetSound();
				SoundManager.init(NET_Lizard.instance);
			}
			if (useCurrent) {
				track = currentTrack;
			}
			SoundManager.play(track);
		}
	}

	/**
	 * Effects share the lazily created player. The sound list is loaded only when the player was
	 * missing and sounds is still null.
	 */
	public static final void playSound(int sound) {
		if (inputActive && !soundBlocked) {
			if (SoundManager.player == null) {
				SoundManager.init(NET_Lizard.instance);
				if (SoundManager.sounds == null) {
					SoundManager.loadSounds();
				}
			}
			SoundManager.playEffect(sound);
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
	 * itemIndex starts from the level's start value rounded down to a multiple of bonusInterval,
	 * so 23 with interval 10 becomes 20; bonusInterval must not be zero. updateTimer runs after
	 * itemIndex is set because it branches on it.
	 */
	private static void resetRound() {
		levelDone = false;
		actionPending = false;
		prevNodeId2 = startValue;
		baseTick = 0L;
		itemIndex = levelStartValues[gameMode][currentRow];
		itemIndex = itemIndex - itemIndex % bonusInterval;
		stepTime = 0L;
		isMuted = false;
		updateTimer();
		boardX = 0;
		elapsedTime = 0;
		fadeDelay = 0L;
		// backdropHidden is reset from hintEnabled only when the stage changed; replaying the same
		// stage keeps its current value.
		if (lastStage != currentRow) backdropHidden = !hintEnabled;

		lastStage = currentRow;
	}

	/**
	 * Cursor moves go to the backdrop, and isMuted is set, which resetRound clears again.
	 */
	static void forwardInput(int x, int y) {
		backdrop.moveCursor(x, y);
		isMuted = true;
	}

	// briefly highlights the soft key that belongs to the pressed key
	private final void waitFrames(int key) {
		int flag = 0;

		// Flag 1 is chosen for the first group of key codes. For the second group it is chosen
		// only while an action is pending in state 2, or while a game runs in state 12 without
		// game over or help. Everything else uses flag 0.
		switch (key) {
			case -7:
			case 35:
			case 54:
				flag = 1;
				break;
			case -6:
			case -5:
			case 42:
			case 52:
			case 53:
				if ((screenState != 2 || !actionPending) &&
					(screenState != 12 || gameOver || drawingHelp)) {
					flag = 0;
					break;
				}
				flag = 1;
				break;
			default:
				break;
		}
		// moveHistory[flag] counts down from 2 across two redraws about 150 ms apart, so this
		// blocks the calling thread for roughly 300 ms.
		int times = 2;
		long ms = 300L / times;

		moveHistory[flag] = times;
		for (int j = 0; j < times; ++j) {
			refreshFrame();

			long t1 = System.currentTimeMillis();
			// Sleeping in 7 ms slices until the interval passes copes with sleeps that wake early
			// or are interrupted.
			while (System.currentTimeMillis() - t1 < ms) {
				try {
					Thread.sleep(7L);
				} catch (Exception e) {
				}
			}

			moveHistory[flag]--;
		}
	}

	/**
	 * nextTick is left alone when it already equals elapsedTicks. Otherwise it restarts from
	 * frameTick when itemIndex is 0, or is reduced by sessionStart, and is then clamped so it
	 * never falls below elapsedTicks. stepTime is reset in both cases.
	 */
	private static void updateTimer() {
		if (nextTick == elapsedTicks) {
			return;
		}
		if (itemIndex == 0) {
			nextTick = frameTick;
		} else {
			nextTick -= sessionStart;
		}

		if (nextTick < elapsedTicks) {
			nextTick = elapsedTicks;
		}

		stepTime = 0L;
	}

	/**
	 * Applies the current progress pattern to the level, restarts the backdrop and sets nextTick
	 * back to frameTick.
	 */
	public final void flushState() {
		level.setPattern(getProgress());
		backdrop.startLevel();
		nextTick = frameTick;
	}

	/**
	 * lockedDepth is reset to 0 before acting, so a failure below cannot make it act again.
	 * Outside demo mode it plays the ambient track when a record exists; in demo mode it calls
	 * pick(). Exceptions are ignored.
	 */
	public static void tickPending() {
		if (lockedDepth < 2) {
			return;
		}
		lockedDepth = 0;
		try {
			if (!inputActive) {
				return;
			}
			if (!demoMode) {
				if (!demoMode && hasRecord) {
					playAmbient();
				}
				return;
			}
			pick();
		} catch (Exception e) {
		}
	}

	/**
	 * With a record present, cursorIndex is looked up from the two record keys before the ambient
	 * track plays. resetRound must run before flushState, because flushState's nextTick overrides
	 * the value updateTimer set.
	 */
	private void restartLevel() {
		if (hasRecord) {
			cursorIndex = ImageLoader.lookupRecord(recordKeyB, recordKeyA);
			playAmbient();
		}

		resetRound();
		flushState();
	}

	/**
	 * Returns true when the requested action took place. Type 0 loads options, or writes defaults
	 * and saves them when the record cannot be opened. Type 1 deletes the records store if it
	 * exists. Type 3 loads the continue state only if its record exists. Any other type returns
	 * false.
	 */
	public static boolean loadState(byte type) {
		boolean flag = false;

		switch (type) {
		case 0:
			if (ImageLoader.openRead("NLSUPERFLIP_opt", storeKey)) {
				// values come back in reverse order of saveState
				optionValue = ImageLoader.readInt(1);
				flagOpt = ImageLoader.readBool();
				hasRecord = ImageLoader.readBool();
				// Rows come back from last to first, matching saveState's forward loop, and each
				// row length comes from gridIndex.
				for (int i = gridSize - 1; i >= 0; i--)
					flagGrid[i] = ImageLoader.readBools(gridIndex[i]);

				savedDifficulty = ImageLoader.readInt(1);
				hintEnabled = ImageLoader.readBool();
				bgX = ImageLoader.readInt(1);
				scoreTable = ImageLoader.readInts(gridSize);
				difficulty = ImageLoader.readInt(1);
				ImageLoader.closeStore();
				flag = true;
			} else {
				// Defaults: flagOpt follows gameOver3, every score entry is 1 and the option value
				// takes the sound volume level.
				if (gameOver3) {
					flagOpt = true;
				} else {
					flagOpt = false;
				}
				hasRecord = false;
				optionValue = SoundManager.volumeLevel;
				for (int j = 0; j < gridSize; j++) {
					scoreTable[j] = 1;
				}

				saveState((byte) 0);
			}
			break;

		case 1:
			if (ImageLoader.recordExists("NLSUPERFLIP_rec"))
				ImageLoader.deleteRecord("NLSUPERFLIP_rec");
			flag = true;
			break;

		case 3:
			// The session key is rebuilt so it matches the key the continue state was written
			// with.
			sessionKey = buildSessionKey();
			if (ImageLoader.recordExists("NLSUPERFLIP_con")) {
				ImageLoader.openRead("NLSUPERFLIP_con", sessionKey);
				prevNodeId2 = ImageLoader.readInt(1);
				itemIndex = ImageLoader.readInt(1);
				ImageLoader.closeStore();
				flag = true;
			}
			break;

		default:
			break;
		}

		return flag;
	}

	/**
	 * Type 0 writes the option fields in a fixed order that loadState reads backwards. Type 1
	 * clears the records entry. Type 3 writes itemIndex, then prevNodeId2, under a fresh session
	 * key. Each writing case opens with its key, writes, commits under the record name and closes.
	 */
	public static void saveState(byte type) {
		switch (type) {
		case 0:
			ImageLoader.openWrite(storeKey);
			ImageLoader.writeBytes(ImageLoader.encodeInt(difficulty));
			ImageLoader.writeBytes(ImageLoader.encodeInts(scoreTable));
			ImageLoader.writeBytes(ImageLoader.encodeInt(bgX));
			ImageLoader.writeBytes(ImageLoader.encodeBool(hintEnabled));
			ImageLoader.writeBytes(ImageLoader.encodeInt(savedDifficulty));
			// Any change to this field order or count needs the mirrored change in loadState, or
			// all later fields are read into the wrong variables.
			for (int i = 0; i < gridSize; i++)
				ImageLoader.writeBytes(ImageLoader.encodeBool(flagGrid[i]));
			ImageLoader.writeBytes(ImageLoader.encodeBool(hasRecord));
			ImageLoader.writeBytes(ImageLoader.encodeBool(flagOpt));
			ImageLoader.writeBytes(ImageLoader.encodeInt(optionValue));
			ImageLoader.commitRecord("NLSUPERFLIP_opt");
			ImageLoader.closeStore();
			return;

		case 1:
			ImageLoader.clearRecord("NLSUPERFLIP_rec");
			return;

		case 3:
			sessionKey = buildSessionKey();
			ImageLoader.openWrite(sessionKey);
			ImageLoader.writeBytes(ImageLoader.encodeInt(itemIndex));
			ImageLoader.writeBytes(ImageLoader.encodeInt(prevNodeId2));
			ImageLoader.commitRecord("NLSUPERFLIP_con");
			ImageLoader.closeStore();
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
		int flag1 = (Math.abs(getCanvasWidth() - height) < Math.abs(getCanvasWidth() - width) ? 1 : 0) & (Math.abs(getCanvasHeight() - width) < Math.abs(getCanvasHeight() - height) ? 1 : 0);
		int flag = flag1 & ((width <= getCanvasWidth() && height <= getCanvasHeight()) ? 0 : 1);
		if (flag == 0)
			return false;
		int wid = getCanvasWidth();
		int hei = getCanvasHeight();
		// The wrapped lines are cached and fit to three quarters of the canvas width. The text
		// table entry is tried first, then the built-in sentence.
		if (orientationLines == null || orientationLines.length <= 0)
			try {
				orientationLines = ImageLoader.texts.wrapLines(ImageLoader.texts.get("rot_scr_err"), font, wid * 3 >> 2, true);
			} catch (Exception exception4) { }
		if (orientationLines == null || orientationLines.length <= 0)
			try {
				orientationLines = ImageLoader.texts.wrapLines("This screen orientation is not supported.  Please adjust your screen position to continue.", font, wid * 3 >> 2, true);
			} catch (Exception exception5) { }
		g.setClip(0, 0, wid, hei);
		g.setColor(bgColor);
		g.fillRect(0, 0, wid, hei);
		if (orientationLines != null) {
			int lineHeight = font.getLineHeight() * 2;
			// Lines are spaced two line heights apart, and the block is centred counting only the
			// last line's own height.
			int offsetY = (hei - (lineHeight * orientationLines.length - (lineHeight - (font.getLineHeight() - font.spacing)))) >> 1;
			for (int i = 0; i < orientationLines.length; i++) {
				int offsetX = (wid - font.measureText(orientationLines[i])) >> 1;
				font.drawText(g, orientationLines[i], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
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
	 * or the pause menu when endRequested is set. The inner loop then handles commands, updates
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

		if (saveName == null) {
			saveName = OptionStore.getSaveName();
		}
		hasExtraItem = OptionStore.getFlag();

		GameStatus.init(this, fonts[fontIndex]);
		// loadPending stays set only if alpha drawing is supported, and an exception counts as
		// unsupported.
		if (loadPending) {
			try {
				loadPending = supportsAlpha();
			} catch (Exception e) {
				loadPending = false;
			}
		}

		checkAudio();
		loadLevelData();
		loadMenuTexts();
		loadMenuTexts2();

		if (quitRequested)
			return;
		if (debugEnabled) {
			for (int i = 0; i < 32; i++)
				onLoadStep(i);

			saveState((byte) 0);
		} else {
			showIntro();
			showSplash();

			if (quitRequested)
				return;
			waitOneSecond();

			runWaitScreen();
		}
		if (leftEnabled)
			runMenu();

		gameBackground = null;
		titleImage = null;

		resetSound();

		demoMode = true;
		while (!quitRequested) {
			if (demoMode) {
				screenState = 1;
				runOptionsMenu();
			} else if (endRequested) {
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
					} catch (Exception exception12) {
					}
					continue;
				}

				frameStart = System.currentTimeMillis();
				handleCommand();

				// busyFlag discards whatever action handleCommand left pending.
				if (busyFlag) {
					pendingAction = 0;
					busyFlag = false;
				}

				if (!inLoop) {
					break;
				}

				if (OptionStore.isSkipping()) {
					continue;
				}

				// update receives the previous frame's length in ms, or frameDelay if that frame
				// was padded.
				update((int) frameTime2);

				drawStart = System.currentTimeMillis();
				drawTime = drawStart - frameStart;
				refreshFrame();
				drawEnd = System.currentTimeMillis();
				waitTime = drawEnd - drawStart;
				frameTime2 = drawEnd - frameStart;

				try {
					Thread.sleep(7L);
				} catch (Exception e) {
				}

				// The padding sleep is measured without the 7 ms pause above, so every frame takes
				// at least frameDelay plus about 7 ms.
				if (frameTime2 < frameDelay) {
					try {
						Thread.sleep(frameDelay - frameTime2);
					} catch (Exception exception16) { }
					frameTime2 = frameDelay;
				}
			}
		}
		releaseResources();
		NET_Lizard.quit();
	}

	/**
	 * Seeds the volume, option and difficulty entries of menuTable, inserts extra item codes,
	 * sizes a centred box and runs the menu once. Choice 3 restarts the level. Choice 4 saves the
	 * continue state and returns to demo mode. Choice 5 saves everything and quits. All other
	 * choices resume play.
	 */
	public final void enterMenu() {
		pendingAction = 0;
		menuActive = false;
		endRequested = true;

		// The volume entry shows optionValue in tens, or 0 when inputActive is off.
		menuTable[1][2] = inputActive ? optionValue / 10 : 0;
		menuTable[18][2] = flagOpt ? 0 : 1;
		menuTable[20][2] = difficulty;

		if (!leftEnabled) {
			menuTable[13] = insertCode(menuTable[13], 1);
		}

		if (!gameOver3) {
			menuTable[13] = insertCode(menuTable[13], 18);
		}

		menuTable[0] = insertCode(menuTable[0], 14);

		int lineHeight = fonts[fontIndex].getLineHeight();
		// Item height is frameHeight when set, otherwise 1.5 line heights; lineHeight 16 gives 24
		// with a gap of 6.
		int itemHeight = (frameHeight > 0) ? frameHeight : (lineHeight + (lineHeight >> 1));
		int itemGap = itemHeight >> 2;

		int width = gridX + (cellPadding << 1);

		// The menu width is kept between half of the screen width and the full screen width.
		if (width > screenWidth) width = screenWidth;
		else if (width < (screenWidth >> 1)) width = (screenWidth >> 1);

		int drawX = centerX - (width >> 1);

		int arrowSpace = arrowHeight + 2;

		if (arrowImages != null && arrowImages[0] != null) {
			arrowSpace = arrowImages[0].getHeight() + 2;
		}

		// The height leaves room for getSlotWidth and for one arrow plus 2 px above and below the
		// box.
		int drawHeight = screenHeight - getSlotWidth() - (arrowSpace << 1);

		int drawY = centerY - (drawHeight >> 1);

		drawMenuBox(menuTable, strings[2], drawX, drawY, width, drawHeight, itemHeight, itemGap, true);

		boolean loop = true;

		while (loop) {
			int choice = runLoop2();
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
					releaseResources2();
					continue;

				case 5:
					resetSound();
					inLoop = false;
					quitRequested = true;
					saveState((byte) 3);
					saveState((byte) 0);
					releaseResources2();
					continue;

				case 15:
					backdropHidden = true;
					bgX = 0;
					break;

				default:
					break;
			}
			inLoop = true;
		}
		clearMenu();
		endRequested = false;
		pendingAction = 0;
	}
}
