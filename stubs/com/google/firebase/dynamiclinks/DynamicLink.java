/*
 * Stand-in for Firebase Dynamic Links' DynamicLink (see FirebaseDynamicLinks): the builder of a
 * link, which it makes on the device.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            this.domainUriPrefix = prefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.androidParameters = parameters;
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            this.iosParameters = parameters;
            return this;
        }

        /**
         * Fails when the link or the domain prefix is missing, as the service does.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            // The suffix is ignored, so every option gives the same link; the library sends it to
            // the service to choose a short or unguessable path.
            if (link == null || domainUriPrefix == null) {
                return Tasks.forException(new IllegalArgumentException("link and domain prefix are required"));
            }
            Uri.Builder builder = Uri.parse(domainUriPrefix).buildUpon().appendQueryParameter("link", link.toString());
            if (androidParameters != null && androidParameters.minimumVersion > 0) {
                builder.appendQueryParameter("amv", String.valueOf(androidParameters.minimumVersion));
            }
            if (iosParameters != null) {
                builder.appendQueryParameter("ibi", iosParameters.bundleId);
            }
            Uri shortLink = builder.build();
            // The task is already complete here, where the library's finishes only after the
            // service answers.
            return Tasks.forResult(new ShortDynamicLink(shortLink, shortLink.buildUpon().appendQueryParameter("d", "1").build()));
        }
    }

    public static final class AndroidParameters {
        final int minimumVersion;

        private AndroidParameters(int minimumVersion) {
            this.minimumVersion = minimumVersion;
        }

        public static final class Builder {
            private int minimumVersion;

            public Builder setMinimumVersion(int version) {
                this.minimumVersion = version;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(minimumVersion);
            }
        }
    }

    public static final class IosParameters {
        final String bundleId;

        private IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static final class Builder {
            private final String bundleId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public IosParameters build() {
                return new IosParameters(bundleId);
            }
        }
    }
}
