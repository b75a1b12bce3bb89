/*
 * Static landscape object that tints a beacon by its distance and shows its light only in
 * darkness. Each update colors the optional grass and the beacon body with the ground tint, sets
 * light_mc visible only while it is dark for a human, and applies the light tint only then.
 */
package app.landscape.windsock;

import app.gl.TextureSprite;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class BeaconPart extends StaticObjectPart {
    public BeaconPart(String name, float distance) {
        super(name, distance);
    }

    @Override
    protected void doUpdate() {
        boolean dark = stageModel.light.isDarkForHuman();
        DisplayObjectContainer root = this.getContentContainer();
        TextureSprite grass = (TextureSprite)root.getChildByNameOrNull("grass_mc");
        if (grass != null) {
            this.setDistanceColorTransform(grass, this.getDistance(), "ground");
        }

        DisplayObjectContainer beaconMc = (DisplayObjectContainer)root.getChildByNameOrNull("beacon_mc");
        if (beaconMc != null) {
            // When beacon_mc is present, body_mc is tinted without a null check, so the asset must
            // contain it.
            DisplayObject body = beaconMc.getChildByNameOrNull("body_mc");
            this.setDistanceColorTransform(body, this.getDistance(), "ground");
            TextureSprite light = (TextureSprite)beaconMc.getChildByNameOrNull("light_mc");
            if (light != null) {
                light.setVisible(dark);
            }

            if (dark) {
                this.setDistanceColorTransform(light, this.getDistance(), "light");
            }
        }
    }
}
