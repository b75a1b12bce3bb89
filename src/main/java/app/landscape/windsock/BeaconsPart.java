/*
 * Builds seventeen beacon parts, beacon1_mc to beacon17_mc, each placed at the distance stored at
 * the same index of beaconDistances.
 */
package app.landscape.windsock;

import yo.lib.gl.stage.landscape.LandscapePart;

public class BeaconsPart extends LandscapePart {
    private static final float[] beaconDistances = new float[] {20.0F, 20.0F, 50.0F, 50.0F, 50.0F, 50.0F, 20.0F, 20.0F, 50.0F, 50.0F, 50.0F, 200.0F, 200.0F, 200.0F, 200.0F, 200.0F, 200.0F};

    public BeaconsPart() {
        for(int i = 0; i < beaconDistances.length; ++i) {
            float distance = beaconDistances[i];
            String path = "beacon" + (i + 1) + "_mc";
            BeaconPart beacon = new BeaconPart(path, distance);
            // Only the first beacon sets wantContainer; EggHuntPart adds its egg actor into
            // beacon1_mc.
            if (i == 0) {
                beacon.wantContainer = true;
            }

            beacon.interactive = false;
            this.add(beacon);
        }

    }
}
