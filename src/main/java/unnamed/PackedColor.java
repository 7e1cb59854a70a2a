/*
 * Pairs a slot number with an r, g, b color packed into one int as r<<16 | g<<8 | b.
 */
package unnamed;

public class PackedColor {
	public int rgb;
	public int slot;

	public PackedColor(int slot, int r, int g, int b) {
		this.slot = slot;

		setRgb(r, g, b);
	}

	public void setRgb(int r, int g, int b) {
		this.rgb = (r << 16 | g << 8 | b);
	}
}
