package yo.app.hud.header;

import rs.lib.mp.display.DisplayObjectContainer;

import yo.app.AppController;
import yo.lib.gl.ui.timeBar.TimeBar;

/**
 * The HUD's time bar: the hours of the selected day, whose cursor sets the moment shown.
 */
public class TimeBarController {
    private final AppController app;
    private TimeBar view;
    private MomentLink momentLink;
    /**
     * Holds the time bar; the folder transition turns its touches off.
     */
    public final DisplayObjectContainer container = new DisplayObjectContainer();

    public TimeBarController(AppController app) {
        this.app = app;
    }

    public TimeBar requestView() {
        if (view == null) {
            // the bar initializes itself when it reaches the stage (its init reads the stage's theme)
            view = new TimeBar(app.getModel().getLocation(), app.getModel().getMomentModel());
            momentLink = new MomentLink(view.getMomentModel().moment, view.getMoment());
            container.addChild(view);
        }
        return view;
    }

    public DisplayObjectContainer getContainer() {
        return container;
    }

    public void dispose() {
        if (view != null) {
            momentLink.dispose();
            view.dispose();
            view = null;
        }
    }
}
