/*
 * Shows a translated "Water" label with the water temperature, and is hidden when there is no
 * weather or no water temperature value. The text field is created on the first attach and reused;
 * update sets the text, then the visibility, then the host's color and alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.field.TextField;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;
import app.weather.common.NumericValue;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;

public class WaterLine extends TabletInspectorLine {
	private TextField myTxt;

    private void updateColor() {
        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;
		myTxt = new TextField(myHost.fontStyle);
		myTxt.alignment = 0;
	}
	
	@Override
	public void doDetach() {
	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}
	
	@Override
	public void update() {
        CurrentWeather weather = myHost.getMomentModel().weather;
        NumericValue temperature = weather.water.temperature;
        // Both conditions must hold. Weather with no water reading hides the row and leaves the
        // previous text unchanged.
        boolean visible = weather.hasWeather && temperature.hasValue();

        if (visible) {
            // The whole weather is passed along with the value, with both flags false as in
            // TemperatureLine.
            String text = LocaleStrings.translate("Water") + " " + TemperatureFormatter.formatTemperatureValue(weather, temperature, false, false);
            myTxt.setText(text);
        }

        myTxt.setVisible(visible);
		updateColor();
	}

}
