/*
 * A PermissionChecker with fixed answers: every permission reads as not granted and as needing a
 * rationale, whatever name is passed.
 */
package yo.host.ui.landscape.permission;

public final class NullPermissionChecker implements PermissionChecker {
    @Override // yo.host.ui.landscape.permission.PermissionChecker
    public boolean isPermissionGranted(String permission) {
        return false;
    }

    @Override // yo.host.ui.landscape.permission.PermissionChecker
    public boolean shouldShowRationale(String permission) {
        return true;
    }
}
