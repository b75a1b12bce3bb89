/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links, which Maven Central
 * does not serve), with only the members the app calls. Google's link service can't be reached
 * here, so a "short" link is the long dynamic link that the same service also accepts, built on the
 * device: <domain prefix>/?link=<deep link>&amv=<minimum version>&ibi=<iOS bundle>.
 */
package com.google.firebase.dynamiclinks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
