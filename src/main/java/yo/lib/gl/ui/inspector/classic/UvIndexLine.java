/*
 * Shows "UV index" followed by the integer value, and is hidden when there is no weather or no UV
 * value.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.field.TextField;

import app.weather.current.CurrentWeather;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;

public class UvIndexLine extends TabletInspectorLine {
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
		// When the row is hidden, the old text stays in the field unseen. The color is refreshed
		// in both cases.
		boolean visible = weather.hasWeather && weather.uvIndex.hasValue();
		myTxt.setVisible(visible);
		if (visible) {
			int value = weather.uvIndex.value;
			String txt = LocaleStrings.translate("UV index") + " " + value;
			myTxt.setText(txt);
		}
		updateColor();
	}
}
