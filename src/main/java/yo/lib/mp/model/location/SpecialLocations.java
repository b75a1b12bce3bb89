/*
 * Exposes two fixed lists of location ids: an ignored set for membership tests and a listed array
 * kept in its written order.
 */
package yo.lib.mp.model.location;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public final class SpecialLocations {
    private static final String[] ignoredIds = new String[]{"2589581", "1149361", "357994", "294640", "289688", "290557", "102358", "1733045"};
    private static HashSet<String> ignoredIdSet;
    private static final String[] listedIds;

    static {
        // Builds the set from a copy of the array, putting all eight ids into it.
        List<String> list = Arrays.asList(Arrays.copyOf(ignoredIds, ignoredIds.length));
        ignoredIdSet = new HashSet<>(list);
        listedIds = (new String[]{"2635167", "1269750", "1861060", "2077456", "953987", "1605651", "1819730", "2963597"});
    }

    /**
     * Returns the shared mutable set itself, so a caller's changes affect every later lookup.
     */
    public static final HashSet<String> getIgnoredIdSet() {
        return ignoredIdSet;
    }

    /**
     * Returns the static array itself, so a change by one caller is seen by every later caller.
     */
    public static final String[] getListedIds() {
        return listedIds;
    }
}
