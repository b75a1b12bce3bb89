/*
 * Shows the selected location's name as the header's title, with a geo icon while home follows the
 * device's location. Each change event of the location model, and the constructor, posts
 * readLocation to the main thread. readLocation works out the name and a "geo" code there and
 * posts a HeaderLocationAction with this handler to the GL thread. update applies those values to
 * the button. dispose removes the change listener.
 */
package yo.app.header;

import app.core.SystemContext;
import app.gl.TextureSprite;
import app.main.stage.WeatherSession;

import rs.lib.gl.button.Control;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.app.AppController;
import yo.host.HostManager;
import yo.lib.gl.stage.YoStage;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationSelector;

/**
 * The header's title: the selected location's name, with the geo icon while home follows the
 * device's location.
 */
public class HeaderLocationController implements HeaderLocationUpdater.Handler {
    private final AppController app;
    private final HeaderLocationButton button;

    /**
     * The listener only re-posts the read to the main thread, so the model is never read from the
     * thread that raised the event.
     */
    private final EventListener<Event> locationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            SystemContext.requireInstance().controller.post(() -> {
                readLocation();
                return null;
            });
        }
    };

    public HeaderLocationController(AppController app, HeaderView view) {
        this.app = app;
        button = new HeaderLocationButton(view);
        button.name = "headerLocationButton";
        // The geo icon starts hidden and is a child of the button, so update only has to toggle
        // its visibility.
        button.geoLocationIcon = new TextureSprite(WeatherSession.current().task.createTextureRegion("ic_my_location"));
        button.geoLocationIcon.setVisible(false);
        button.addChild(button.geoLocationIcon);
        button.init();
        // empty until the name is read on the main thread
        button.setTitleText("");
        // The listener is added before the first read is posted, so a change that comes in between
        // still causes a read.
        app.getModel().getLocation().changeEvent.addListener(locationListener);
        SystemContext.requireInstance().controller.post(() -> {
            readLocation();
            return null;
        });
    }

    /**
     * Reads the name on the main thread, where the location model lives, and hands it to the GL
     * thread.
     */
    private void readLocation() {
        // A read posted earlier can run after the app has started disposing, so it then does
        // nothing.
        if (app.isDisposing()) {
            return;
        }
        LocationSelector location = app.getModel().getLocation();
        LocationInfo info = location.getMainInfo();
        String name = info != null ? info.getNameOrServerName() : null;
        // With no main info, or an info without a name, the title falls back to the translated
        // "Search".
        if (name == null) {
            name = LocaleStrings.translate("Search");
        }
        // The code is "geo" only when home is selected and the host's location model is enabled;
        // otherwise it is null and update hides the icon.
        String code = location.isHomeSelected() && HostManager.getInstance().getModel().getLocationModel().isEnabled() ? "geo" : null;
        YoStage stage = app.getStageView().view.yostage;
        app.getThreadController().post(new HeaderLocationAction(this, location, name, code, stage));
    }

    @Override
    public void update(LocationSelector location, String locationName, String locationCode, YoStage stage) {
        button.setTitleText(locationName);
        button.geoLocationIcon.setVisible("geo".equals(locationCode));
        // The title's text width can change, so the button is laid out again.
        button.invalidate();
    }

    public Control getButton() {
        return button;
    }

    public void dispose() {
        // The model can already be gone during disposal, so the listener is removed only when it
        // can still be reached.
        LocationSelector location = app.getModel() != null ? app.getModel().getLocation() : null;
        if (location != null) {
            location.changeEvent.removeListener(locationListener);
        }
    }
}
