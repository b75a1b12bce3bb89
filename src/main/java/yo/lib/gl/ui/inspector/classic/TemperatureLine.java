/*
 * Shows the current temperature on its own in the host's temperature font. The text field is
 * created on the first attach and reused afterwards. Each update refreshes the text from the
 * moment model's weather and reapplies the color, as scheme changes also do.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.field.TextField;

import app.weather.current.TemperatureFormatter;

import rs.lib.mp.display.DisplayObject;

public class TemperatureLine extends TabletInspectorLine {
	private TextField myTxt;

    private void updateColor() {
        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;
		myTxt = new TextField(myHost.temperatureFontStyle);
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
		String text = TemperatureFormatter.format(myHost
				.getMomentModel().weather, false, false);
		myTxt.setText(text);
		updateColor();
	}
}
