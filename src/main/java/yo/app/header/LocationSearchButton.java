/*
 * A button with a search icon and the selected location's name; a tap dispatches onAction with no
 * event object. The name is read on the main thread, first in the constructor and again on each
 * change event of the location model. It is then set on the label on the app's thread controller.
 * Colours and alpha are looked up in the stage's ViewHost under the keys alphaName and colorName
 * each time the button lays out. doDispose detaches the tap listener and the change listener.
 */
package yo.app.header;

import app.core.SystemContext;
import app.event.Signal;
import app.gl.TextureSprite;
import app.main.stage.WeatherSession;
import app.text.field.TextField;

import rs.lib.gl.button.Button;
import rs.lib.gl.button.HighlightOverlay;
import rs.lib.gl.display.Container;
import rs.lib.gl.display.TapListener;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.theme.ViewHost;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.app.AppController;
import yo.lib.mp.model.location.LocationInfo;

/**
 * The button with the selected location's name and a search icon that opens the location search
 * (onAction); it shows "Search" while no location is known. Its colours come from the scheme keys
 * the skin names.
 */
public class LocationSearchButton extends Button {
    public final Signal<Event> onAction = new Signal<>();
    private final AppController app;
    private final TextField label;
    private final TextureSprite icon;
    private final TapListener tapListener = new TapListener();
    /**
     * These are keys into the stage's ViewHost values and not colours themselves; the setters
     * change them and trigger a new layout.
     */
    private String alphaName = "alpha";
    private String colorName = "color";
    private float targetY = Float.NaN;

    private final EventListener<Event> locationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            SystemContext.requireInstance().controller.post(() -> {
                readLocation();
                return null;
            });
        }
    };

    public LocationSearchButton(AppController app) {
        // A horizontal layout places the children in the order they are added: the icon first,
        // then the label.
        super(new Container(new HorizontalLayout()));
        this.app = app;
        name = "locationSearchButton";
        ViewHost host = app.getStageView().getRootView().getDisplayController();
        label = new TextField(host.getTheme().getMediumFontStyle());
        icon = new TextureSprite(WeatherSession.current().task.createTextureRegion("ic_search_white_24dp"));
        getContent().addChild(icon);
        getContent().addChild(label);
        // The padding is 12 units times the host's scale, so on a host with scale 2 it is 24 on
        // each side.
        paddingLeft = paddingRight = 12 * host.scale;
        tapListener.attach(this, e -> onAction.dispatch(null));
        // The listener is added before the first read is posted, so a change that comes in between
        // is not missed.
        app.getModel().getLocation().changeEvent.addListener(locationListener);
        SystemContext.requireInstance().controller.post(() -> {
            readLocation();
            return null;
        });
    }

    private void readLocation() {
        // A read posted before disposal started does nothing once the app is disposing.
        if (app.isDisposing()) {
            return;
        }
        LocationInfo info = app.getModel().getLocation().getMainInfo();
        // Falls back to the translated "Search" when there is no main info or the info has no
        // name.
        String text = info != null && info.getNameOrServerName() != null ? info.getNameOrServerName() : LocaleStrings.translate("Search");
        // The text is computed here on the main thread and applied to the label through the app's
        // thread controller. invalidate then lays the button out again for the new width.
        app.getThreadController().post(() -> {
            label.setText(text);
            invalidate();
            return null;
        });
    }

    public void setAlphaName(String value) {
        alphaName = value;
        // invalidate makes the next doLayout read the value stored under the new key.
        invalidate();
    }

    public void setColorName(String value) {
        colorName = value;
        invalidate();
    }

    /**
     * The button moves to this height.
     */
    public void setTargetY(float y) {
        targetY = y;
        setY(y);
    }

    /**
     * Flashes the skin's highlight to draw the eye, as when no location is known yet.
     */
    public void enterHighlight() {
        // Only a skin that is a HighlightOverlay can flash; with any other skin the call does
        // nothing.
        if (skin instanceof HighlightOverlay) {
            ((HighlightOverlay) skin).startHighlight();
        }
    }

    @Override
    protected void doLayout() {
        // The colour lookups need the stage's ViewHost. Off the stage they are skipped, and the
        // next layout on a stage applies them.
        if (getStage() != null) {
            ViewHost host = getStage().getDisplayController();
            label.setColor(host.getInt(colorName));
            label.setAlpha(host.getFloat(alphaName));
            icon.setColor(host.getInt(colorName));
        }
        super.doLayout();
    }

    @Override
    protected void doDispose() {
        tapListener.detach();
        // The model can already be gone at disposal, so the listener is removed only when it can
        // still be reached.
        if (app.getModel() != null) {
            app.getModel().getLocation().changeEvent.removeListener(locationListener);
        }
        super.doDispose();
    }
}
