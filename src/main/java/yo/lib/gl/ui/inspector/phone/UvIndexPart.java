/*
 * Shows the UV index of the current weather. The text field is created once on attach. update
 * hides the field when there is no weather or no UV value, fills in the text only when the field
 * is shown, and then reapplies the host's text color and alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import app.weather.current.CurrentWeather;

import app.text.field.TextField;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;

public class UvIndexPart extends PhoneInspectorPart {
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
        myTxt = myHost.createSimpleTextField("[uvIndex]");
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
        // Both checks must pass: without weather or without a UV value the field is hidden.
        boolean visible = currentWeather.hasWeather && currentWeather.uvIndex.hasValue();
        myTxt.setVisible(visible);
        // While hidden, the field keeps its previous text.
        if (visible) {
            int index = currentWeather.uvIndex.value;
            // For an index of 7 this gives the translated "UV index" label, a space and "7".
            String text = LocaleStrings.translate("UV index") + " "+ index;
            myTxt.setText(text);
        }
        updateColor();
    }

    @Override
    public void doDetach() {

    }
}
