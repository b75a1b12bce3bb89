/*
 * Receives the grant result codes, one for each requested permission, in request order.
 */
package yo.app;

public abstract class PermissionResultCallback {
	public abstract void onResult(int[] results);
}
