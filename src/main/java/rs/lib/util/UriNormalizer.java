package rs.lib.util;

import android.net.Uri;

/**
 * Decodes the escapes of a URI text ("%3A" as ":"), so texts of the same URI compare equal.
 */
public final class UriNormalizer {
    public static final UriNormalizer INSTANCE = new UriNormalizer();

    private UriNormalizer() {
    }

    public String normalize(String uri) {
        return Uri.decode(uri);
    }
}
