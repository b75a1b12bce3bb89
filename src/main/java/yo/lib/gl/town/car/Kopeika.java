/*
 * Draws a small car with a fixed wheel radius, a random colour from CarColor.CUTE and the cute
 * honk set.
 */
package yo.lib.gl.town.car;

import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

public class Kopeika extends Car {
	private static final float WHEEL_RADIUS = 12;

	public Kopeika(StreetLife streetLife) {
		super(streetLife, "KopeikaSymbol");
		setVectorIdentityWidth(155f);
		setWheelRadius(WHEEL_RADIUS);
		addHeadlight(78, -30);
		color1 = RandomUtil.pickInt(CarColor.CUTE);
		honkSoundNames = CarSound.CUTE;
	}
}
