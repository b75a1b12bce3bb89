package yo.app.hud.header;

import yo.app.AppController;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;

/**
 * The HUD's forecast panel: a tile for each day of the selected location's forecast.
 */
public class ForecastPanelController {
    private final AppController app;
    private ForecastPanel panel;

    public ForecastPanelController(AppController app) {
        this.app = app;
    }

    public ForecastPanel requestView() {
        if (panel == null) {
            panel = new ForecastPanel(app.getModel().getLocation());
            panel.init();
        }
        return panel;
    }

    public ForecastPanel getView() {
        return requestView();
    }

    public ForecastPanel getPanel() {
        return requestView();
    }

    public void dispose() {
        if (panel != null) {
            panel.dispose();
            panel = null;
        }
    }
}
