/*
 * Formats each entry as "key: value" plus a newline, in the map's iteration order; an empty map
 * gives an empty string.
 */
package rs.lib.mp;

import java.util.Map;

/**
 * Converts map of strings to text form
 */
public final class MapFormatter {

    public static final String formatMap(Map<String, String> map) {
        String text = "";
        for (Map.Entry<String, String> next : map.entrySet()) {
            text = ((text + next.getKey()) + ": ") + next.getValue() + "\n";
        }
        return text;
    }
}
