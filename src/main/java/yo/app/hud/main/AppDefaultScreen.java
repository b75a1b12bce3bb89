package yo.app.hud.main;

import yo.app.AppController;
import yo.app.phone.screen.AppPhoneScreen;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;

/**
 * The main screen on a tablet: the phone's layout with the classic inspector, which has room for
 * all the weather's lines.
 */
public class AppDefaultScreen extends AppPhoneScreen {
    public AppDefaultScreen(AppController app) {
        super(app);
        name = "AppDefaultScreen";
    }

    @Override
    protected Inspector createInspector() {
        return new ClassicInspector(getApp().getModel().getMomentModel());
    }
}
