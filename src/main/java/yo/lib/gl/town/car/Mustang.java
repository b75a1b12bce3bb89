/*
 * Builds a car that shows either its sport layer or its coupe layer, according to style. Both
 * layers are cached when the car is staged. Each light update builds one matrix from color1 and
 * the light and applies it to both layers.
 */
package yo.lib.gl.town.car;

import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

public class Mustang extends Car {
	public static final int SPORT = 0;
	public static final int COUPE = 1;
	
	public int style = COUPE;
	
	private DisplayObject mySportDob;
	private DisplayObject myCoupeDob;

	public Mustang(StreetLife streetLife) {
		super(streetLife, "MustangSymbol");
		setVectorIdentityWidth(167);
		addHeadlight(81, -25);
		setWheelRadius(13);
		this.color1 = RandomUtil.pickInt(CarColor.MUSTANG);
		this.tapSoundNames = new String[] {"sport_revv-01", "sport_revv-02"};
		this.honkSoundNames = new String[] {"honk-chrysler"};
	}
	
	@Override
	protected void doStageAddedBeforeLight() {
		// doUpdateLight uses these cached layers, so the car must be staged before its first light
		// update.
		mySportDob = getContainer().getChildByNameOrNull("sport");
		myCoupeDob = getContainer().getChildByNameOrNull("coupe");
		
		mySportDob.setVisible(style == SPORT);
		myCoupeDob.setVisible(style == COUPE);
	}
	
	@Override
	protected void doUpdateLight() {
		super.doUpdateLight();
		
		// sport
		ColorMatrix.setOffsetRgb(v, color1);
		ColorMatrix.multiply(this.v, this.light);
		mySportDob.setColorTransform(this.v);
		mySportDob.applyColorTransform();

		// coupe
		myCoupeDob.setColorTransform(this.v);
		myCoupeDob.applyColorTransform();
		
	}
}
