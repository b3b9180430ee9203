/*
 * Draws a board box at a given place, choosing an animation frame from the box's state or falling
 * back to filled rectangles when a sprite sheet is not ready. The load methods create the sheets
 * and report success; the open, close and select sheets are dropped again on failure and can be
 * released by the dispose methods, which painting tolerates by testing for null. A leader shows
 * its colour or, for colour mode 1, a cycling any-colour tile timed by tick.
 */
import javax.microedition.lcdui.Graphics;

class CellPainter {

	private CyclicCounter ticker;

	private TileSheet anyColor;
	private TileSheet selectBorder;
	private SpriteSheet base;
	private SpriteSheet close;
	private SpriteSheet open;
	private SpriteSheet select;
	private SpriteSheet wrong;

	public CellPainter() {
		// Restarted at once so the any-colour leader tile cycles from the first tick.
		this.ticker = new CyclicCounter(10, 1);
		this.ticker.restart();
	}

	public final void disposeClose() {
		close = null;
		logger.info("cellClose is disposed");
	}

	public final void disposeOpen() {
		open = null;
		logger.info("cellOpen is disposed");
	}

	public final void disposeSelect() {
		select = null;
		selectBorder = null;
		logger.info("cellSelect and cellSelectBorder are disposed.");
	}

	public final void paintBox(Graphics g, Box box, int x, int y, int width,
			int height) {
		if (box instanceof LeaderBox) {
			paintLeader(g, (LeaderBox) box, x, y, width, height);
		} else {
			paintPlain(g, box, x, y, width, height);
		}
	}

	/**
	 * Must run before any plain box is painted, since paintPlain reads base without a null check.
	 * Returns true only when both sheets loaded; unlike the close, open and select loaders it
	 * keeps its sheets on failure.
	 */
	public final boolean loadBase() {
		this.base = new TintedSpriteSheet("pl", Color.getShades());
		logger.info("cellBase is " + (this.base.isReady() ? "" : "not ")
				+ "loaded.");
		this.anyColor = new TileSheet("pl_allcolor", 10, 1);
		logger.info("cellAnyColor is "
				+ (this.anyColor.isLoaded() ? "" : "not ") + "loaded.");
		if (this.base.isReady() && this.anyColor.isLoaded()) {
			return true;
		}
		return false;
	}

	public final boolean loadClose() {
		this.close = new TintedSpriteSheet("pl_close", 5, 1, Color.getShades());
		logger.info("cellClose is " + (this.close.isReady() ? "" : "not ")
				+ "loaded.");
		if (this.close.isReady()) {
			return true;
		}
		disposeClose();
		return false;
	}

	public final boolean loadOpen() {
		this.open = new TintedSpriteSheet("pl_open", 5, 1, Color.getShades());
		logger.info("cellOpen is " + (this.open.isReady() ? "" : "not ")
				+ "loaded.");
		if (this.open.isReady()) {
			return true;
		}
		disposeOpen();
		return false;
	}

	public final boolean loadSelect() {
		this.select = new TintedSpriteSheet("pl_select", 2, 1,
				Color.getShades());
		logger.info("cellSelect is " + (this.select.isReady() ? "" : "not ")
				+ "loaded.");
		this.selectBorder = new TileSheet("pl_select_contur", 2, 1);
		logger.info("cellSelectBorder is "
				+ (this.selectBorder.isLoaded() ? "" : "not ") + "loaded.");
		if (this.select.isReady() && this.selectBorder.isLoaded()) {
			return true;
		}
		disposeSelect();
		return false;
	}

	/**
	 * Keeps the sheet even when it is not ready; paintPlain checks isReady before using it.
	 */
	public final boolean loadWrong() {
		this.wrong = new SpriteSheet("pl_no_1", 8, 1, Color.getShades());
		logger.info("cellWrong is " + (this.wrong.isReady() ? "" : "not ")
				+ "loaded.");
		return this.wrong.isReady();
	}

	public final void tick(long dt) {
		this.ticker.advance(dt);
	}

