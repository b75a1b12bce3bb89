/*
 * Shows the moment's chance of precipitation as a non-interactive transparent button labelled with
 * a translated word and a whole percentage. The constructor subscribes to the moment model's
 * changes and runs update at once, and each change runs update again, which sets the text and the
 * visibility from the current weather and the screen's view mode. dispose must be called to remove
 * that subscription.
 */
package yo.app.hud.header;

import rs.lib.gl.button.Button2;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.app.header.LandscapeScreen;
import yo.lib.model.location.moment.MomentModel;

/**
 * The chance of precipitation for the moment shown, under the HUD's controls; hidden when the
 * weather gives none.
 */
public class PrecipitationChanceController {
    private final LandscapeScreen screen;
    public final Button2 view;

    private final EventListener<Event> momentListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            update();
        }
    };

    public PrecipitationChanceController(LandscapeScreen screen) {
        this.screen = screen;
        view = new Button2();
        view.name = "yo-transparent-button";
        view.setInteractive(false);
        view.init();
        getMomentModel().onChange.addListener(momentListener);
        update();
    }

    private MomentModel getMomentModel() {
        return screen.getApp().getModel().getMomentModel();
    }

    public Button2 getView() {
        return view;
    }

    public void update() {
        MomentModel model = getMomentModel();
        float chance = model.weather.sky.precipitation.chance;
        boolean visible = model.weather.hasWeather && !Float.isNaN(chance) && screen.getViewMode() == 0;
        if (visible) {
            // A chance of 0.37 gives Math.round(37.0) = 37, so the label reads "Precipitation
            // 37%"; while hidden, the old text is kept.
            view.setLabelText(LocaleStrings.translate("Precipitation") + " " + Math.round(chance * 100) + "%");
        }
        view.setVisible(visible);
    }

    public void dispose() {
        getMomentModel().onChange.removeListener(momentListener);
    }
}
