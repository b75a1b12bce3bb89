/*
 * Adapts the app controller to a dream service. Permission and geo-permission requests are
 * answered as granted without asking, launch mode and UI preparation do nothing, and the stored
 * dream volume is applied before preload. Each dream signal event dispatches the UI-ready signal.
 * The listener is attached in the constructor and detached in dispose.
 */
package yo.daydream;

import android.content.pm.PackageManager;

import rs.lib.mp.x.EventListener;

import yo.app.AppController;
import yo.app.PermissionResultCallback;

public class DaydreamController extends AppController {
	private YoDreamService service;

	public DaydreamController(YoDreamService service) {
		super(service, "daydream");
		this.service = service;
		service.dreamSignal.addListener(eventListener);

	}

	@Override
	public void requestPermissions(String[] permissions, PermissionResultCallback callback) {
		// The reply always holds one granted entry, however many permissions were requested.
		callback.onResult(new int[]{PackageManager.PERMISSION_GRANTED});
	}

	@Override
	public void setLaunchMode(int launchMode) {
		// do nothing
	}

	@Override
	public void dispose() {
		super.dispose();
		service.dreamSignal.removeListener(eventListener);
	}

	@Override
	protected void onAppReady() {
		// nothing more to start once the landscape shows
	}

	protected void prepareUi() {
		// do nothing
	}

	@Override
	protected void onPreload() {
		float volume = DaydreamSettings.getVolume();
		getSoundManager().setVolume(volume);
	}

	@Override
	public void requestGeoPermissions(PermissionResultCallback callback) {
		callback.onResult(new int[]{PackageManager.PERMISSION_GRANTED});
	}

	private final EventListener eventListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			uiReadySignal.dispatchNull();
		}
	};
}
