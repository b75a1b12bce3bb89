/*
 * Bundles a wallpaper's view controller, GL stage host, wait screen and surface listener. dispose
 * disposes the view before the stage host and clears the references. Both dispose and getModel
 * require the stage host to be non-null.
 */
package yo.wallpaper.stage;

import rs.lib.gl.GlStageHost;
import rs.lib.gl.surface.SurfaceListener;
import rs.lib.mp.display.Stage;
import yo.lib.gl.ui.screen.wait.WaitScreen;

public class ViewHolder {
	public BaseWallpaperViewController view;

	public WaitScreen waitScreen;

	public GlStageHost stage;

	public SurfaceListener listener;

	public void dispose() {
		if (view != null) {
			view.dispose();
			view = null;
		}

		stage.dispose();
		stage = null;
		waitScreen = null;
	}

	public Stage getModel () {
		return stage.stage;
	}


}
