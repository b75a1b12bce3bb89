/*
 * Static landscape part for one pole that tints body_mc by the part's distance and shows light_mc
 * only while it is dark for a human. A missing body is logged as severe and skips both steps.
 */
package app.landscape.windsock;

import app.core.DebugLog;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class PolePart extends StaticObjectPart {
    public PolePart(float distance, String path) {
        super(path, distance);
    }

    @Override
    protected void doUpdate() {
        boolean dark = stageModel.light.isDarkForHuman();
        DisplayObject light = getContentContainer().getChildByNameOrNull("light_mc");
        DisplayObject body = getContentContainer().getChildByNameOrNull("body_mc");
        if (body == null) {
            DebugLog.logSevere("Pole body missing, path=" + path);
        } else {
            setDistanceColorTransform(body, getDistance());
            if (light != null) {
                light.setVisible(dark);
                // The light tint is applied only while the light is shown.
                if (dark) {
                    setDistanceColorTransform(light, getDistance(), "light");
                }
            }

        }
    }
}
