/*
 * Lazily builds the phone inspector over the wallpaper context's moment model. The inspector is
 * non-interactive and has its crumb bar hidden, with clipping allowed only when HostModel.enabled
 * is set.
 */
package yo.wallpaper.stage;

import yo.host.startup.HostModel;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.wallpaper.model.WallpaperContext;

public class PhoneInspectorHolder {
	private PhoneInspector inspector;
	private WallpaperContext context;

	public PhoneInspectorHolder(WallpaperContext context) {
		this.context = context;
	}
	
	/**
	 * Each call builds a new inspector and replaces the stored one. Callers create it only when
	 * getInspector returns null.
	 */
	public PhoneInspector createInspector() {
		inspector = new PhoneInspector(context.getMomentModel());
		inspector.name = "background";
		inspector.allowClip = HostModel.enabled;
		inspector.setInteractive(false);
		inspector.setCrumbBarVisible(false);
		return inspector;
	}
	

	public PhoneInspector getInspector() {
		return inspector;
	}

}
