/*
 * Shows sunrise and sunset times side by side, each as an icon plus a text field in a rounded
 * control. doAttach builds both controls once with fixed-width text. update formats the day's rise
 * and set times, and updateColor applies the host's text color and alpha to both.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.Locale;

import app.gl.GlStage;
import app.gl.TextureSprite;
import app.text.field.TextField;

import app.main.stage.WeatherSession;

import rs.lib.gl.display.Container;
import rs.lib.gl.button.TextFieldControl;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.ClockFormat;

public class SunRiseSetLine extends TabletInspectorLine {
	private TextFieldControl mySunriseLabel;
	private TextFieldControl mySunsetLabel;
	private Container myContainer;
	
	private void updateColor() {
		
		int color = myHost.getTextColor();
		float alpha = myHost.getTextAlpha();

		mySunriseLabel.setColorLight(color);
		mySunriseLabel.setAlpha(alpha);
		
		mySunsetLabel.setColorLight(color);
		mySunsetLabel.setAlpha(alpha);
	}

	@Override
	public void doAttach() {
		if (myContainer != null) return;
		
		float density = GlStage.Companion.getInstance().getUiManager().scale;
		// Spacing, corner radius and text width all scale with the UI density. For example, at
		// density 2 the gap is 20, the radius 8 and each text field 150 wide.
		float spacing = 10 * density;
		HorizontalLayout layout = new HorizontalLayout();
		layout.setSpacing(spacing);
		myContainer = new Container(layout);
		
		float backgroundPadding = 4*density;
		
		TextField txt = new TextField(myHost.fontStyle);
		txt.alignment = 0;
		float maxWidth = 75 * density;
		txt.setWidth(maxWidth);
		
        // The same local variable is reused for the sunset icon below, so each control gets its
        // own region.
        TextureSprite image = WeatherSession.current().task.getRegion("sunrise");
		mySunriseLabel = new TextFieldControl(image, txt);
		myContainer.addChild(mySunriseLabel);
		mySunriseLabel.setCornerRadius(backgroundPadding);
		((HorizontalLayout)mySunriseLabel.getLayout()).setAlignment(2);

		TextField txt2 = new TextField(myHost.fontStyle);
		txt2.alignment = 0;
		txt2.setWidth(maxWidth);

		image = WeatherSession.current().task.getRegion("sunset");
		mySunsetLabel = new TextFieldControl(image, txt2);
		myContainer.addChild(mySunsetLabel);
		mySunsetLabel.setCornerRadius(backgroundPadding);
		((HorizontalLayout)mySunsetLabel.getLayout()).setAlignment(2);

	}

	@Override
	public void doDetach() {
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
		long t = myHost.getMomentModel().day.getSunRiseSetTime().getRiseMillis();
		// A time of 0 is treated as no event and shown as the translated "Absent", lowercased with
		// the default locale. The same rule applies to sunset below.
		String txt = t != 0 ? ClockFormat.getFormat().format(t, false, true) : LocaleStrings.translate("Absent").toLowerCase(Locale.getDefault());
		mySunriseLabel.setText(txt);
		t = myHost.getMomentModel().day.getSunRiseSetTime().getSetMillis();
		txt = t != 0 ? ClockFormat.getFormat().format(t, false, true) : LocaleStrings.translate("Absent").toLowerCase(Locale.getDefault());
		mySunsetLabel.setText(txt);
		// The container is invalidated after both texts change, so its layout is redone once for
		// the pair.
		myContainer.invalidate();
		updateColor();
	}
	
}
