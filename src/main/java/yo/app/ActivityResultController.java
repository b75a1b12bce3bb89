/*
 * Starts other activities for a result and routes each returned result to listeners. A result
 * first goes to a per-code callback registered with setCallback. Otherwise it is sent through
 * resultEvent, but only if its code matches this controller's own request code. Listeners on
 * resultEvent are dropped after every dispatch, so they must be added again before each launch.
 * Per-code callbacks stay until reset. A launch that finds no handler is logged and shown as a
 * short toast instead of throwing.
 */
package yo.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.DebugLog;
import app.event.Signal;
import rs.lib.mp.x.EventListener;

public class ActivityResultController {
	private static final String TAG = "ActivityResultController";
	/**
	 * Default code used by startFromActivity and startWithDefaultCode unless the second
	 * constructor sets another.
	 */
	private int requestCode = 17;
	public Signal<ActivityResultEvent> resultEvent = new Signal<>();
	private SparseArray<EventListener<ActivityResultEvent>> requestCallbacks = new SparseArray<>();

	public ActivityResultController() {
	}

	public ActivityResultController(int requestCode) {
		this.requestCode = requestCode;
	}

	private static ActivityResultEvent createEvent(int requestCode, int code, Intent res, Object... args) {
		ActivityResultEvent e = new ActivityResultEvent();
		e.requestCode = requestCode;
		e.resultData = res;
		// resultOk is true only for RESULT_OK; any other code, such as a cancel, keeps its raw
		// value in resultCode.
		e.resultOk = Activity.RESULT_OK == code;
		e.args = args;
		e.resultCode = code;

		return e;
	}

	private void dispatchResult(int requestCode, int code, Intent res, Object... args) {
		ActivityResultEvent e = createEvent(requestCode, code, res, args);
		resultEvent.dispatch(e);
		// Clearing after the dispatch makes every resultEvent listener fire at most once.
		resultEvent.removeAll();
	}

	public void reset() {
		resultEvent.removeAll();
		requestCallbacks.clear();
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data, Object... args) {
		DebugLog.logFormat(TAG, "onActivityResult: code=%d, result=%d, data=%s", requestCode, resultCode, data);
		// A per-code callback wins even when the code equals this controller's own code. It is not
		// removed, so it fires again for every later result with that code.
		if (requestCallbacks.get(requestCode) != null) {
			requestCallbacks.get(requestCode).onEvent(createEvent(requestCode, resultCode, data, args));
			return true;
		}

		// Returning false tells the caller that this controller did not handle the result.
		if (requestCode != this.requestCode) return false;

		dispatchResult(requestCode, resultCode, data, args);
		return true;
	}

	public void setCallback(int requestCode, EventListener<ActivityResultEvent> callback) {
        requestCallbacks.put(requestCode, callback);
    }

	public void startFromFragment(int requestCode, Fragment fragment, Intent intent) {
		DebugLog.logFormat(TAG, "start: code=%d, %s", requestCode, intent);
		try {
			fragment.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			DebugLog.logThrowable(e);
			// For example, an intent with action android.intent.action.VIEW gives "No activity or
			// application found to handle: android.intent.action.VIEW".
			String s = "No activity or application found to handle";
			if (intent.getAction() != null) {
				s += ": " + intent.getAction();
			} else {
				s += " the intent";
			}
			Toast.makeText(fragment.getActivity(), s, Toast.LENGTH_SHORT).show();
		}
	}

	public void startFromActivity(Activity activity, Intent intent) {
		// Logs the controller's own code, because this path always launches with it.
		DebugLog.logFormat(TAG, "start: code=%d, %s", requestCode, intent);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			DebugLog.logThrowable(e);
			String s = "No activity or application found to handle";
			if (intent.getAction() != null) {
				s += ": " + intent.getAction();
			} else {
				s += " the intent";
			}
			Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
		}
	}

	public void startWithDefaultCode(Fragment fragment, Intent intent) {
		startFromFragment(requestCode, fragment, intent);
	}

	public static class ActivityResultEvent {
		public Intent resultData;
		public int requestCode;
		public boolean resultOk;
		public Object[] args;
		public int resultCode;
	}
}
