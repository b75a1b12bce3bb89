/*
 * Groups six garland parts, built and added as children at construction, all at distance 225. The
 * parts fall into three pairs that differ only in their settings: lamp garlands use style 1 with
 * period, offPhase and frameFraction set; house garlands use style 4 with offPhase 0.2 and
 * frameFraction 0.5; tree garlands use style 2 and keep the GarlandPart defaults.
 */
package app.landscape.parts;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;

public class GarlandsPart extends LandscapePart {

    private static final String [] lampNames = new String [] {
            "GarlandLamps",
            "GarlandHouse3"
    };

    private static final String [] houseNames = new String [] {
            "GarlandHouse2",
            "GarlandFineFood"
    };

    private static final String [] treeNames = new String [] {
            "GarlandTree4",
            "GarlandTree5"
    };

    public GarlandsPart() {
        super();
        // Only the lamp pair sets a period (2000), and it uses offPhase 0.3 rather than the
        // houses' 0.2.
        for (String name: lampNames) {
            GarlandPart part = new GarlandPart(name);
            part.setDistance(225);
            part.period = 2000;
            part.offPhase = 0.3f;
            part.frameFraction = 0.5f;
            part.setStyle(1);
            add(part);
        }
        for (String name: houseNames) {
            GarlandPart part = new GarlandPart(name);
            part.setDistance(225);
            part.setStyle(4);
            part.offPhase = 0.2f;
            part.frameFraction = 0.5f;
            add(part);
        }
        for (String name: treeNames) {
            GarlandPart part = new GarlandPart(name);
            part.setDistance(225);
            part.setStyle(2);
            add(part);
        }
    }


}
