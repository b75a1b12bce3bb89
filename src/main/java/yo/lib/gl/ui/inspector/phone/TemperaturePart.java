/*
 * Shows the current temperature in the host's temperature font. The text field is created once on
 * attach. update formats the moment model's weather and then reapplies the host's text color and
 * alpha; onSchemeChange reapplies only the color and alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import app.weather.current.TemperatureFormatter;

import app.text.field.TextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.model.location.moment.MomentModel;

public class TemperaturePart extends PhoneInspectorPart {
    public TextField myTxt;

    private void updateColor() {
        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());
    }

    @Override
    public void doAttach() {
        // Repeated attaches keep the first text field.
        if (myTxt != null) {
            return;
        }
        myTxt = new TextField(myHost.temperatureFontStyle);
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
        MomentModel model = myHost.getMomentModel();
        String text = TemperatureFormatter.format(model.weather, false, false);
        myTxt.setText(text);
        updateColor();
    }

    @Override
    public void doDetach() {

    }
}
