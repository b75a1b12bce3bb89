/*
 * Requests runtime permissions for a fragment or an activity and routes the grant results to
 * callbacks keyed by request code. A default callback is registered once per code and serves any
 * number of requests. A per-request callback is stored only when the system dialog must be shown
 * and no default exists, and it is removed when its result arrives. If every permission is already
 * granted, or the device is below API 23, the callback runs at once. The host must pass the
 * system's result to handlePermissionResult.
 */
package yo.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.core.DebugLog;
import rs.lib.mp.Analytics2;
import rs.lib.util.Utils;

/**
 * Handles permission results.
 */
public class PermissionUiController {
	private static final String TAG = "PermissionUiController";
	private Fragment fragment;
	private Activity activity;
	/**
	 * Default callbacks for requests that can be executed again.
	 * Set once.
	 */
	private SparseArray<PermissionResultCallback> defaultCallbacks = new SparseArray<>();
	/**
	 * Callbacks for requests that cannot be repeated.
	 */
	private SparseArray<PermissionResultCallback> requestCallbacks = new SparseArray<>();

	public PermissionUiController(Fragment fragment) {
		this.fragment = fragment;
	}

	public PermissionUiController(Activity activity) {
		this.activity = activity;
	}

	/**
	 * One time registered callback.
	 */
	private void registerCallback(int requestCode, PermissionResultCallback callback) {
		// A second pending request on the same code throws instead of replacing the first
		// callback.
		if (hasCallback(requestCode)) {
			throw new IllegalStateException("Permission is already being requested on this code, requestCode=" + requestCode);
		}
		requestCallbacks.put(requestCode, callback);
	}

	/**
	 * The request map is set to null here, so any later call that reads it fails; do not use the
	 * controller after release.
	 */
	public void release() {
		fragment = null;
		activity = null;
		requestCallbacks.clear();
		requestCallbacks = null;
		defaultCallbacks.clear();
	}

	public Activity getActivity() {
		// The fragment's activity can be null while the fragment is not attached.
		if (fragment != null) {
			return fragment.getActivity();
		}

		return activity;
	}

	public boolean hasDefaultCallback(int requestCode) {
		return defaultCallbacks.get(requestCode) != null;
	}

	public boolean hasCallback(int requestCode) {
		return requestCallbacks.get(requestCode) != null;
	}

	public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		DebugLog.logFormattedTagged(TAG, "onRequestPermissionsResult: code=%d", requestCode);
		// Only the first permission is checked, and grantResults[0] is read on the assumption that
		// the two arrays have equal length.
		if (permissions.length != 0 && "android.permission.ACCESS_FINE_LOCATION".equals(permissions[0])) {
			boolean allowed = grantResults[0] == PackageManager.PERMISSION_GRANTED;
			String event = allowed ? "geo_location_access_allowed" : "geo_location_access_denied";
			Analytics2.logEvent(event, null);
		}

		PermissionResultCallback callback = defaultCallbacks.get(requestCode);
		PermissionResultCallback requestCallback = requestCallbacks.get(requestCode);
		// A result with no callback under either map throws, so every code must be registered
		// before the request.
		if (requestCallback == null && callback == null) {
			throw new IllegalStateException("callback not found for code, requestCode=" + requestCode);
		}
		// The per-request callback takes precedence and is removed so it runs once; the default
		// callback stays for later requests.
		if (requestCallback != null) {
			requestCallbacks.remove(requestCode);
			callback = requestCallback;
		}
		callback.onResult(grantResults);
	}

	/**
	 * Registers the default callback for the request code, used by {@link #requestPermissions(int, String[])}.
	 */
	public void setDefaultCallback(int requestCode, PermissionResultCallback callback) {
		// Each code may hold either a default or a per-request callback, never both, and never
		// twice.
		if (defaultCallbacks.get(requestCode) != null) {
			throw new IllegalArgumentException("Default callback already registered for " + requestCode);
		}
		if (requestCallbacks.get(requestCode) != null) {
			throw new IllegalArgumentException("Callback already registered for " + requestCode);
		}
		defaultCallbacks.put(requestCode, callback);
	}

	public void requestPermissions(int requestCode, String[] permissions) {
		DebugLog.logFormattedTagged(TAG, "requestPermissions: code=%d, perm=%s", requestCode, Utils.listToString(permissions));
		PermissionResultCallback callback = defaultCallbacks.get(requestCode);
		if (callback == null) {
			throw new IllegalStateException("No default callback for request code " + requestCode);
		}

		requestPermissionsWithCallback(requestCode, permissions, callback);

	}

	@TargetApi(Build.VERSION_CODES.M)
	public void requestPermissionsWithCallback(int requestCode, String[] perm, PermissionResultCallback callback) {
		DebugLog.logFormattedTagged(TAG, "requestPermissions: code=%d, perm=%s", requestCode, Utils.listToString(perm));
		int[] grantResults = new int[perm.length];

		// Below API 23, permissions are granted at install time, so every entry is reported as
		// PERMISSION_GRANTED without a dialog.
		if (Build.VERSION.SDK_INT < 23){
			for (int i = 0; i < perm.length; i++) {
				grantResults[i] = PackageManager.PERMISSION_GRANTED;
			}
			callback.onResult(grantResults);
			return;
		}

		boolean granted = true;
		for (int i = 0; i < perm.length; i++) {
			String per = perm[i];

			Activity a = activity != null ? activity : fragment.getActivity();
			int code = ContextCompat.checkSelfPermission(a, per);
			grantResults[i] = code;
			// granted stays true only if every check passes. For example, the results [GRANTED,
			// DENIED] give false, and all permissions are requested again.
			granted = granted && code == PackageManager.PERMISSION_GRANTED;
		}

		if (granted) {
			callback.onResult(grantResults);

		} else {
			// When a default exists, nothing is stored, and handlePermissionResult falls back to
			// that default.
			if (defaultCallbacks.get(requestCode) == null) {
				registerCallback(requestCode, callback);
			}
			if (fragment != null) {
				fragment.requestPermissions(perm, requestCode);

			} else {
				activity.requestPermissions(perm, requestCode);
			}
		}
	}
}
