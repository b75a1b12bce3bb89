package yo.app.hud.header;

import yo.app.header.LandscapeScreen;
import yo.lib.gl.ui.weather.WeatherStatePanel;

/**
 * The HUD's weather state panel: what the weather loading is doing, its errors and a retry.
 */
public class InfoFlowController {
    private final LandscapeScreen screen;
    private final WeatherStatePanel view;

    public InfoFlowController(LandscapeScreen screen) {
        this.screen = screen;
        // the panel initializes itself when it reaches the stage (its init reads the stage's theme)
        view = new WeatherStatePanel(screen.getApp().getModel().getMomentModel());
    }

    public WeatherStatePanel getView() {
        return view;
    }

    /**
     * Centres the panel at the given height.
     */
    public void setViewY(float y) {
        view.validate();
        view.setX((float) Math.floor(screen.getWidth() / 2 - view.getWidth() / 2));
        view.setY(y);
    }

    public void update() {
        view.setVisible(screen.getViewMode() == 0);
    }

    public void dispose() {
        view.dispose();
    }
}
