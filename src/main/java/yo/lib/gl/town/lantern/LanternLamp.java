package yo.lib.gl.town.lantern;

import rs.lib.gl.physics.VerticalStick;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;

/**
 * One lamp of a street lantern, hanging on its arm dx from the post: it swings on a stick in the
 * wind, its glass is lit by its light ("light" child) in the dark, and it may hide an Easter egg.
 */
public class LanternLamp {
	public final VerticalStick stick;
	public Egg egg;
	private final Lantern myLantern;
	private final DisplayObjectContainer myMc;
	private EggActor myEggActor;

	public LanternLamp(Lantern lantern, DisplayObjectContainer mc, float dx) {
		myLantern = lantern;
		myMc = mc;
		mc.setX(dx);
		stick = new VerticalStick(mc);
		stick.setEnabled(true);
	}

	/**
	 * @param ct the light of the lamp's body
	 * @param airCt the glow of its light
	 */
	public void update(float[] ct, float[] airCt) {
		DisplayObject body = myMc.getChildByNameOrNull("body");
		if (body != null) body.setColorTransform(ct);
		DisplayObject light = myMc.getChildByNameOrNull("light");
		if (light != null) {
			boolean dark = myLantern.getStageModel().light.isDarkForHuman();
			light.setVisible(dark);
			if (dark) light.setColorTransform(airCt);
		}
		if (egg != null && myEggActor == null && myLantern.getStageModel().eggHuntModel.isEnabled()) {
			myEggActor = new EggActor(egg, myLantern.getView());
			myEggActor.setScale(myLantern.getVectorScale() * 0.5f);
			myMc.addChild(myEggActor);
		}
	}

	public void dispose() {
		stick.dispose();
		if (myEggActor != null) {
			myEggActor.dispose();
			myEggActor = null;
		}
	}
}
