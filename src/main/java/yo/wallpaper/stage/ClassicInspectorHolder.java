/*
 * Lazily builds the classic inspector over the wallpaper context's moment model. The inspector is
 * non-interactive, and clipping is allowed only when HostModel.enabled is set.
 */
package yo.wallpaper.stage;

import yo.host.startup.HostModel;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.wallpaper.model.WallpaperContext;

public class ClassicInspectorHolder {
	private ClassicInspector inspector;
	private WallpaperContext context;

	public ClassicInspectorHolder(WallpaperContext context) {
		this.context = context;
	}
	
	/**
	 * Each call builds a new inspector and replaces the stored one. Callers create it only when
	 * getInspector returns null.
	 */
	public ClassicInspector createInspector() {
		inspector = new ClassicInspector(context.getMomentModel());
		inspector.name = "background";
		inspector.allowClip = HostModel.enabled;
		inspector.setInteractive(false);
		return inspector;
	}
	

	public ClassicInspector getInspector() {
		return inspector;
	}

}
