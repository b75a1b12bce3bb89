/*
 * Contract for asking whether a named permission is granted and whether a rationale should be
 * shown.
 */
package yo.host.ui.landscape.permission;

public interface PermissionChecker {
    boolean isPermissionGranted(String permission);

    boolean shouldShowRationale(String permission);
}
