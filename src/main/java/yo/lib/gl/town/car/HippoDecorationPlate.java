package yo.lib.gl.town.car;

/**
 * A place on the hippie bus for a decoration: its point in vector units and its scale.
 */
public final class HippoDecorationPlate {
	public final float x;
	public final float y;
	public final float scale;

	public HippoDecorationPlate(float x, float y, float scale) {
		this.x = x;
		this.y = y;
		this.scale = scale;
	}
}
