/**
 * Builds one packed RGB int per Shade by adding its channel offsets to a base of 142, and each
 * Color's id indexes that shared table.
 */
final class Color extends Feature {

	private final static Shade[] shades = { new Shade(30, -28, 29 - 31),
			new Shade(-200, 33, 54 - 33), new Shade(-46, 3, 51 - 3),
			new Shade(-43, 20, -37), new Shade(9, -35, 74 - 35),
			new Shade(33, -10, -50) };

	private final static int[] rgbPalette;

	static {
		rgbPalette = new int[shades.length];
		for (int i = 0; i < shades.length; ++i) {
			// Each channel is clamped to 0..255: the first Shade's red offset of 76 gives 218,
			// while the second's -510 gives -368, which becomes 0.
			int r = 142 + shades[i].getRed();
			if (r < 0) {
				r = 0;
			}
			if (r > 255) {
				r = 255;
			}
			int g = 142 + shades[i].getGreen();
			if (g < 0) {
				g = 0;
			}
			if (g > 255) {
				g = 255;
			}
			int b = 142 + shades[i].getBlue();
			if (b < 0) {
				b = 0;
			}
			if (b > 255) {
				b = 255;
			}
			rgbPalette[i] = 0 + (r << 16) + (g << 8) + b;
		}
	}

	public Color(int id) {
		super(id);
	}

	public static int shadeCount() {
		return shades.length;
	}

	public final int getRgb() {
		// id must lie in 0..shadeCount()-1.
		return rgbPalette[id];
	}

	public static int[] getPalette() {
		return rgbPalette;
	}

	public static Shade[] getShades() {
		return shades;
	}

	@Override
	public final String toString() {
		return "Color [id=" + id + "]";
	}
}
