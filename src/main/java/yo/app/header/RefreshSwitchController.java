/*
 * Makes the HUD's refresh button and, on each press, posts a new location request for the app to
 * the main thread, unless the app is disposing. dispose removes the press listener. The button
 * itself is public so the screen can place it.
 */
package yo.app.header;

import app.core.SystemContext;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.app.hud.header.HeaderIconButton;

/**
 * The HUD's round refresh button: a press loads the selected location's weather again.
 */
public class RefreshSwitchController {
    private final LandscapeScreen screen;
    public final HeaderIconButton button;

    private final EventListener<Event> pressListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            SystemContext.requireInstance().controller.post(() -> {
                // A press that is handled after disposal has begun starts no request.
                if (!screen.getApp().isDisposing()) {
                    screen.getApp().startLocationRequest();
                }
                return null;
            });
        }
    };

    public RefreshSwitchController(LandscapeScreen screen) {
        this.screen = screen;
        button = new HeaderIconButton();
        button.name = "refreshButton";
        button.init();
        button.onPress.addListener(pressListener);
    }

    public void dispose() {
        button.onPress.removeListener(pressListener);
    }
}
