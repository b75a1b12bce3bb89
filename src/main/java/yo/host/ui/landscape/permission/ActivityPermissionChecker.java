/*
 * Answers permission questions for one Activity by passing the stored activity and the permission
 * name to the MemoryInfo helpers. Callers holding a PermissionChecker get grant state and
 * rationale advice without touching the Activity themselves.
 */
package yo.host.ui.landscape.permission;

import android.app.Activity;

import util.MemoryInfo;

public final class ActivityPermissionChecker implements PermissionChecker {
    /**
     * Set once by the constructor and passed to both checks.
     */
    private final Activity activity;

    public ActivityPermissionChecker(Activity activity) {
        this.activity = activity;
    }

    @Override // yo.host.ui.landscape.permission.PermissionChecker
    public boolean isPermissionGranted(String permission) {
        return MemoryInfo.hasPermission(this.activity, permission);
    }

    @Override // yo.host.ui.landscape.permission.PermissionChecker
    public boolean shouldShowRationale(String permission) {
        return MemoryInfo.shouldShowRationale(this.activity, permission);
    }
}
