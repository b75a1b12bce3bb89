/*
 * Shows the moment model's day length as one text line in the host's text color and alpha. The
 * text field is made on the first attach and reused, so update and onSchemeChange need an earlier
 * attach.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.field.TextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.model.location.moment.MomentModelUtil;

public class DayLengthLine extends TabletInspectorLine {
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
		String value = MomentModelUtil.formatDayLength(myHost.getMomentModel());
		myTxt.setText(value);
		updateColor();
	}
}
