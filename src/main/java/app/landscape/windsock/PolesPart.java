/*
 * Adds four poles under poles_mc, each at distance 400. Because the loop starts at 1, they are
 * named pole2_mc to pole5_mc.
 */
package app.landscape.windsock;

import yo.lib.gl.stage.landscape.LandscapePart;

public class PolesPart extends LandscapePart {
    public PolesPart() {
        super("poles_mc");

        for (int i = 1; i < 5; ++i) {
            String path = "pole" + (i + 1) + "_mc";
            add(new PolePart(400, path));
        }
    }
}
