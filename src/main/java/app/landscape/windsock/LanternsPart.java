/*
 * Groups five lanterns, lantern1_mc to lantern5_mc, under lanterns_mc, each at distance 400.
 */
package app.landscape.windsock;

import yo.lib.gl.stage.landscape.LandscapePart;

public class LanternsPart extends LandscapePart {
    public LanternsPart() {
        super("lanterns_mc");

        for(int i = 0; i < 5; ++i) {
            String path = "lantern" + (i + 1) + "_mc";
            add(new LanternPart(400.0F, path));
        }
    }
}
