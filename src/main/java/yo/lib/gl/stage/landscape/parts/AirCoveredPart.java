/*
 * Tints a landscape part's texture sprite with a gradient of stage light color transforms: two
 * vertices get the transform for the back distance and the other two get the one for the front
 * distance. The orientation field picks which vertex pairs share a distance. The part recolors on
 * attach and whenever the stage model reports a light or full change.
 */
package yo.lib.gl.stage.landscape.parts;

import app.core.DebugLog;
import app.gl.GlStage;
import app.gl.TextureSprite;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.CommonUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class AirCoveredPart extends LandscapePart {
    private float myBackDistance = 0.0f;
    private float myFrontDistance = 0.0f;
    public String orientation = "vertical";
    public boolean snowInWinter = false;

    public AirCoveredPart(String name, float frontDistance, float backDistance) {
        super(name);
        // The part's own distance is the back distance, while the front distance is used only for
        // coloring.
        setDistance(backDistance);
        this.myFrontDistance = frontDistance;
        this.myBackDistance = backDistance;
    }

    /**
     * The display object is either the sprite itself or a container holding a sprite named
     * "content". When neither yields a sprite, it logs and returns with no coloring.
     */
    private void update() {
        DisplayObject obj = this.dob;
        TextureSprite image;
        if (!(obj instanceof TextureSprite)) {
            image = (TextureSprite) ((DisplayObjectContainer) obj).getChildByNameOrNull("content");
        } else {
            if (!(obj instanceof TextureSprite)) {
                DebugLog.logSevere("unexpected dob type");
            }
            image = (TextureSprite) this.dob;
        }
        if (image == null) {
            DebugLog.logSevere(new StringBuilder().append("dob instanceof not Image, dob=").append(this.dob).toString());
            if (this.dob != null) {
                DebugLog.logSevere(new StringBuilder().append("dob name=").append(this.dob.name).toString());
                return;
            }
            return;
        }
        String seasonId = getStageModel().getDay().getSeasonId();
        String source = "ground";
        // Uses the snow color source only for winter with snowInWinter set, and the ground source
        // in every other case.
        if ((this.snowInWinter && CommonUtils.safeEquals(seasonId, "winter"))) {
            source = "snow";
        }
        // Both transforms are computed into this one array from GlStage, so each pair of vertices
        // is set before the array is recomputed.
        float[] array = GlStage.getInstance().getV();
        this.stageModel.findColorTransform(array, this.myBackDistance, source);
        // Vertical orientation gives vertices 0 and 1 the back color and 2 and 3 the front color.
        // Any other orientation value pairs 0 and 3 for back, and 1 and 2 for front.
        if (CommonUtils.safeEquals(this.orientation, "vertical")) {
            image.setVertexColorTransform(0, array);
            image.setVertexColorTransform(1, array);
        } else {
            image.setVertexColorTransform(0, array);
            image.setVertexColorTransform(3, array);
        }
        this.stageModel.findColorTransform(array, this.myFrontDistance, source);
        if (CommonUtils.safeEquals(this.orientation, "vertical")) {
            image.setVertexColorTransform(2, array);
            image.setVertexColorTransform(3, array);
            return;
        } else {
            image.setVertexColorTransform(1, array);
            image.setVertexColorTransform(2, array);
            return;
        }
    }

    @Override // yo.lib.gl.stage.landscape.LandscapePart
    protected void doAttach() {
        // Without a display object there is nothing to color yet.
        if (this.dob != null) {
            update();
        }
    }

    @Override // yo.lib.gl.stage.landscape.LandscapePart
    protected void doStageModelChange(YoStageModelDelta delta) {
        // Only lighting or full changes affect the color transforms, so other deltas are ignored.
        if (delta.all || delta.light) {
            update();
        }
    }

    @Override // yo.lib.gl.stage.landscape.LandscapePart
    protected void doDetach() {
    }
}
