/**
 * Holds one board cell's box: its colour, figure and figure colour, whether it is the goal, and
 * four timers that drive its opening, selection, wrong-choice and closing animations. A box starts
 * in the opening state; advance moves the timers each frame and ends opening once the open timer
 * stops, while CellPainter reads the state flags and timer indexes to pick the frame to draw.
 * Equality uses only colour and figure.
 */
class Box {

	private boolean animating;
	private boolean goal;
	private boolean opening;
	private boolean selected;
	private Color color;
	private Color figureColor;
	private Figure figure;
	private CyclicCounter selectTimer;
	private CyclicCounter closeTimer;
	private CyclicCounter wrongTimer;
	private CyclicCounter openTimer;
	private Point position;
	private Size size;

	public Box(Color color, Figure figure, Color figureColor, Point position,
			Size size, boolean goal) {
		this.selected = false;
		this.color = color;
		this.figure = figure;
		this.figureColor = figureColor;
		this.position = position;
		this.size = size;
		this.goal = goal;
		initTimers();
		setOpening(true);
	}

	/**
	 * Selecting a goal box restarts the select animation and any other box restarts the wrong
	 * animation; deselecting leaves both timers as they are.
	 */
	public final void setSelected(boolean select) {
		this.selected = select;
		if (this.selected) {
			if (this.isGoal()) {
				this.selectTimer.restart();
			} else {
				this.wrongTimer.restart();
				return;
			}
		}
	}

	/**
	 * Setting and clearing the flag both restart the close timer; isDone turns true once that
	 * timer stops while animating is set.
	 */
	public final void setAnimating(boolean animating) {
		this.animating = animating;
		this.closeTimer.restart();
	}

	public final void setOpening(boolean opening) {
		this.opening = opening;
	}

	/**
	 * Called from painting on every frame while the box is opening, so the running check keeps
	 * repeated calls from rewinding the animation.
	 */
	public final void startOpening() {
		if (!this.isOpening()) {
			return;
		}
		if (this.openTimer.isRunning()) {
			return;
		}
		this.openTimer.restart();
	}

	public final int getCloseIndex() {
		return this.closeTimer.getValue();
	}

	public final boolean isAnimating() {
		return animating;
	}

	public final boolean isDone() {
		if (this.isAnimating() && !this.closeTimer.isRunning()) {
			return true;
		}
		return false;
	}

	public final boolean isGoal() {
		return goal;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final boolean isOpening() {
		return opening;
	}

	public final int getOpenIndex() {
		return this.openTimer.getValue();
	}

	public final int getSelectIndex() {
		return this.selectTimer.getValue();
	}

	public final int getWrongIndex() {
		return this.wrongTimer.getValue();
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

	/**
	 * Select and wrong timers advance every frame; the open timer advances only while opening, and
	 * the first time it is seen stopped opening is cleared, which hands painting on to the other
	 * states.
	 */
	public void advance(long dt) {
		this.selectTimer.advance(dt);
		this.wrongTimer.advance(dt);
		if (this.isOpening() && this.openTimer.isRunning()) {
			this.openTimer.advance(dt);
			if (!this.openTimer.isRunning()) {
				this.setOpening(false);
			}
		}
		if (this.closeTimer.isRunning()) {
			this.closeTimer.advance(dt);
		}
	}

	private void initTimers() {
		this.selectTimer = new CyclicCounter(2, 0);
		this.wrongTimer = new CyclicCounter(8, 1);
		this.openTimer = new CyclicCounter(5, 0);
		int[] frames = new int[6];
		for (int i = 0; i < 5; ++i) {
			frames[i] = i;
		}
		// the closing sequence ends on -1, a frame that is not drawn
		frames[frames.length - 1] = -1;
		this.closeTimer = new CyclicCounter(frames, 0);
	}

	/**
	 * Two boxes with the same colour and figure are equal whatever their figure colour, position,
	 * size, goal flag or state.
	 */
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
		// Mixes the same two fields as equals, with 0 for null, as 31*(31+colorHash)+figureHash;
		// e.g. hashes 2 and 3 give 31*33+3 = 1026.
		return 31 * (31 + (this.color == null ? 0 : this.color.hashCode()))
				+ (this.figure == null ? 0 : this.figure.hashCode());
	}

	@Override
	public String toString() {
		return "Box [color=" + this.color + ", figure=" + this.figure
				+ ", position=" + this.position + ", size=" + this.size
				+ ", selected=" + this.selected + "]";
	}

	/**
	 * A missing class becomes NoClassDefFoundError, an Error, so it fails initialization of Box
	 * instead of being caught as an exception.
	 */
	static Class loadClass(String string) {
		try {
			return Class.forName(string);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class ownClass;
	static {
		if (ownClass == null) {
			ownClass = loadClass("Box");
		}
		new Logger(ownClass);
	}
}
