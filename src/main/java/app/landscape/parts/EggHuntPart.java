/*
 * Attaches one egg actor, built from egg 6 of the stage model's egg hunt model, to the
 * "secondLine" child of the part's content. It sits at fixed vector coordinates and is scaled to
 * 0.65 of the part's vector scale.
 */
package app.landscape.parts;

import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {
	public EggHuntPart() {

	}
	@Override
	protected void doAttach() {
		EggHuntModel model = this.stageModel.eggHuntModel;
		float scale = this.getVectorScale();
		DisplayObjectContainer lines = (DisplayObjectContainer)this.getContentContainer().getChildByNameOrNull("secondLine");
		
		Egg e = model.getEgg(6);
		EggActor actor = new EggActor(e, this.getView());
		actor.setLandscapeVectorCoordinates(lines, 679.85f, 850.6f);
		actor.setScale(scale * 0.65f);
		actor.distance = 310f;
		// Index 0 puts the egg behind the line's existing children.
		lines.addChildAt(actor, 0);
	}
	
	@Override
	protected void doDetach() {
		
	}
}
