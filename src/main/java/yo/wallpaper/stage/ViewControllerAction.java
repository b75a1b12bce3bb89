/*
 * Wraps a view controller as a no-argument function that calls its handleDispose and returns null,
 * so it can be posted to the system controller.
 */
package yo.wallpaper.stage;

import kotlin.jvm.functions.Function0;

public final class ViewControllerAction implements Function0 {
    public final BaseWallpaperViewController controller;

    public ViewControllerAction(BaseWallpaperViewController controller) {
        this.controller = controller;
    }

    @Override
    public final Object invoke() {
        this.controller.handleDispose();
        return null;
    }
}
