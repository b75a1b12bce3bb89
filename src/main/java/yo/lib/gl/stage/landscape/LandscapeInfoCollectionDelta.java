/*
 * Groups landscape info changes by landscape id, keeping every delta recorded for an id in the
 * order put was called.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;
import java.util.HashMap;

public final class LandscapeInfoCollectionDelta {
    private final HashMap<String, ArrayList<LandscapeInfoDelta>> map = new HashMap<>();

    public final HashMap<String, ArrayList<LandscapeInfoDelta>> getMap() {
        return this.map;
    }

    public final void put(String landscapeId, LandscapeInfoDelta delta) {
        ArrayList<LandscapeInfoDelta> list = this.map.get(landscapeId);
        // The first delta for an id creates its list. Later ones append to it, so duplicates are
        // kept.
        if (list == null) {
            list = new ArrayList<>();
            this.map.put(landscapeId, list);
        }
        list.add(delta);
    }
}
