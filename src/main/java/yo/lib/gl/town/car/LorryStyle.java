/*
 * Holds up to three body colours for a lorry. Missing colours, or ones passed as -1, repeat the
 * first, so new LorryStyle(brown) is brown on all three layers.
 */
package yo.lib.gl.town.car;

public class LorryStyle {
	public int color1 = 0xe8dfc8;
	public int color2 = 0xe8dfc8;
	public int color3 = 0xe8dfc8;

	public LorryStyle(int color1) {
		this(color1, -1);
	}

	public LorryStyle(int color1, int color2) {
		this(color1, color2, -1);
	}

	public LorryStyle(int color1, int color2, int color3) {
		this.color1 = color1;
		this.color2 = color2 == -1 ? color1 : color2;
		this.color3 = color3 == -1 ? color1 : color3;
	}
}
