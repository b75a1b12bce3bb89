/*
 * Shows the pressure row: a translated label with the formatted pressure, or an error text,
 * followed by an arrow whose angle and tint follow the pressure trend. doAttach builds the
 * container once. update reads the weather from the host's moment model, decides whether the row
 * and the arrow are visible, and stores the arrow color and alpha in fields. updateColor then
 * applies those together with the host's text color and alpha. findArrowAngle is public and static
 * and maps the trend magnitude onto three steps.
 */
package yo.lib.gl.ui.inspector.classic;

import app.core.DebugLog;
import app.gl.GlStage;
import app.gl.TextureSprite;
import app.text.field.TextField;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;
import app.weather.current.items.Pressure;
import app.main.stage.WeatherSession;

import rs.lib.gl.display.Container;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;

import yo.lib.gl.ui.ArrowControl;
import yo.lib.gl.ui.weather.WeatherUi;

public class PressureLine extends TabletInspectorLine {
    private Container myContainer;
    private TextField myTxt;
    private ArrowControl myArrow;
    /**
     * These hold the arrow tint and alpha chosen by update. updateColor applies them and
     * multiplies the alpha by the host text alpha.
     */
    private int myArrowColor = 0xffffff;
    private float myArrowAlpha = 1;

	/**
	 * These are the trend thresholds. A magnitude above about 0.233 tilts the arrow, and one above
	 * about 0.667 tilts it further and also highlights it.
	 */
	private static float RISING = 70 / 300f;

    private static float RISING_RAPIDLY = 140 / 210f;

    private static float ANGLE_RISING = 25;

    private static float ANGLE_RISING_RAPIDLY = 70;

    /**
     * Returns degrees: 0, 25 or 70 depending on the trend magnitude, negated for a positive trend,
     * then shifted by -90. For example, trend 0.5 is above 0.233 but not above 0.667, so r is 25,
     * then -25, and the result is -115. A trend of -0.1 gives -90, and NaN is logged and returned
     * as NaN.
     */
    public static float findArrowAngle(float trend) {
        if (Float.isNaN(trend)) {
            DebugLog.logSevere("PressureArrow, trend is Float.NaN, trend=" + trend);
            return Float.NaN;
        }
        float r = 0;
        float t = Math.abs(trend);
        if (t > RISING_RAPIDLY) {
            r = ANGLE_RISING_RAPIDLY;
        } else if (t > RISING) {
            r = ANGLE_RISING;
        }

        if (trend > 0) {
            r = -r;
        }
        r -= 90f;
        return r;
	}

    /**
     * Returns -1 as a "no highlight" marker unless the trend magnitude exceeds RISING_RAPIDLY. In
     * that case update keeps the host text color for the arrow.
     */
    private int findArrowColor(float trend) {
        return ((Math.abs(trend) > RISING_RAPIDLY) ? 0xfc5052 : -1);
    }

    private void updateColor() {
        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());
        myArrow.getImage().setColor(myArrowColor);
        myArrow.getImage().setAlpha(myArrowAlpha * myHost.getTextAlpha());
    }

	@Override
	public void doAttach() {
		if (myContainer != null) return;
		float density = GlStage.Companion.getInstance().getUiManager().scale;
		HorizontalLayout layout = new HorizontalLayout();
		layout.setSpacing(7.5f * density);
		myContainer = new Container(layout);
		myTxt = new TextField(myHost.fontStyle);
		myTxt.alignment = 0;
		myTxt.setWidth(density * 200);
		myContainer.addChild(myTxt);

		TextureSprite image = WeatherSession.current().task.getRegion("arrow1");
		image.setFiltering(1);

		myArrow = new ArrowControl(image);
		// The initial direction is pi/6 radians (30 degrees) until update sets one from the trend.
		myArrow.setDirection((float)(Math.PI / 6));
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
        WeatherUi uiWeather = WeatherSession.current().weatherUi;
        CurrentWeather weather = myHost.getMomentModel().weather;
        boolean showUI = weather.hasWeather;

		Pressure pressure = weather.pressure;
		String name = LocaleStrings.translate("Pressure");
		String txt = "";
		String errorStatus = null;

		myArrowColor = myHost.getTextColor();
		myArrowAlpha = myHost.getTextAlpha();
		// An error status hides the whole row if the weather UI skips it. Otherwise the row shows
		// the formatted error text, and the arrow is hidden further down.
		if (showUI) {
			errorStatus = pressure.errorStatus;
			if (errorStatus != null) {
				showUI = !uiWeather.skip(errorStatus);
				if (showUI) {
					txt = uiWeather.formatErrorText(name, errorStatus);
				}
			}
		}
		
		myContainer.setVisible(showUI);
		// When the row is hidden, the text, arrow and colors are left as they were last set.
		if (!showUI) return;
		
		if (errorStatus == null) {
			txt = name + " " + TemperatureFormatter.formatPressure(weather);
			myArrowAlpha = 1;
			float trend = pressure.trend;
			// A missing trend keeps the pressure text but hides the arrow.
			if (!Float.isNaN(trend)) {
				int color = findArrowColor(trend);
				if (color != -1) {
					myArrowColor = color;
					// A highlighted arrow is drawn at 0.7 alpha, which is then scaled again by the
					// host text alpha.
					myArrowAlpha = 0.7f;
				}
				myArrow.setDirection((float) Math.toRadians(findArrowAngle(trend)));
			} else {
				showUI = false;
			}
		} else {
			showUI = false;
		}
		myTxt.setText(txt);
		myContainer.invalidate();
		// From here on, showUI means arrow visibility; the container's own visibility was already
		// set above.
		myArrow.setVisible(showUI);
		updateColor();
	}

	@Override
	public void doDetach() {
	}
}