	private void paintLeader(Graphics g, LeaderBox box, int x, int y,
			int width, int height) {
		Color boxColor = box.getColor();
		if (this.base == null || !this.base.isReady()) {
			// Without sprites a mode-1 leader shows one horizontal stripe per shade; e.g. height
			// 60 with 7 shades gives stripes of 8 px and leaves the last 4 px unpainted.
			if (box.hasColorMode(1)) {
				int h = height / Color.shadeCount();
				for (int i = 0; i < Color.shadeCount(); ++i) {
					g.setColor(Color.getPalette()[i]);
					g.fillRect(x, y, width, h);
					y += h;
				}
				return;
			}
			g.setColor(boxColor.getRgb());
			g.fillRect(x, y, width, height);
			return;
		}
		if (!box.hasColorMode(1)) {
			this.base.drawFrame(g, boxColor.getId(), x, y);
			return;
		}
		this.anyColor.drawTile(g, this.ticker.getValue(), x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void paintPlain(Graphics g, Box box, int x, int y, int width,
			int height) {
		boolean drawedSprite = false;
		Color boxColor = box.getColor();
		// States are tried in the order opening, closing, selected; only the first that holds is
		// drawn from its sheet.
		if (box.isOpening()) {
			box.startOpening();
			if (this.open != null && this.open.isReady()) {
				int openIndex = box.getOpenIndex();
				this.open.drawFrame(g, openIndex, boxColor.getId(), x, y);
				drawedSprite = true;
			}
		} else if (box.isAnimating()) {
			if (this.close != null && this.close.isReady()) {
				int closeIndex = box.getCloseIndex();
				if (closeIndex >= 0) {
					this.close.drawFrame(g, closeIndex, boxColor.getId(), x, y);
				}
				// Once the close sheet is ready this returns even for index -1, so nothing is
				// drawn after the closing sequence; without the sheet the plain base is drawn
				// instead.
				return;
			}
		} else if (box.isSelected()) {
			if (!box.isGoal()) {
				if (this.wrong != null && this.wrong.isReady()) {
					int i = box.getWrongIndex();
					this.wrong.drawFrame(g, i, boxColor.getId(), x, y);
					drawedSprite = true;
				}
			} else if (this.select != null && this.select.isReady()) {
				int i = box.getSelectIndex();
				this.select.drawFrame(g, i, boxColor.getId(), x, y);
				this.selectBorder.drawTile(g, i, x, y, Graphics.TOP | Graphics.LEFT);
				drawedSprite = true;
			}
		}
		if (drawedSprite) {
			return;
		}
		// The fallback rectangle is inset by a sixteenth on the left, right and top; e.g. 64 by 64
		// gives w4 = h4 = 4 and a 56 by 60 rectangle at x+4, y+4 that reaches the bottom edge.
		int h4 = height >> 4;
		int w4 = width >> 4;
		int drawWidth = width - (w4 << 1);
		int drawHeight = height - h4;
		int drawX = x + w4;
		int drawY = y + h4;
		if (this.base.isReady()) {
			this.base.drawFrame(g, boxColor.getId(), x, y);
		} else {
			g.setColor(boxColor.getRgb());
			g.fillRect(drawX, drawY, drawWidth, drawHeight);
		}
		// A selected box whose own sprite was missing, goal or not, gets the select overlay or,
		// failing that, a white border w4 and h4 thick inside the fallback rectangle.
		if (!box.isSelected()) {
			return;
		}
		if (this.select != null && this.select.isReady()) {
			int i = box.getSelectIndex();
			this.select.drawFrame(g, i, boxColor.getId(), x, y);
			this.selectBorder.drawTile(g, i, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		g.setColor(16777215);
		g.fillRect(drawX, drawY, drawWidth, h4);
		g.fillRect(drawX, drawY + drawHeight - h4, drawWidth, h4);
		g.fillRect(drawX, drawY, w4, drawHeight);
		g.fillRect(drawX + drawWidth - w4, drawY, w4, drawHeight);
	}

	static Class loadClass(String string) {
		try {
			return Class.forName(string);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class ownClass;
	private static Logger logger;
	static {
		if (ownClass == null) {
			ownClass = loadClass("CellPainter");
		}
		logger = new Logger(ownClass);
	}
}
