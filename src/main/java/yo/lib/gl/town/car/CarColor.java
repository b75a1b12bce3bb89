/*
 * One array of RGB body colours per car kind; the private constructor keeps the class from being
 * instantiated.
 */
package yo.lib.gl.town.car;

/**
 * Body colour palettes of the cars.
 */
public final class CarColor {
	public static final int[] CUTE = {0xe04040, 0x40a0e0, 0xf0d040, 0x60c070, 0xf09050, 0xf0f0f0};
	public static final int[] BUG = {0xd03030, 0x2060b0, 0xe8d8a0, 0x50a060, 0xf0a030, 0x303030};
	public static final int[] TAXI = {0xf0c020, 0xf0d860};
	public static final int[] POBEDA = {0x4a5a4a, 0x2a2a3a, 0x8a8070, 0x5a3a30};
	public static final int[] MUSTANG = {0xc02020, 0x202020, 0xf0f0f0, 0x2040a0};

	private CarColor() {
	}
}
