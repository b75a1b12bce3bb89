/*
 * Percent-encodes a string with Android's Uri.encode, e.g. "a b" becomes "a%20b".
 */
package rs.lib.mp.download;

import android.net.Uri;

public final class UrlEncoder {
    public static final UrlEncoder instance = new UrlEncoder();

    private UrlEncoder() {
    }

    public final String encode(String value) {
        return Uri.encode(value);
    }
}
