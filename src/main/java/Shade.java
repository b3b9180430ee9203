/**
 * Holds color offsets given in percent, scaled to 255-based units by *255/100 with truncation
 * toward zero, so -28 becomes -71. The public constructor always sets alpha to 0.
 */
final class Shade {
	private int[] channels;

	private Shade(int alpha, int red, int green, int blue) {
		this.channels = new int[4];
		this.channels[0] = alpha * 255 / 100;
		this.channels[1] = red * 255 / 100;
		this.channels[2] = green * 255 / 100;
		this.channels[3] = blue * 255 / 100;
	}

	public Shade(int red, int green, int blue) {
		this(0, red, green, blue);
	}

	public final int getBlue() {
		return this.channels[3];
	}

	public final int getGreen() {
		return this.channels[2];
	}

	public final int getRed() {
		return this.channels[1];
	}
}
