/*
 * Sets up a Pobeda car with its symbol, width and one headlight, a random color from the POBEDA
 * palette, and the chrysler honk.
 */
package yo.lib.gl.town.car;

import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

public class Pobeda extends Car {
	public Pobeda(StreetLife streetLife) {
		super(streetLife, "PobedaSymbol");
		setVectorIdentityWidth(180);
		addHeadlight(82, -28);
		this.color1 = RandomUtil.pickInt(CarColor.POBEDA);
		this.honkSoundNames = new String[]{"honk-chrysler"};
	}
}
