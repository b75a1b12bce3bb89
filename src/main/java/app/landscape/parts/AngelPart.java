/*
 * Builds the "Angel" sprite from the town angel atlas and keeps its tint in step with the stage's
 * light. Content is always requested, and the tint is recomputed on attach and on any full or
 * light model change.
 */
package app.landscape.parts;

import rs.lib.gl.atlas.SpriteTree;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.parts.SpriteTreePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class AngelPart extends SpriteTreePart {

    public AngelPart(String id) {
        super("landscape/town/angel", id, null);
    }

    @Override
    protected boolean doNeedContent() {
        return true;
    }

    @Override
    protected DisplayObjectContainer doCreateContent(SpriteTree atlas) {
        atlas.getTexture().setFiltering(2);
        return (DisplayObjectContainer) atlas.buildDob("Angel");
    }

    @Override
    protected void doAfterAddContent() {
    }

    @Override
    protected void doBeforeRemoveContent() {
    }

    @Override
    protected void doAttach() {
        super.doAttach();
        updateLight();
    }

    @Override
    protected void doDetach() {
        super.doDetach();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta deltas) {
        // Any delta that is neither a full refresh nor a light change leaves the tint as it is.
        if (!deltas.all && !deltas.light) return;
        updateLight();
    }

    private void updateLight() {
        DisplayObject dob = this.dob;
        // The color transform array is filled in place for distance 225 with the "light" key and
        // only takes effect after applyColorTransform.
        float[] ct = dob.requestColorTransform();
        stageModel.findColorTransform(ct, 225, "light");
        dob.applyColorTransform();
    }
}
