/*
 * Static helpers for location id strings of the form "prefix:value". Ids without a prefix get
 * "gn:" by default, and ids that start with '#' are left as they are. Only the first ':' counts as
 * the separator.
 */
package yo.lib.mp.model.location;

public final class LocationIds {

    public static final LocationIds INSTANCE = new LocationIds();

    private LocationIds() {
    }

    /**
     * Example: gn:123 -> 123
     * 123 -> 123
     */
    public static final long parseIdNumber(String inId) {
        int sep = inId.indexOf(":");
        if (sep != -1) {
            inId = inId.substring(sep + 1);
        }
        // Throws NumberFormatException when the remainder is not a decimal long, for example
        // "gn:abc".
        return Long.parseLong(inId);
    }

    public static final String normalizeId(String id) {
        return ensureIdPrefix(id);
    }

    public static final String ensureIdPrefix(String id) {
        // An empty id is rejected with IllegalStateException; a null id fails earlier, at equals.
        if (!(!id.equals(""))) {
            throw new IllegalStateException("Check failed.");
        }
        int charInd = id.indexOf("#");
        int sep;
        // Only a '#' at position 0 skips prefixing: "#abc" stays as it is, while "a#b" goes on to
        // the ':' test and becomes "gn:a#b".
        if (charInd == 0) {
            return id;
        }

        sep = id.indexOf(":");
        // "123" becomes "gn:123", while "x:5" is kept because any ':' counts as an existing
        // prefix.
        return sep == -1 ? "gn:" + id : id;
    }

    public static final String normalizeNullableId(String id) {
        if (id != null) {
            return ensureIdPrefix(id);
        }
        return null;
    }

    /**
     * Example: gn:123 -> 123
     * 123 -> 123
     */
    public static final String stripIdPrefix(String id) {
        // "a:b:c" gives "b:c"; an id without ':' is returned unchanged.
        int sep = id.indexOf(":");
        if (sep != -1) {
            id = id.substring(sep + 1);
        }
        return id;
    }
}
