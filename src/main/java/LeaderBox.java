final class LeaderBox extends Box {
	private int colorMode;
	private int positionMode;
	private int figureMode;
	private boolean paired;
	private CyclicCounter flashTimer;
	private long timeLeft;

	public LeaderBox(Color color, Figure figure, Color figureColor,
			Point position, Size size, int colorMode, int positionMode,
			int figureMode, boolean paired) {
		super(color, figure, figureColor, position, size, false);
		this.colorMode = colorMode;
		this.positionMode = positionMode;
		this.figureMode = figureMode;
		this.paired = paired;
		this.initFlash();
	}

	private void initFlash() {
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
	public final void advance(long fin) {
		if (!this.flashTimer.isRunning()) {
			this.timeLeft -= fin;
			if (this.timeLeft < 0) {
				this.timeLeft = 4000;
				this.flashTimer.restart();
			}
		}
		this.flashTimer.advance(fin);
	}

	public final boolean hasColorMode(int mode) {
		if (this.colorMode == mode) {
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

	public final boolean hasPositionMode(int mode) {
		if (this.positionMode == mode) {
			return true;
		}
		return false;
	}

	public final boolean isCompatible(Box box) {
		boolean colorMatch = this.getColor().equals(box.getColor());
		boolean figureMatch = this.getFigure().equals(box.getFigure());
		boolean figureColorMatch = this.getFigureColor().equals(
				box.getFigureColor());
		if (this.paired) {
			if (this.hasColorMode(0) && colorMatch && this.hasPositionMode(0)
					&& figureMatch) {
				return false;
			}
			if (this.hasColorMode(1) && this.hasPositionMode(0) && figureMatch) {
				return false;
			}
			if (this.hasColorMode(0) && this.hasPositionMode(1) && colorMatch) {
				return false;
			}
		} else {
			if (this.hasColorMode(0) && !colorMatch) {
				return false;
			}
			if (this.hasPositionMode(0) && !figureMatch) {
				return false;
			}
		}
		return true;
	}

	public final boolean isPaired() {
		return this.paired;
	}
}
