/*
 * Shows a description of the current weather as one text line, hidden when the model has no
 * weather. The field is created on the first attach and kept, and update needs it to exist.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.field.TextField;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;
import app.core.weather.model.current.item.SkyCover;

import rs.lib.mp.display.DisplayObject;

public class DescriptionLine extends TabletInspectorLine {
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
		SkyCover sky = weather.sky.cover;
		boolean hasWeather = weather.hasWeather;
		// Without weather the old text stays but the field is hidden, so the inspector layout
		// gives it no row.
		if (hasWeather) {
			String value = TemperatureFormatter.describe(weather);
			myTxt.setText(value);
		}

		myTxt.setVisible(hasWeather);
		updateColor();
	}
}
