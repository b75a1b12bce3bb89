/*
 * Defines a small vehicle that reuses the car machinery with cute colors and sounds and plays a
 * random baby sound when tapped. Its wheels get a random starting angle when it is staged. It
 * moves only while its state is 0.
 */
package yo.lib.gl.town.carriage;

import rs.lib.mp.display.RsEvent;
import rs.lib.util.NameUtil;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.car.CarColor;
import yo.lib.gl.town.car.CarSound;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.vehicle.StreetVehicle;

public class Carriage extends StreetVehicle {
	
	private int myTapCount = 0;

	public Carriage(StreetLife sl) {
		super(sl, "CarriageSymbol", 0.35f);
		setVectorIdentityWidth(85);
		setWheelRadius(11.975f);
		this.color1 = RandomUtil.pickInt(CarColor.CUTE);
		honkSoundNames = CarSound.CUTE;
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// 360 degrees times PI/180 turns the random fraction into an angle in radians, from 0 up
		// to 2PI.
		wheel1.setRotation((float)(Math.random() * 360 * Math.PI / 180));
		wheel2.setRotation((float)(Math.random() * 360 * Math.PI / 180));
	}

	@Override
	protected void doStageAddedBeforeLight() {
		
	}
	
	@Override
	protected void doTap(RsEvent e) {
		super.doTap(e);
		myTapCount++;
	}
	
	@Override
	public void randomise() {
		super.randomise();
	}
	
	@Override
	public void doDispose() {
		super.doDispose();
	}
	
	@Override
	public void tick(long time) {
		super.tick(time);
		// Motion advances only in state 0, and only after the base tick has run.
		if (getState() == 0) {
			tickMotion(time);
		}
	}
	
	@Override
	protected void doTapSound() {
		// Picks a number between 1 and 10 and turns it into the sound name through NameUtil.
		int i = RandomUtil.randomIntBetween(1, 10);
		startSound("baby-" + NameUtil.INSTANCE.nameOf(i), 1f);
	}
}
