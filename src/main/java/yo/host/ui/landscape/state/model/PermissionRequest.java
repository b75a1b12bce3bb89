/*
 * Carries the permissions to ask for, a request code, a title and the callback that takes the
 * result.
 */
package yo.host.ui.landscape.state.model;

import yo.app.PermissionResultCallback;

public final class PermissionRequest {
    public PermissionResultCallback host;
    public String[] permissions;
    public int requestCode;
    public boolean granted;
    public String title;

    public PermissionRequest(String[] permissions) {
        this.permissions = permissions;
        // granted starts true, while the other fields are left for the caller to fill.
        this.granted = true;
    }
}
