/*
 * Holds a cat's body color and stripe color; a stripe color of -1 means no stripes.
 */
package yo.lib.gl.town.cat;

public class CatStyle {
	public int color = 0;
	public int stripeColor = -1;

	public CatStyle(int colo) {
		this(colo, -1);
	}
	
	public CatStyle(int color, int stripeColor) {
		this.color = color;
		this.stripeColor = stripeColor;
	}
}
