/*
 * Adds a search icon to the header title's button and opens the location search on a tap of that
 * button. start depends on the title controller's button already existing, and on it being a
 * HeaderLocationButton. dispose detaches the tap listener.
 */
package yo.app.header;

import app.core.SystemContext;
import app.gl.TextureSprite;
import app.main.stage.WeatherSession;

import rs.lib.gl.display.TapListener;

import yo.activity.MainFragment;

/**
 * The search icon at the end of the header's title; a tap on the title opens the location search.
 */
public class HeaderSearchController {
    private final HeaderController header;
    private final TapListener tapListener = new TapListener();

    public HeaderSearchController(HeaderController header) {
        this.header = header;
    }

    public void start() {
        HeaderLocationButton button = (HeaderLocationButton) header.getTitleController().getButton();
        button.searchIcon = new TextureSprite(WeatherSession.current().task.createTextureRegion("ic_search_white_24dp"));
        button.addChild(button.searchIcon);
        // The added icon changes the title's layout, so the button is laid out again.
        button.invalidate();
        // The tap posts to the main thread, where the fragment is read. A missing fragment skips
        // the search.
        tapListener.attach(button, e -> SystemContext.requireInstance().controller.post(() -> {
            MainFragment fragment = (MainFragment) header.getApp().getFragment();
            if (fragment != null) {
                fragment.openLocationSearch();
            }
            return null;
        }));
    }

    public void dispose() {
        tapListener.detach();
    }
}
