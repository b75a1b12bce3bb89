/*
 * Shows the dew point formatted from the current weather, hidden when no weather is available; the
 * text field is created once, on the first attach.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.field.TextField;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;

import rs.lib.mp.display.DisplayObject;

public class DewPointLine extends TabletInspectorLine {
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
		// Visibility is set before the text; a hidden line takes no row in the inspector layout.
		myTxt.setVisible(available);

		if (available) {
			String dewPoint = TemperatureFormatter.formatDewPoint(weather);
			myTxt.setText(dewPoint);
		}
		updateColor();
	}
}
