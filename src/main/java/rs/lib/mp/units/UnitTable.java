package rs.lib.mp.units;

import java.util.HashMap;
import java.util.Map;

/**
 * Unit tables by aspect id; each maps a unit id to "base" or to its converter.
 */
public final class UnitTable {
    /**
     * One mutable map shared by the whole process. UnitMap fills it and reads it with no locking.
     */
    private static final Map<String, Map<String, Object>> units = new HashMap();

    public static final Map getTable() {
        return units;
    }
}
