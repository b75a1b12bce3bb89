package yo.app.hud.header;

import yo.app.header.LandscapeScreen;
import yo.lib.gl.ui.TimeIndicator;

/**
 * The HUD's time indicator: the time of the moment shown; in capture mode it is left out of the
 * picture.
 */
public class TimeIndicatorController {
    private final LandscapeScreen screen;
    private TimeIndicator view;

    public TimeIndicatorController(LandscapeScreen screen) {
        this.screen = screen;
    }

    public TimeIndicator requestView() {
        if (view == null) {
            view = new TimeIndicator(screen.getApp().getModel().getMomentModel().moment);
            view.init();
        }
        return view;
    }

    /**
     * Hidden while the screen captures a screenshot (view mode other than 0).
     */
    public void update() {
        if (view != null) {
            view.setVisible(screen.getViewMode() == 0);
        }
    }

    public void dispose() {
        if (view != null) {
            view.dispose();
            view = null;
        }
    }
}
