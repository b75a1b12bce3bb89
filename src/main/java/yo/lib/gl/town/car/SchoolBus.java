/*
 * Sets up a long bus with a fixed speed and a cabin of seven kid figures, each shown at random
 * when the bus is built. The tap sound depends on the vehicle state. The cabin light update tints
 * the cabin body with the air light and only the visible kids with the regular light.
 */
package yo.lib.gl.town.car;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.town.street.StreetLife;

public class SchoolBus extends Car {
	private static final int KID_COUNT = 7;

	public SchoolBus(StreetLife streetLife) {
		super(streetLife, "SchoolBusSymbol");
		setVectorIdentityWidth(386);
		setWheelRadius(23.2f);
		// Equal minimum and maximum pin the bus to a single speed.
		setSpeedRange(0.1f, 0.1f);
		addHeadlight(178, -39);
		setVectorGroundLightPoint(35, 25);
		this.honkSoundNames = new String[] {"honk-bus"};
		
		DisplayObjectContainer kids = (DisplayObjectContainer)((DisplayObjectContainer)this.getContainer().getChildByNameOrNull("cabin")).getChildByNameOrNull("kids");
		for (int i = 0; i < KID_COUNT; i++) {
			// Kids k1 to k7 are each shown on their own with probability 0.8, so a bus can carry
			// anywhere from none to all seven.
			kids.getChildByNameOrNull("k" + (i + 1)).setVisible(Math.random() < 0.8);
		}
	}
	
	@Override
	protected void doTapSound() {
		// State 1 plays applause; any other state plays the ouch sound.
		if (getState() == 1) honk("bus_applause");
		else {
			honk("bus_ouch");
		}
	}
	
	@Override
	protected void doUpdateCabinLight(DisplayObject cabin) {
		DisplayObjectContainer cabC = (DisplayObjectContainer)cabin;
		
		DisplayObject back = cabC.getChildByNameOrNull("body");
		back.setColorTransform(this.airLight);
		
		DisplayObjectContainer kids = (DisplayObjectContainer)(cabC.getChildByNameOrNull("kids"));
		for (int i = 0; i < KID_COUNT; i++) {
			DisplayObject kid = kids.getChildByNameOrNull("k" + (i + 1));
			if (kid.isVisible()) {
				kid.setColorTransform(this.light);
			}
		}
		
		back.setColorTransform(this.airLight);
	}
}
