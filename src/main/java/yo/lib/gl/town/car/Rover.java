/*
 * Sets up a Rover car with its symbol, size, wheel radius and headlight, a color from its
 * two-entry palette, and its own honk.
 */
package yo.lib.gl.town.car;

import yo.lib.gl.town.street.StreetLife;

public class Rover extends Car {
	private static final int[] COLORS = new int[] {
		0x222222,
		0x215421 
	};

	public Rover(StreetLife streetLife) {
		super(streetLife, "RoverSymbol");
		setVectorIdentityWidth(166);
		setWheelRadius(14.8f);
		addHeadlight(77, -33);
		// Math.random() is below 1, so the index is 0 or 1; for example, 0.7 times 2 gives index
		// 1.
		this.color1 = COLORS[(int) (COLORS.length * Math.random())];
		this.honkSoundNames = new String[]{"honk-rover"};
	}
}
