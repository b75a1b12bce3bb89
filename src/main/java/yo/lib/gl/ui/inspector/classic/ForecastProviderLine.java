/*
 * A left-aligned text button naming the forecast provider of the current location's landscape. The
 * button is built in the constructor using the stage UI scale, gets the host's small font on
 * attach, and has its label rewritten on each update.
 */
package yo.lib.gl.ui.inspector.classic;

import app.gl.GlStage;

import app.weather.current.TemperatureFormatter;

import rs.lib.gl.button.Button2;
import rs.lib.mp.display.DisplayObject;

public class ForecastProviderLine extends TabletInspectorLine {
    private Button2 myButton;

    public ForecastProviderLine() {
        float scale = GlStage.Companion.getInstance().getUiManager().scale;
        myButton = new Button2();
        ((DisplayObject) myButton).name = "yo-transparent-button";
        myButton.init();
        myButton.touchEnabled = true;
        myButton.setAlignment(Button2.ALIGN_LEFT);
        myButton.setAlphaKey("alpha");
        myButton.setColorKey("color");
        myButton.setPaddingTop(1 * scale);
        myButton.setPaddingBottom(1 * scale);
        myButton.setPaddingLeft(1 * scale);
        myButton.setPaddingRight(1 * scale);
        // Zero minimum size lets the button shrink to its label, while a minTouchHeight of 50 *
        // scale keeps a taller tap area, e.g. 100 pixels at scale 2.
        myButton.setMinHeight(0);
        myButton.setMinWidth(0);
        myButton.minTouchHeight = 50 * scale;
    }

    @Override
    public void doAttach() {
        myButton.fontStyle = myHost.smallFontStyle;
    }

    @Override
    public void doDetach() {
    }

    @Override
    public DisplayObject getView() {
        return myButton;
    }

    @Override
    public void update() {
        String providerId = myHost.getMomentModel().location.landscape.forecastProvider.getProviderId();
        // A missing id falls back to "default" before formatting; validate then resizes the button
        // to the new label.
        if (providerId == null) providerId = "default";
        String providerName = TemperatureFormatter.formatForecastProvider(providerId);
        myButton.getOrCreateLabel().setText(providerName);
        myButton.validate();
    }
}
