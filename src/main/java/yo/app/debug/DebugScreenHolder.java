/*
 * Creates the landscape screen that suits the device and places it at the bottom of the stage
 * owned by layer's renderer. layer must be set before show, getRenderer or getRootView is called,
 * because each of them reads through it.
 */
package yo.app.debug;

import app.core.DeviceProfile;
import app.gl.GlRenderer;

import rs.lib.mp.display.Stage;

import yo.app.AppController;
import yo.app.hud.ParallaxSurfaceView;
import yo.app.hud.main.AppDefaultScreen;
import yo.app.phone.screen.AppPhoneScreen;
import yo.app.header.LandscapeScreen;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.tv.hud.AppTabletScreenController;

public class DebugScreenHolder {
	public ParallaxSurfaceView layer;
	private AppController host;
	public WaitScreen waitScreen;
	public LandscapeScreen view;

	public DebugScreenHolder(AppController host) {
		this.host = host;
	}

	/**
	 * Leanback is checked before phone, and a device flagged as neither gets AppDefaultScreen.
	 * Index 0 places the view beneath any existing stage children.
	 */
	public void show() {
		if (DeviceProfile.isLeanback) {
			this.view = new AppTabletScreenController(this.host);
		}
		else if (DeviceProfile.isPhone) {
			this.view = new AppPhoneScreen(this.host);
		}
		else {
			this.view = new AppDefaultScreen(this.host);
		}
		getRootView().addChildAt(this.view, 0);
	}

	/**
	 * view may already be null here, but layer is disposed unconditionally, so it must be
	 * non-null.
	 */
	public void dispose() {
		if (this.view != null) {
			this.view.dispose();
            this.view = null;
		}
		layer.dispose();
		this.layer = null;
	}
	
	public GlRenderer getRenderer() {
		return this.layer.renderer;
	}
	
	public Stage getRootView() {
		return this.layer.renderer.stage;
	}
}
