final class Shade {
	private int[] channels;

	private Shade(int red, int green, int blue, int alpha) {
		this.channels = new int[4];
		this.channels[0] = red * 255 / 100;
		this.channels[1] = green * 255 / 100;
		this.channels[2] = blue * 255 / 100;
		this.channels[3] = alpha * 255 / 100;
	}

	public Shade(int green, int blue, int alpha) {
		this(0, green, blue, alpha);
	}

	public final int getAlpha() {
		return this.channels[3];
	}

	public final int getBlue() {
		return this.channels[2];
	}

	public final int getGreen() {
		return this.channels[1];
	}
}
