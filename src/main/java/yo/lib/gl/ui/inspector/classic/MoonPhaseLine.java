/*
 * Shows the moon phase row: a translated "Moon Phase" label with a rounded percentage, followed by
 * an arrow that points one of two fixed ways depending on whether the moon is growing. doAttach
 * builds the container, text and arrow once. update refreshes the text, arrow direction and color
 * from the host's moment model, and onSchemeChange reapplies only the host's text color and alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import app.gl.TextureSprite;
import app.text.field.TextField;

import app.main.stage.WeatherSession;

import rs.lib.gl.display.Container;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;

import yo.lib.gl.ui.ArrowControl;

public class MoonPhaseLine extends TabletInspectorLine {

	private ArrowControl myArrow;
	private Container myContainer;
	private TextField myTxt;

    /**
     * The arrow angles are in degrees; update converts them to radians, so -155 becomes about
     * -2.705 and -25 becomes about -0.436.
     */
    public static float ANGLE_GROWING = -155;

    public static float ANGLE_SHRINKING = -25;

    private void updateColor() {
        Container container = myContainer;
        container.setColorLight(myHost.getTextColor());
        container.setAlpha(myHost.getTextAlpha());
    }

    @Override
    public void doAttach() {
        // Repeated attach calls return here, so the views built the first time are reused.
        if (myContainer != null) {
            return;
        }
        HorizontalLayout layout = new HorizontalLayout();
        layout.setAlignment(2);
        myContainer = new Container(layout);
        myContainer.name = "moonPhase";

		TextField txt = new TextField(myHost.fontStyle);
		myTxt = txt;
		txt.alignment = 0;
		myContainer.addChild(myTxt);
		TextureSprite image = WeatherSession.current().task.getRegion("arrow1");
		image.setFiltering(1);
		myArrow = new ArrowControl(image);
		
		myContainer.addChild(myArrow);
	}
	
	@Override
	public DisplayObject getView() {
		return myContainer;
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}
	

	@Override
	public void update() {
		String txt = LocaleStrings.translate("Moon Phase");
		// The phase is scaled by 100 and rounded, so a phase of 0.456 shows as 46%.
		long p = Math.round(myHost.getMomentModel().astro.sunMoonState.phase * 100.0);
		txt += " " + p + "%";
		myTxt.setText(txt);
		myArrow.setDirection((float) ((double) (myHost.getMomentModel().day.isMoonGrowing() ? ANGLE_GROWING : ANGLE_SHRINKING) * Math.PI / 180));
		myContainer.invalidate();
		updateColor();
	}

	@Override
	public void doDetach() {
	}
}
