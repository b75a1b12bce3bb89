package yo.app.hud.header;

import yo.app.AppController;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;

/**
 * The HUD's forecast panel: a tile for each day of the selected location's forecast.
 */
public class ForecastPanelController {
    private final AppController app;
    private ForecastPanel panel;
    private MomentLink momentLink;

    public ForecastPanelController(AppController app) {
        this.app = app;
    }

    public ForecastPanel requestView() {
        if (panel == null) {
            // the panel initializes itself when it reaches the stage (its init reads the stage's theme)
            panel = new ForecastPanel(app.getModel().getLocation());
            momentLink = new MomentLink(app.getModel().getMomentModel().moment, panel.getMoment());
        }
        return panel;
    }

    public void dispose() {
        if (panel != null) {
            momentLink.dispose();
            panel.dispose();
            panel = null;
        }
    }
}
