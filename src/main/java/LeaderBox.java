/**
 * A Box that carries matching rules and a periodic flash. isCompatible tests another box's color
 * and figure against colorMode and figureMode, where mode 0 constrains that attribute. When
 * negated is set, the test instead rejects boxes that match on the constrained attributes. advance
 * plays the flash counter once, counts 4000 time units after it stops, then plays it again.
 */
final class LeaderBox extends Box {
	private int colorMode;
	private int figureMode;
	private int figureColorMode;
	private boolean negated;
	private CyclicCounter flashTimer;
	private long timeLeft;

	public LeaderBox(Color color, Figure figure, Color figureColor,
			Point position, Size size, int colorMode, int figureMode,
			int figureColorMode, boolean negated) {
		super(color, figure, figureColor, position, size, false);
		this.colorMode = colorMode;
		this.figureMode = figureMode;
		this.figureColorMode = figureColorMode;
		this.negated = negated;
		this.initFlash();
	}

	private void initFlash() {
		// The loop fills the frames symmetrically as 0,1,2,3,3,2,1,0. Because wrap is 0, the
		// counter plays once and rests on 0.
		int[] frames = new int[8];
		for (int i = 0; i < 4; ++i) {
			frames[i] = i;
			frames[frames.length - 1 - i] = i;
		}
		this.flashTimer = new CyclicCounter(frames, 0);
	}

	public final int getFlashIndex() {
		return this.flashTimer.getValue();
	}

	@Override
	public final void advance(long dt) {
		if (!this.flashTimer.isRunning()) {
			// timeLeft starts at 0, so the first advance with dt above 0 starts the flash at once.
			this.timeLeft -= dt;
			if (this.timeLeft < 0) {
				this.timeLeft = 4000;
				this.flashTimer.restart();
			}
		}
		// This runs after a possible restart, so a freshly restarted counter already counts this
		// dt.
		this.flashTimer.advance(dt);
	}

	public final boolean hasColorMode(int mode) {
		if (this.colorMode == mode) {
			return true;
		}
		return false;
	}

	public final boolean hasFigureColorMode(int mode) {
		if (this.figureColorMode == mode) {
			return true;
		}
		return false;
	}

	public final boolean hasFigureMode(int mode) {
		if (this.figureMode == mode) {
			return true;
		}
		return false;
	}

	public final boolean isCompatible(Box box) {
		boolean colorMatch = this.getColor().equals(box.getColor());
		boolean figureMatch = this.getFigure().equals(box.getFigure());
		if (this.negated) {
			if (this.hasColorMode(0) && colorMatch && this.hasFigureMode(0)
					&& figureMatch) {
				return false;
			}
			// Mode 1 on one attribute leaves only the other to decide: colorMode 1 with figureMode
			// 0 rejects any box with the same figure. With both modes 1, every box passes.
			if (this.hasColorMode(1) && this.hasFigureMode(0) && figureMatch) {
				return false;
			}
			if (this.hasColorMode(0) && this.hasFigureMode(1) && colorMatch) {
				return false;
			}
		} else {
			if (this.hasColorMode(0) && !colorMatch) {
				return false;
			}
			if (this.hasFigureMode(0) && !figureMatch) {
				return false;
			}
		}
		return true;
	}

	public final boolean isNegated() {
		return this.negated;
	}
}
