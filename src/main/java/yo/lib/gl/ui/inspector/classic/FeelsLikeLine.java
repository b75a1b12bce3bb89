/*
 * Shows the feels-like temperature from the current weather as a text line, hidden while no
 * weather is available. The field is made on the first attach and reused afterwards.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.field.TextField;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;

import rs.lib.mp.display.DisplayObject;

public class FeelsLikeLine extends TabletInspectorLine {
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
		boolean available = weather.hasWeather;
		myTxt.setVisible(available);

		if (available) {
			String feelsLike = TemperatureFormatter.formatFeelsLike(weather);
			myTxt.setText(feelsLike);
		}
		// Color and alpha are reapplied on every update as well as on scheme changes, so new text
		// always carries the current scheme.
		updateColor();
	}
}
