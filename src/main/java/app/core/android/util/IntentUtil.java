package app.core.android.util;

import android.content.Intent;

/**
 * Intents the app starts for a result.
 */
public final class IntentUtil {
    private IntentUtil() {
    }

    /**
     * Asks the user to pick a folder (a document tree) for the app's files; the result's data is
     * the tree's uri, which the app keeps access to.
     */
    public static Intent createStorageIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return intent;
    }
}
