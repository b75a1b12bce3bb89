/*
 * Holds fixed palettes of 0xRRGGBB ints; a body draws one entry of an array at random, as GirlBody
 * does with HAIR through RandomUtil.pickInt, so every entry is equally likely.
 */
package yo.lib.gl.town.man;

/**
 * Colour palettes to dress men from.
 */
public final class ManColor {
	/**
	 * Girls take their hair colour from this palette too.
	 */
	public static final int[] HAIR = {0x1a1a1a, 0x3b2a1a, 0x6b4a2b, 0x9a7040, 0xc9a060, 0xb0b0b0};
	public static final int[] COAT = {0x2b3a55, 0x4a4a4a, 0x6b4a3a, 0x3a5a3a, 0x7a6a50, 0x202020};
	public static final int[] PANTS = {0x202a40, 0x303030, 0x4a4030, 0x5a5a5a};
	public static final int[] SCARF = {0xb03030, 0x3050a0, 0xe0e0e0, 0x50805a};
	public static final int[] BOW_TIE = {0x202020, 0xa02020, 0x2030a0};
	public static final int[] BUSINESS_HAT = {0x202020, 0x4a4035, 0x5a5a5a};
	public static final int[] BUSINESS_SHOES = {0x1a1a1a, 0x4a3020};
	public static final int[] SNEAKERS = {0xf0f0f0, 0x3060c0, 0xc03030, 0x303030};
	public static final int[] BASEBALL_CAP = {0xc03030, 0x3060c0, 0x30a050, 0xf0f0f0};
	public static final int[] USHANKA = {0x3a3025, 0x5a4a3a, 0x202020};
	public static final int[] MILITARY = {0x4a5a35, 0x3a4a2a};
	public static final int[] SOCKS = {0xf0f0f0, 0x202020, 0x808080};
	public static final int[] SUMMER_COSTUME = {0xf0ead8, 0xd8d0b8, 0xc8d8e8};
	public static final int[] BUBBA_TSHIRT = {0xf0f0f0, 0x3060c0};
	public static final int[] BUBBA_STRIPES = {0x1a3a80, 0xc03030};
	public static final int[] UMBRELLA = {0x202020, 0x2b3a55, 0x6a2030};

	/**
	 * The private constructor keeps the class from being instantiated, so only its static arrays
	 * are used.
	 */
	private ManColor() {
	}
}
