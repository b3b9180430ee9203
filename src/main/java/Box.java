class Box {

	private boolean animating;
	private boolean mirrored;
	private boolean primed;
	private boolean selected;
	private Color color;
	private Color figureColor;
	private Figure figure;
	private CyclicCounter colorTimer;
	private CyclicCounter cycle;
	private CyclicCounter figureTimer;
	private CyclicCounter pulse;
	private Point position;
	private Size size;

	public Box(Color color, Figure figure, Color figureColor, Point position,
			Size size, boolean mirrored) {
		this.selected = false;
		this.color = color;
		this.figure = figure;
		this.figureColor = figureColor;
		this.position = position;
		this.size = size;
		this.mirrored = mirrored;
		initTimers();
		setPrimed(true);
	}

	public final void setSelected(boolean select) {
		this.selected = select;
		if (this.selected) {
			if (this.isMirrored()) {
				this.colorTimer.restart();
			} else {
				this.figureTimer.restart();
				return;
			}
		}
	}

	public final void setAnimating(boolean animating) {
		this.animating = animating;
		this.cycle.restart();
	}

	public final void setPrimed(boolean free) {
		this.primed = free;
	}

	public final void restartPulse() {
		if (!this.isPrimed()) {
			return;
		}
		if (this.pulse.isRunning()) {
			return;
		}
		this.pulse.restart();
	}

	public final int getCycleIndex() {
		return this.cycle.getValue();
	}

	public final boolean isAnimating() {
		return animating;
	}

	public final boolean isDone() {
		if (this.isAnimating() && !this.cycle.isRunning()) {
			return true;
		}
		return false;
	}

	public final boolean isMirrored() {
		return mirrored;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final boolean isPrimed() {
		return primed;
	}

	public final int getPulseIndex() {
		return this.pulse.getValue();
	}

	public final int getColorIndex() {
		return this.colorTimer.getValue();
	}

	public final int getFigureIndex() {
		return this.figureTimer.getValue();
	}

	public final Color getColor() {
		return color;
	}

	public final Figure getFigure() {
		return figure;
	}

	public final Color getFigureColor() {
		return figureColor;
	}

	public final Point getPosition() {
		return position;
	}

	public final Size getSize() {
		return size;
	}

	public void advance(long fin) {
		this.colorTimer.advance(fin);
		this.figureTimer.advance(fin);
		if (this.isPrimed() && this.pulse.isRunning()) {
			this.pulse.advance(fin);
			if (!this.pulse.isRunning()) {
				this.setPrimed(false);
			}
		}
		if (this.cycle.isRunning()) {
			this.cycle.advance(fin);
		}
	}

	private void initTimers() {
		this.colorTimer = new CyclicCounter(2, 0);
		this.figureTimer = new CyclicCounter(8, 1);
		this.pulse = new CyclicCounter(5, 0);
		int[] frames = new int[6];
		for (int i = 0; i < 5; ++i) {
			frames[i] = i;
		}
		// the closing sequence ends on -1, a frame that is not drawn
		frames[frames.length - 1] = -1;
		this.cycle = new CyclicCounter(frames, 0);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null) {
			return false;
		}
		if (this.getClass() != object.getClass()) {
			return false;
		}
		Box other = (Box) object;
		if (this.color == null) {
			if (other.color != null) {
				return false;
			}
		} else if (!this.color.equals(other.color)) {
			return false;
		}
		if (this.figure == null) {
			if (other.figure != null) {
				return false;
			}
		} else if (!this.figure.equals(other.figure)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 31 * (31 + (this.color == null ? 0 : this.color.hashCode()))
				+ (this.figure == null ? 0 : this.figure.hashCode());
		return hash;
	}

	@Override
	public String toString() {
		return "Box [color=" + this.color + ", figure=" + this.figure
				+ ", position=" + this.position + ", size=" + this.size
				+ ", selected=" + this.selected + "]";
	}

	static Class class$(String string) {
		try {
			return Class.forName(string);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class ownClass;
	static {
		if (ownClass == null) {
			ownClass = class$("Box");
		}
		new Logger(ownClass);
	}
}
