/*
 * Stand-in for Firebase Dynamic Links' ShortDynamicLink (see FirebaseDynamicLinks): the link made
 * and its preview link.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class ShortDynamicLink {
    private final Uri shortLink;
    private final Uri previewLink;

    ShortDynamicLink(Uri shortLink, Uri previewLink) {
        this.shortLink = shortLink;
        this.previewLink = previewLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }

    public Uri getPreviewLink() {
        return previewLink;
    }

    public static final class Suffix {
        public static final int SHORT = 2;

        private Suffix() {
        }
    }
}
