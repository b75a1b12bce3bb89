/*
 * Records in onCreate whether the host's async resources were ready, and builds its view and runs
 * doDestroy only in that case; otherwise onCreateView returns no view. The host is cast to
 * AsyncResourcesOwner, so it must implement it. onAttached is dispatched on each attach, and its
 * listeners are removed in onDestroy.
 */
package app.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.core.DebugLog;
import app.event.Signal;

public abstract class BaseFragment extends Fragment {
	public static boolean DEBUG_LIFECYCLE = false;

	/**
	 * A snapshot taken once in onCreate and never refreshed, so readiness that arrives later does
	 * not give this instance a view.
	 */
	private boolean myIsReady;

	public abstract View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	/**
	 * BaseActivity removes a restored instance in its container when this returns false.
	 */
	protected boolean canRestore () {
		return true;
	}
	public void doDestroy() {
	}
	/**
	 * Return true to consume the press; BaseActivity asks only the fragment in its container.
	 */
	public boolean doBackPressed() {
		return false;
	}

	private boolean myLogsEnabled = true;
	private String LOG_TAG = getClass().getSimpleName();

	/**
	 * Dispatched with this fragment on every onAttach; onDestroy removes its listeners.
	 */
	public Signal<Fragment> onAttached = new Signal<Fragment>();
	/**
	 * Applied through setHasOptionsMenu only when the view is created, so it must be set before
	 * onCreateView.
	 */
	private boolean myOptionsMenuEnabled;

	/**
	 * Returns false while detached; a host that is not an AsyncResourcesOwner makes the cast
	 * throw.
	 */
	private boolean isActivityReady() {
		AsyncResourcesOwner host = (AsyncResourcesOwner)getActivity();
		// Like BaseActivity, a null timer here counts as ready.
		return host != null && (host.getAsyncResources() == null || host.getAsyncResources().isActive());
	}

	/**
	 * Searches the activity's whole view tree, not just this fragment's view, and throws a
	 * NullPointerException while detached.
	 */
	protected <T extends View> T findViewById(int viewId) {
		return getActivity().findViewById(viewId);
	}
	protected void finishWithResult(int resultCode, Intent intent) {
		final Activity localActivity = getActivity();
		localActivity.setResult(resultCode, intent);
		localActivity.finish();
	}

	protected Intent getIntent() {
		return getActivity().getIntent();
	}
	public String getLogTag() {
		return LOG_TAG;
	}
	protected MenuInflater getMenuInflater() {
		return getActivity().getMenuInflater();
	}

	protected void invalidateOptionsMenu() {
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (DEBUG_LIFECYCLE) DebugLog.logTagged(LOG_TAG, "onAttach");
		onAttached.dispatch(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUG_LIFECYCLE) DebugLog.logTagged(LOG_TAG, "onCreate");
		myIsReady = isActivityReady();
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (DEBUG_LIFECYCLE) DebugLog.logFormattedTagged(LOG_TAG, "onCreateView: myIsReady=%b", myIsReady);
		
		View v = null;
		// When not ready, the fragment has no view and doCreateView is never called.
		if (myIsReady) {
			setHasOptionsMenu(myOptionsMenuEnabled);
			v = doCreateView(inflater, container, savedInstanceState);
		}

		return v;
	}

	@Override
	public final void onDestroy() {
		if (DEBUG_LIFECYCLE) DebugLog.logFormattedTagged(LOG_TAG, "onDestroy: myIsReady=%b", myIsReady);
		
		// doDestroy runs only for an instance that was ready, matching the instances whose view
		// was built.
		if (myIsReady) doDestroy();
		onAttached.removeAll();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		if (DEBUG_LIFECYCLE) DebugLog.logTagged(LOG_TAG, "onPause");
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (DEBUG_LIFECYCLE) DebugLog.logTagged(LOG_TAG, "onResume");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (DEBUG_LIFECYCLE) DebugLog.logTagged(LOG_TAG, "onStart");
	}

	@Override
	public void onStop() {
		if (DEBUG_LIFECYCLE) DebugLog.logTagged(LOG_TAG, "onStop");
		
		super.onStop();
	}

	/**
	 * Replaces the tag used by the lifecycle log lines.
	 */
	protected void setLogTag(String tag) {
		LOG_TAG = tag;
	}

	protected void setLogsEnabled(boolean value) {
		this.myLogsEnabled = value;
	}
	public void setOptionsMenuEnabled(boolean value) {
		myOptionsMenuEnabled = value;
	}
	protected void setTitle(String value) {
		getActivity().setTitle(value);
	}
}
