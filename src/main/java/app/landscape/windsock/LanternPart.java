/*
 * Landscape part for one lantern that tints its body by a fixed distance and shows its light only
 * while it is dark for a human. It refreshes on attach and on stage changes flagged as light or
 * all.
 */
package app.landscape.windsock;

import app.core.DebugLog;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class LanternPart extends LandscapePart {
    /**
     * The default of 100 is always replaced by the constructor argument.
     */
    private float distance = 100.0F;

    public LanternPart(float d, String name) {
        super(name);
        this.distance = d;
    }

    private void update() {
        boolean isDark = this.stageModel.light.isDarkForHuman();
        DisplayObject light = this.getContentContainer().getChildByNameOrNull("light_mc");
        DisplayObject body = this.getContentContainer().getChildByNameOrNull("body_mc");
        // When the body is missing, this logs a severe message and leaves the light untouched.
        if (body == null) {
            DebugLog.logSevere("Lantern body missing, path=" + this.path);
        } else {
            this.setDistanceColorTransform(body, this.distance);
            if (light != null) {
                light.setVisible(isDark);
                // The light tint is applied only while the light is shown.
                if (isDark) {
                    this.setDistanceColorTransform(light, this.distance, "light");
                }
            }

        }
    }

    protected void doAttach() {
        this.update();
    }

    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.light) {
            this.update();
        }

    }

    protected void doDetach() {
    }
}
