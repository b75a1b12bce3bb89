/*
 * Shows the current wind through a WindView: a speed or speed range, a direction arrow, a
 * direction or state word, and a unit label. update picks which of these to show from the wind's
 * error, its calm flag and whether its direction is variable. It then fills in the texts,
 * reapplies colors and invalidates the view.
 */
package yo.lib.gl.ui.inspector.phone;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;
import app.weather.current.items.Wind;
import app.core.weather.data.current.wind.WindDirection;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.units.UnitLabels;
import rs.lib.mp.units.UnitSystems;
import rs.lib.util.CommonUtils;

public class WindPart extends PhoneInspectorPart {
    public WindView myView;


    private void updateColor() {
        int c = myHost.getTextColor();
        float a = myHost.getTextAlpha();

        // The arrow image is always tinted white and only its alpha follows the host; the texts
        // take both the color and the alpha.
        myView.arrow.getImage().setColor(0xffffff);
        myView.arrow.getImage().setAlpha(a);
        myView.speedTxt.setColor(c);
        myView.speedTxt.setAlpha(a);
        myView.stateTxt.setColor(c);
        myView.stateTxt.setAlpha(a);
        myView.unitsTxt.setColor(c);
        myView.unitsTxt.setAlpha(a);
    }

    @Override
    public void doAttach() {
        if (myView != null) {
            return;
        }
        myView = new WindView(myHost);
    }

    @Override
    public DisplayObject getView() {
        return myView;
    }

    @Override
    public void onSchemeChange() {
        updateColor();
    }

    @Override
    public void update() {
        CurrentWeather currentWeather = myHost.getMomentModel().weather;
        Wind dailyWind = currentWeather.wind;
        float speed = dailyWind.speed.getValue();
        // The arrow stays visible only for a known, non-calm wind with a fixed direction.
        boolean visible = true;
        // An error on the wind data, or no weather at all, hides all three texts and the arrow.
        if (dailyWind.getErrorId() != null || !currentWeather.hasWeather) {
            myView.speedTxt.setVisible(false);
            myView.stateTxt.setVisible(false);
            myView.unitsTxt.setVisible(false);
            visible = false;
        } else {
            myView.stateTxt.setVisible(true);
            // Calm wind shows only the translated "Calm".
            if (dailyWind.speed.calm) {
                myView.speedTxt.setVisible(false);
                myView.unitsTxt.setVisible(false);
                myView.stateTxt.setText(LocaleStrings.translate("Calm"));
                visible = false;
            } else {
                String dt = "";
                // A NaN speed leaves dt empty and posts an error report on the shared factory
                // instead of throwing.
                if (!Float.isNaN(speed)) {
                    dt = UnitSystems.format("wind_speed", Math.abs(speed), false);
                } else {
                    PlatformUtils.getSharedFactory().post(() -> {
                        Crashlytics.setString("wind", dailyWind.toString());
                        Crashlytics.recordException(new IllegalStateException("windSpeed is NaN"));
                        return null;
                    });
                }
                float gust = dailyWind.gust.getValue();
                if (!Float.isNaN(gust)) {
                    // The text becomes a range only when the gust differs from the speed by more
                    // than 0.01 and the two format differently: "5" and "8" give "5-8".
                    if (Math.abs(Math.abs(speed) - Math.abs(gust)) > 0.01) {
                        String dt2 = UnitSystems.format("wind_speed", Math.abs(gust), false);
                        if (!CommonUtils.safeEquals(dt2, dt)) {
                            dt = dt + "-" + dt2;
                        }
                    }
                }
                String unitId = UnitSystems.getCurrent().getUnitId("wind_speed");
                WindDirection windDirection = dailyWind.direction;
                if (!windDirection.variable) {
                    float direction = windDirection.getValue();
                    double dd = direction;
                    // The direction is in degrees and the arrow takes radians, so 90 becomes pi/2,
                    // about 1.571.
                    myView.arrow.setDirection((float)(dd*Math.PI/180));
                    myView.unitsTxt.setText(UnitLabels.getPostfix(unitId));
                    myView.unitsTxt.setVisible(true);
                    myView.stateTxt.setText(TemperatureFormatter.formatWindDirection(direction, true, false));
                    myView.speedTxt.setText(dt);
                    myView.speedTxt.setVisible(true);
                } else {
                    // A variable direction has no arrow, so the speed and the unit are merged into
                    // unitsTxt and the state shows "Variable".
                    myView.speedTxt.setVisible(false);
                    myView.unitsTxt.setText(dt + " " + UnitLabels.getPostfix(unitId));
                    myView.unitsTxt.setVisible(true);
                    myView.stateTxt.setText(LocaleStrings.translate("Variable"));
                    visible = false;
                }
            }
        }

        myView.arrow.setVisible(visible);
        updateColor();
        // Visibility and text widths have just changed, and doLayout reads both.
        myView.invalidate();
    }

    @Override
    public void doDetach() {

    }
}
