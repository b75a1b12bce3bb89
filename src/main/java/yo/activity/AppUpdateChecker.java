package yo.activity;

import rs.lib.mp.RsError;

/**
 * Stand-in for the app store's in-app update service, which is not rebuilt here: it always answers
 * that no update is available.
 */
public class AppUpdateChecker {
    public interface Callback {
        void onResult(RsError error);
    }

    public void checkForUpdate(int requestCode, Callback callback) {
        callback.onResult(new RsError("updateNotAvailable", "No update available"));
    }
}
