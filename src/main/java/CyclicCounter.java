/**
 * Maps accumulated time to a position in an int sequence, moving one entry every period time units
 * (64 by default) while running. A counter starts stopped, so advance does nothing until start or
 * restart. With wrap nonzero the position loops; otherwise it stops on the last entry. Looping
 * subtracts whole cycles from elapsed, so elapsed and index stay consistent.
 */
final class CyclicCounter {
	private long elapsed = 0;
	private int index = 0;
	private int length;
	private int period;
	private int span;
	private int wrap;
	private int[] values;

	private boolean running = false;

	private CyclicCounter(int length, int wrap, int period) {
		this(identityArray(length), wrap, period);
	}

	private CyclicCounter(int[] values, int wrap, int period) {
		this.values = values;
		this.length = this.values.length;
		this.wrap = wrap;
		this.period = period;
		this.span = this.length * this.period;
	}

	public CyclicCounter(int length, int wrap) {
		this(length, wrap, 64);
	}

	public CyclicCounter(int[] values, int wrap) {
		this(values, wrap, 64);
	}

	public final int getLength() {
		return this.length;
	}

	public final int getIndex() {
		return this.index;
	}

	private static int[] identityArray(int length) {
		int[] values = new int[length];
		for (int i = 0; i < length; ++i) {
			values[i] = i;
		}
		return values;
	}

	public final int getValue() {
		return this.values[this.index];
	}

	public final void advance(long dt) {
		if (!this.running) {
			return;
		}
		this.elapsed += dt;
		// a period of 64 is divided by shifting
		int nextIndex = this.period == 64 ? (int) this.elapsed >> 6
				: (int) (this.elapsed / (long) this.period);
		// With wrap 0, index is pinned to the last entry and elapsed is left as it is, since
		// wrapTo(length - 1) never loops.
		if (nextIndex >= this.length) {
			if (this.wrap != 0) {
				this.wrapTo(nextIndex);
			} else {
				this.stop();
				this.wrapTo(this.length - 1);
			}
		} else {
			this.wrapTo(nextIndex);
		}
	}

	public final boolean isRunning() {
		return this.running;
	}

	/**
	 * Takes off one cycle of time per wrap: with 8 entries and period 64, index 10 becomes 2 and
	 * elapsed drops by 512.
	 */
	private void wrapTo(int index) {
		int wrapped = index;
		while (wrapped >= this.length) {
			wrapped -= this.length;
			this.elapsed -= this.span;
		}
		this.index = wrapped;
	}

	public final void start() {
		this.restart();
	}

	private void stop() {
		this.running = false;
	}

	/**
	 * index is kept, so getValue returns the old entry until the next advance.
	 */
	public final void restart() {
		this.elapsed = 0;
		this.running = true;
	}
}
