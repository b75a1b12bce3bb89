package yo.lib.gl.ui.timeBar;

import java.util.List;

import app.text.field.TextField;
import app.weather.current.ForecastInterval;

import rs.lib.gl.button.Control;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;
import rs.lib.mp.units.UnitSystems;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.EventListener;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.mp.model.location.weather.ForecastWeather;

/**
 * Row of temperatures over the time bar: the current temperature at the live time, then the
 * forecast temperature at the start of each interval the bar shows. A label that would overlap the
 * one before it is skipped. Labels are reused by name and hidden before each layout.
 */
public class TemperatureLayer extends Control {
    public FontSpec fontStyle;
    private TimeBar myHost;
    private int myTxtCount = 0;
    private float myRight;

    private EventListener onUnitSystemChange = (e) -> getThreadController().post(() -> {
        invalidateAll();
        return null;
    });

    private EventListener onMomentModelChange = (e) -> {
        MomentModelDelta delta = (MomentModelDelta) ((DeltaEvent) e).delta;
        if (delta.all || delta.weather) {
            invalidateAll();
        }
    };

    public TemperatureLayer(TimeBar host) {
        myHost = host;
        name = "temperatureLayer";
    }

    /**
     * Lays the labels out again at the next validation.
     */
    public void refresh() {
        invalidateAll();
    }

    public void update() {
        myTxtCount = 0;
        myRight = Float.NEGATIVE_INFINITY;
        Moment moment = myHost.getMoment();
        float timeZone = moment.getTimeZone();
        long offset = (long) (timeZone * 3600000L);
        MomentModel momentModel = myHost.getMomentModel();
        if (moment.isLive() && momentModel != null && momentModel.weather.hasWeather) {
            long now = Clock.localNow(timeZone);
            addLabel(myHost.getXForTime(now), momentModel.weather.temperature.getValue());
        }
        ForecastWeather forecast = myHost.getLocation().observer.forecastWeather;
        List<ForecastInterval> intervals = forecast.getForecastIntervalsValue();
        for (int i = 0; i < intervals.size(); i++) {
            ForecastInterval interval = intervals.get(i);
            float x = myHost.getXForTime(interval.getStart() + offset);
            // Intervals that start outside the bar's hours have no label.
            if (x < myHost.sideMargin || x > getWidth() - myHost.sideMargin) {
                continue;
            }
            addLabel(x, interval.getWeather().temperature.getValue());
        }
        for (int i = myTxtCount, n = getChildren().size(); i < n; i++) {
            DisplayObject child = getChildAt(i);
            child.setVisible(false);
        }
        // Right to left, the labels are mirrored across the bar as the bar's times are.
        if (myHost.supportsRtl && LocaleStrings.isRtl) {
            for (int i = 0; i < myTxtCount; i++) {
                TextField txt = (TextField) getChildAt(i);
                txt.setX((float) Math.floor(getWidth() - txt.getX() - txt.getWidth()));
            }
        }
    }

    private void addLabel(float x, float temperature) {
        if (Float.isNaN(temperature)) {
            return;
        }
        String text = UnitSystems.format("temperature", temperature, false);
        if (!UnitSystems.getCurrent().isPlainUnits()) {
            text = text + "°";
        }
        String name = "txt_" + myTxtCount;
        TextField txt = (TextField) getChildByNameOrNull(name);
        if (txt == null) {
            txt = new TextField(fontStyle);
            txt.name = name;
            addChild(txt);
        }
        txt.setText(text);
        float left = x - txt.getWidth() / 2;
        float gap = 4 * getStage().getDisplayController().scale;
        // Labels go left to right, so one that reaches into the previous label is left out.
        if (left < myRight + gap) {
            return;
        }
        txt.setVisible(true);
        txt.setX((float) Math.floor(left));
        txt.setY((float) Math.floor(getHeight() / 2 - txt.getHeight() / 2));
        myRight = left + txt.getWidth();
        myTxtCount++;
    }

    @Override
    protected void doLayout() {
        update();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        UnitSystems.unitSystemChanged.addListener(onUnitSystemChange);
        if (myHost.getMomentModel() != null) {
            myHost.getMomentModel().onChange.addListener(onMomentModelChange);
        }
    }

    @Override
    protected void doStageRemoved() {
        UnitSystems.unitSystemChanged.removeListener(onUnitSystemChange);
        if (myHost.getMomentModel() != null) {
            myHost.getMomentModel().onChange.removeListener(onMomentModelChange);
        }
        super.doStageRemoved();
    }
}
