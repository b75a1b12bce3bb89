/*
 * Shows the water temperature of the current weather. The text field is created once on attach.
 * update shows the field only when there is weather and a water temperature value. In that case it
 * writes the translated "Water" label, a space and the formatted temperature, and then it
 * reapplies the host's text color and alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;
import app.weather.common.NumericValue;

import app.text.field.TextField;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;

public class WaterPart extends PhoneInspectorPart {
    private TextField myTxt;

    private void updateColor() {
        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());
    }

    @Override
    public void doAttach() {
        if (myTxt != null) {
            return;
        }
        myTxt = myHost.createSimpleTextField("[water]");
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
        CurrentWeather currentWeather = myHost.getMomentModel().weather;
        NumericValue value = currentWeather.water.temperature;
        // Without weather or without a water value, the field is hidden and keeps its old text.
        boolean visible = currentWeather.hasWeather && value.hasValue();
        if (visible) {
            // The formatter is given the whole weather as well as the value, so the temperature is
            // formatted in the context of that weather.
            String text = LocaleStrings.translate("Water") + " " + TemperatureFormatter.formatTemperatureValue(currentWeather, value, false, false);
            myTxt.setText(text);
        }
        myTxt.setVisible(visible);
        updateColor();
    }

    @Override
    public void doDetach() {

    }
}
