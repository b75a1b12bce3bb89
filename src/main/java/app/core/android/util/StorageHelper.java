package app.core.android.util;

import android.content.Context;
import android.net.Uri;

/**
 * The device's primary shared storage as the documents provider names it.
 */
public final class StorageHelper {
    private static final Uri PRIMARY_ROOT = Uri.parse("content://com.android.externalstorage.documents/root/primary");

    private StorageHelper() {
    }

    /** The root of the primary storage, where the app asks for access to its folder. */
    public static Uri getDefaultRoot() {
        return PRIMARY_ROOT;
    }

    /** The storage the app keeps its landscapes on: the primary one. */
    public static Uri getStorageUri(Context context) {
        return PRIMARY_ROOT;
    }
}
