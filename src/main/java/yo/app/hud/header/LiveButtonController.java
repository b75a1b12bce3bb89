package yo.app.hud.header;

import rs.lib.gl.button.Button2;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.app.AppController;
import yo.app.header.LandscapeScreen;
import yo.lib.model.location.moment.MomentModel;

/**
 * The "Live" label of the HUD, and beside it the button that brings a moment set on the time bar
 * back to live; the button shows only while the moment is not live.
 */
public class LiveButtonController {
    private final LandscapeScreen screen;
    public final Button2 button;
    public final Button2 label;
    private float labelX;
    private float buttonX;

    private final EventListener<Event> momentListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            update();
        }
    };

    private final EventListener<Event> pressListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            screen.getApp().getMomentController().goLive();
        }
    };

    public LiveButtonController(LandscapeScreen screen) {
        this.screen = screen;
        button = new Button2();
        button.name = "live-button";
        button.init();
        button.setLabelText(LocaleStrings.translate("Live"));
        button.onPress.addListener(pressListener);
        label = new Button2();
        label.name = "yo-transparent-button";
        label.setInteractive(false);
        label.init();
        label.setLabelText(LocaleStrings.translate("Live"));
        getMomentModel().onChange.addListener(momentListener);
        update();
    }

    private MomentModel getMomentModel() {
        return screen.getApp().getModel().getMomentModel();
    }

    /**
     * The "Live" label, which moves down with the inspector's folder on phones.
     */
    public Button2 getView() {
        return label;
    }

    public void setLabelX(float x) {
        labelX = x;
    }

    public void setButtonX(float x) {
        buttonX = x;
    }

    public void layoutViews() {
        label.setX(labelX);
        button.validate();
        button.setX(buttonX);
        button.setY(label.getY() + label.getHeight() / 2 - button.getHeight() / 2);
    }

    /**
     * A live moment shows the label; a moment set by hand shows the button instead.
     */
    public void update() {
        boolean live = getMomentModel().moment.isLive();
        boolean capturing = screen.getViewMode() != 0;
        label.setVisible(live && !capturing);
        button.setVisible(!live && !capturing);
    }

    public void dispose() {
        getMomentModel().onChange.removeListener(momentListener);
        button.onPress.removeListener(pressListener);
    }
}
