/*
 * Binds the app controller to a TV fragment. It takes the fragment's activity and view, turns each
 * post-layout callback of the fragment into a uiReadySignal dispatch, and hands permission
 * requests to the fragment. The layout listener added in the constructor is removed in dispose
 * before the base disposal runs.
 */
package yo.tv;

import rs.lib.mp.x.EventListener;

import yo.app.AppController;
import yo.app.PermissionResultCallback;
import yo.host.nav.UnlockNavigator;

public class AppTv extends AppController {

	public AppTv(TvFragment fragment) {
		super(fragment.getActivity(), "tvApp");
		this.fragment = fragment;
		this.contentView = fragment.getView();
		// Registered so that uiReadySignal fires after layout. It is removed in dispose.
		fragment.postLayoutCallbacks.addListener(eventListener);
	}

	@Override
	protected void onAppReady() {
		// the TV fragment follows the app's signals itself
	}

	protected void prepareUi() {
	}

	@Override
	public void requestPermissions(String[] permissions, final PermissionResultCallback callback) {
		((TvFragment) fragment).requestPermissionsWithCallback(permissions, callback);
	}

	@Override
	public void dispose() {
		((TvFragment) fragment).postLayoutCallbacks.removeListener(eventListener);
		super.dispose();
	}

	private final EventListener eventListener = new EventListener() {

		@Override
		public void onEvent(Object event) {
			uiReadySignal.dispatchNull();
		}
	};

	@Override
	public void setLaunchMode(int launchMode) {
		// Ignores launchMode and opens the store listing from the fragment's activity.
		UnlockNavigator.openStoreListing(fragment.getActivity());
	}

	@Override
	public void requestGeoPermissions(final PermissionResultCallback callback) {
		((TvFragment) fragment).requestStoragePermission(callback);
	}
}
