/*
 * Shows when the weather data was updated, formatted in the time zone of the inspected moment. The
 * text field is created once on attach. update stops the minute timer, sets the text and then
 * reapplies the host's text color and alpha; detaching also stops the timer.
 */
package yo.lib.gl.ui.inspector.phone;

import app.weather.current.TemperatureFormatter;

import app.text.field.TextField;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.time.MinuteTimer;

import yo.lib.model.location.moment.MomentModel;

public class UpdateTimePart extends PhoneInspectorPart {
    private TextField myTxt;

    /**
     * Created along with the part; the code here only ever stops it.
     */
    private MinuteTimer myUpdateTimer = new MinuteTimer(1000);

    private void updateColor() {
        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());
    }

    @Override
    public void doAttach() {
        if (myTxt != null) {
            return;
        }
        myTxt = myHost.createSimpleTextField("[updateTime]");
    }

    @Override
    public void doDetach() {
        myUpdateTimer.stop();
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
        myUpdateTimer.stop();
        MomentModel model = myHost.getMomentModel();
        // The moment's time zone is passed so the update time is shown in the location's zone.
        String text = TemperatureFormatter.formatUpdateTime(model.weather, model.moment.getTimeZone());
        myTxt.setText(text);
        updateColor();
    }
}
