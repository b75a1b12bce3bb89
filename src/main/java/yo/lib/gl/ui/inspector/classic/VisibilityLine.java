/*
 * Shows the visibility text formatted from the current weather, only while weather is present. The
 * text field is created once and recolored from the host on updates and scheme changes.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.field.TextField;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;

import rs.lib.mp.display.DisplayObject;

public class VisibilityLine extends TabletInspectorLine {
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
        boolean visible = weather.hasWeather;
		myTxt.setVisible(visible);
		// Hidden rows keep their last text; it is only replaced while weather is present.
		if (visible) {
			String txt = TemperatureFormatter.formatVisibility(weather);
			myTxt.setText(txt);
		}
		updateColor();
	}
}
