/*
 * Names the intent extras that notifications carry, and recognises a notification intent as one
 * with action MAIN and an origin extra equal to "firebase-notification". safeEquals lets a missing
 * origin extra simply give false.
 */
package yo.activity;

import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.util.CommonUtils;

public final class NotificationExtras {

    public static final NotificationExtras INSTANCE = new NotificationExtras();

    public static final String TITLE_EXTRA = "title";
    public static final String MESSAGE_EXTRA = "message";
    public static final String ID_EXTRA = "id";
    public static final String ORIGIN_EXTRA = "origin";
    public static final String FIREBASE_ORIGIN = "firebase-notification";

    public static final boolean isFirebaseNotification(Intent intent) {
        return Intrinsics.areEqual("android.intent.action.MAIN", intent.getAction()) && CommonUtils.safeEquals(intent.getStringExtra(ORIGIN_EXTRA), FIREBASE_ORIGIN);
    }

    private NotificationExtras() {
    }
}
