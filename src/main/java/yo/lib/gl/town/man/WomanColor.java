/*
 * Fixed 0xRRGGBB palettes for women's clothes; GirlBody also draws its skirt, boot and umbrella
 * colours from them.
 */
package yo.lib.gl.town.man;

/**
 * Colour palettes to dress women from.
 */
public final class WomanColor {
	public static final int[] DRESS = {0xc03050, 0x3050a0, 0xe0c040, 0x40a070, 0x9050a0, 0xf0f0f0, 0x303030};
	public static final int[] SKIRT = {0x202020, 0x2b3a55, 0x6a2030, 0x5a5a5a};
	public static final int[] BOOT = {0x1a1a1a, 0x5a3a25, 0x8a2030};
	public static final int[] UMBRELLA = {0xd03060, 0x3070d0, 0xf0c030, 0x40b080, 0x9050c0};

	private WomanColor() {
	}
}
