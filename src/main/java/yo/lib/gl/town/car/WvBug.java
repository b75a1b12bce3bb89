/*
 * Sets up a WvBug car with its symbol, size, wheel radius and headlight, a random color from the
 * BUG palette, and the shared CUTE honk sounds.
 */
package yo.lib.gl.town.car;

import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

public class WvBug extends Car {
	public WvBug(StreetLife streetLife) {
		super(streetLife, "WvBugSymbol");
		setVectorIdentityWidth(147);
		setWheelRadius(11.75f);
		addHeadlight(67, -26);
		this.color1 = RandomUtil.pickInt(CarColor.BUG);
		this.honkSoundNames = CarSound.CUTE;
	}
}
