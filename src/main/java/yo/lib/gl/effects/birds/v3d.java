package yo.lib.gl.effects.birds;

/**
 * A point of the birds' volume: x and y on the screen, z the nearness, from 0 far away to the
 * host's skyZdepth close by.
 */
public class v3d {
	public float x;
	public float y;
	public float z;

	public v3d(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
