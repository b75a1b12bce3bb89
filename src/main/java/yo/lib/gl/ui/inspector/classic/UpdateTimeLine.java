/*
 * Shows when the weather was last updated, in the host's small font, with the text built from the
 * weather and the moment's local time. The text field is created once with a width of 275 density
 * units. The minute timer is stopped both in update and in doDetach.
 */
package yo.lib.gl.ui.inspector.classic;

import app.gl.GlStage;
import app.text.field.TextField;

import app.weather.current.TemperatureFormatter;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.time.MinuteTimer;

import yo.lib.model.location.moment.MomentModel;

public class UpdateTimeLine extends TabletInspectorLine {
	private TextField myTxt;
	/**
	 * The timer is created with 1000 when the row is constructed, not on attach.
	 */
	private MinuteTimer myUpdateTimer = new MinuteTimer(1000);

    private void updateColor() {
        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;
		float density = GlStage.Companion.getInstance().getUiManager().scale;
		myTxt = new TextField(myHost.smallFontStyle);
		myTxt.setWidth(density * 275);
		myTxt.alignment = 0;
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
        MomentModel momentModel = myHost.getMomentModel();
        // The moment's local time in milliseconds is passed to the formatter together with the
        // weather to build the text.
        String text = TemperatureFormatter.formatUpdateTime(momentModel.weather, momentModel.moment.getLocalTimeMs());
        myTxt.setText(text);
		updateColor();
	}
}
