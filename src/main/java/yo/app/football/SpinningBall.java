/*
 * Pairs a lives-icon sprite with its per-millisecond rotation rate.
 */
package yo.app.football;

import app.gl.TextureSprite;

public class SpinningBall {
	public TextureSprite view;
	public float spin = 0.001f;
}
