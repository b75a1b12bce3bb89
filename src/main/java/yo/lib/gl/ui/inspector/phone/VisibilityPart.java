/*
 * Shows the visibility distance of the current weather, as formatted by TemperatureFormatter. The
 * text field is created once on attach. update sets the text and then reapplies the host's text
 * color and alpha; onSchemeChange reapplies only the color and alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import app.weather.current.TemperatureFormatter;

import app.text.field.TextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.model.location.moment.MomentModel;

public class VisibilityPart extends PhoneInspectorPart {
    private TextField myTxt;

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
        myTxt = myHost.createSimpleTextField("[visibility]");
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
        String text = TemperatureFormatter.formatVisibility(model.weather);
        myTxt.setText(text);
        updateColor();
    }

    @Override
    public void doDetach() {

    }
}
