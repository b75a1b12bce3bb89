/*
 * Sets up a car that is either a yellow taxi or a plain car, depending on the taxi flag. The flag
 * is read at staging to set the color and tap sounds. It is read again on every light update to
 * show or hide the roof sign and the checkers.
 */
package yo.lib.gl.town.car;

import rs.lib.mp.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

public class Taxi extends Car {
	public boolean taxi = false;
	
	public Taxi(StreetLife streetLife) {
		super(streetLife, "TaxiSymbol");
		setVectorIdentityWidth(174);
		setWheelRadius(12.85f);
		addHeadlight(85, -34);
		this.honkSoundNames = new String[] {"honk-chrysler"}; 
	}

	@Override
	protected void doStageAddedBeforeLight() {
		// A taxi always gets yellow, replacing any color set earlier, and adds driver voice lines
		// to its tap sounds.
		if (taxi) {
			this.color1 = 0xffc000;
			this.tapSoundNames = new String[] {"honk-chrysler", "taxi_driver-01", "taxi_driver-02", "taxi_driver-03"};  
		}
		else {
			// A color1 of -1 is replaced by a random TAXI palette color; any other value is kept.
			if (this.color1 == -1) {
				this.color1 = RandomUtil.pickInt(CarColor.TAXI);
			}
		}
	}
	
	@Override
	protected void doUpdateLight() {
		super.doUpdateLight();
		
		DisplayObject taxiSign = this.getContainer().getChildByNameOrNull("taxi_light");
		taxiSign.setVisible(taxi);
		if (taxiSign.isVisible()) taxiSign.setColorTransform(this.airLight);
		
		DisplayObject checkers = this.getContainer().getChildByNameOrNull("checkers");
		checkers.setVisible(taxi);
		if (checkers.isVisible()) checkers.setColorTransform(this.light);
	}
}
