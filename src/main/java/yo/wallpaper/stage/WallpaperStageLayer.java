/*
 * The landscape panel used as the wallpaper's scene layer. It starts hidden whenever Flags.enabled
 * is false.
 */
package yo.wallpaper.stage;

import rs.lib.mp.Flags;
import yo.app.header.LandscapePanel;
import yo.lib.gl.stage.YoStage;

public class WallpaperStageLayer extends LandscapePanel {
	public WallpaperStageLayer(YoStage stage) {
		super(stage);
		if (!Flags.enabled) {
			hidden = true;
		}
	}
}
