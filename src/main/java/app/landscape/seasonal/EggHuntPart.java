/*
 * Places an EggActor for the model's first egg among the trees on attach and disposes of it on
 * detach.
 */
package app.landscape.seasonal;

import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * Hides the village's egg, egg 0, among the trees.
 */
public class EggHuntPart extends LandscapePart {
	private EggActor myActor;

	@Override
	protected void doAttach() {
		DisplayObjectContainer trees = (DisplayObjectContainer) getContentContainer().getChildByNameOrNull("trees_mc");
		// Without "trees_mc" no actor is made, and doDetach then finds null and does nothing.
		if (trees == null) return;
		myActor = new EggActor(stageModel.eggHuntModel.getEgg(0), getView());
		myActor.setLandscapeVectorCoordinates(trees, 420f, 900f);
		myActor.setScale(getVectorScale() * 0.7f);
		myActor.distance = HousePart.parallaxDistance;
		// Index 0 puts the egg beneath the other tree children, so the trees draw over it.
		trees.addChildAt(myActor, 0);
	}

	@Override
	protected void doDetach() {
		if (myActor == null) return;
		myActor.dispose();
		myActor = null;
	}
}
