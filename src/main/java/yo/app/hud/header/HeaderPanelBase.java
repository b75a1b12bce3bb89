package yo.app.hud.header;

import yo.app.header.LandscapePanel;
import yo.lib.gl.stage.YoStage;

/**
 * The landscape panel as the main screen's HUD shows it (loading progress, errors and retry); the
 * skin gives it its tile background.
 */
public class HeaderPanelBase extends LandscapePanel {
    public HeaderPanelBase(YoStage stage) {
        super(stage);
    }
}
