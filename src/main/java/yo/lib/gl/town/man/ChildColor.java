package yo.lib.gl.town.man;

/**
 * Bright colours of children's clothes, T-shirts and shorts.
 */
public final class ChildColor {
	public static final int[] COAT = {0xe03030, 0x30a0e0, 0xf0d020, 0x40c060, 0xf08030, 0xa050d0, 0xf0f0f0};

	private ChildColor() {
	}
}
