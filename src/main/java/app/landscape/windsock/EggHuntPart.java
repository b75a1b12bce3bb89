/*
 * On attach, places egg number 3 from the egg hunt model inside the beacon1_mc container at a
 * fixed vector point, at distance 50.
 */
package app.landscape.windsock;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.LandscapePart;

import rs.lib.mp.display.DisplayObjectContainer;

public class EggHuntPart extends LandscapePart {
    @Override
    protected void doAttach() {
        EggHuntModel eggHuntModel = stageModel.eggHuntModel;
        float vectorScale = getVectorScale();
        Egg egg = eggHuntModel.getEgg(3);
        DisplayObjectContainer bin = (DisplayObjectContainer)this.getContentContainer().getChildByNameOrNull("beacon1_mc");
        EggActor actor = new EggActor(egg, getView());
        actor.setLandscapeVectorCoordinates(bin, 308.35f, 926.75f);
        // Scaled to 80% of the landscape's vector scale; for example, a vector scale of 2 gives
        // 1.6.
        actor.setScale(vectorScale * 0.8f);
        actor.distance = 50;
        // Index 0 puts the actor ahead of the beacon's existing children in its child list.
        bin.addChildAt(actor, 0);
    }

    @Override
    protected void doDetach() {

    }
}
