package yo.lib.gl.stage.landscape.parts.horse;

/**
 * The stretch of ground where horses walk, in vector units: x from x1 to x2 at ground level y,
 * with the horses drawn at the given scale.
 */
public class HorseWalkingArea {
	public float x1;
	public float x2;
	public float y;
	public float scale = 1;

	public HorseWalkingArea(float x1, float x2, float y) {
		this.x1 = x1;
		this.x2 = x2;
		this.y = y;
	}
}
