/*
 * Builds a car from the MorrisMinorSymbol art in one of three body styles, chosen by the public
 * style field. When the car is staged, every style layer is hidden first and then only the layers
 * for the current style are shown. On each light update, the lorry layer, if it is visible, is
 * tinted by the car color combined with the current light.
 */
package yo.lib.gl.town.car;

import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

public class MorrisMinor extends Car {
	public static final int CLOSED = 0;
	public static final int OPEN = 1;
	public static final int LORRY = 2;

	/**
	 * Must be set before the car is staged, since the layers are picked only in
	 * doStageAddedBeforeLight. Any value other than OPEN or LORRY shows the closed layers.
	 */
	public int style = CLOSED;

	public MorrisMinor(StreetLife streetLife) {
		super(streetLife, "MorrisMinorSymbol");
		setVectorIdentityWidth(155);
		addHeadlight(71, -29);
		this.color1 = RandomUtil.pickInt(CarColor.POBEDA);
		this.honkSoundNames = new String[]{"honk-chrysler"};
	}
	
	@Override
	protected void doStageAddedBeforeLight() {
		// Hiding all variants first leaves exactly one style's layers visible after the branch
		// below.
		DisplayObjectContainer cl = (DisplayObjectContainer)(this.getContainer().getChildByNameOrNull("colorLayer"));
		cl.getChildByNameOrNull("open").setVisible(false);
		cl.getChildByNameOrNull("closed").setVisible(false);
		((DisplayObjectContainer)this.getContainer().getChildByNameOrNull("back")).getChildByNameOrNull("closed").setVisible(false);
		this.getContainer().getChildByNameOrNull("colorLorry").setVisible(false);
		
		if (this.style == OPEN) {
			((DisplayObjectContainer)(this.getContainer().getChildByNameOrNull("colorLayer"))).getChildByNameOrNull("open").setVisible(true);
		}
		else if (this.style == LORRY) {
			this.getContainer().getChildByNameOrNull("colorLorry").setVisible(true);
		}
		else {
			((DisplayObjectContainer)(this.getContainer().getChildByNameOrNull("colorLayer"))).getChildByNameOrNull("closed").setVisible(true);
			((DisplayObjectContainer)this.getContainer().getChildByNameOrNull("back")).getChildByNameOrNull("closed").setVisible(true);
		}
	}
	
	@Override
	protected void doUpdateLight() {
		super.doUpdateLight();
		
		DisplayObject lorry = this.getContainer().getChildByNameOrNull("colorLorry");
		// Only a present, visible lorry layer is tinted. The tint is built in the shared matrix v:
		// first color1 as RGB, then multiplied by the light matrix.
		if (lorry != null && lorry.isVisible()) {
			ColorMatrix.setFromRgb(this.v, this.color1);
			ColorMatrix.multiply(this.v, this.light);
			lorry.setColorTransform(this.v);
		}
	}
}
