/*
 * Shows the humidity of the current weather as a text line, hidden when the model has no weather.
 * The field is created on the first attach and reused.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.field.TextField;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;

import rs.lib.mp.display.DisplayObject;

public class HumidityLine extends TabletInspectorLine {
	private TextField myTxt;

	@Override
	public void onSchemeChange() {
		updateColor();
	}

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
	public void update() {
		CurrentWeather weather = myHost.getMomentModel().weather;
		boolean hasWeather = weather.hasWeather;
		// Without weather the previous text is left in place but hidden, so the line takes no row
		// in the layout.
		if (hasWeather) {
			String humidity = TemperatureFormatter.formatHumidity(weather);
			myTxt.setText(humidity);
		}
		myTxt.setVisible(hasWeather);
		updateColor();
	}
}
