/*
 * Time-lapse script that pins the clock and the moment to fixed dates, loads promo weather, then
 * moves the moment forward in stages from onUpdate. step is 0 after onPrepare and 1 from onStart,
 * then passes through 2, 3 and 4 before finish; startTime marks the wall-clock start of each timed
 * stage.
 */
package yo.app.script;

import app.core.DebugLog;
import app.core.SystemContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.serialization.json.JsonObject;

import app.landscape.station.StationLandscape;

import rs.lib.mp.x.Event;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;

import yo.app.AppController;
import yo.app.moment.LocationMoment;
import yo.host.HostManager;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;

public class NewYearScript extends BaseScript {

    private int step = 0;
    private long startTime;

    public NewYearScript(ScriptRunner runner) {
		super(runner);
	}
	
	@Override
	protected void onUpdate(Event e) {
		super.onUpdate(e);
		LocationMoment locationModel = this.runner.getHost().getModel();
		MomentModel model = locationModel.getMomentModel();
		Moment moment = model.moment;
				
		// Stage 1 holds for 4000 ms of wall-clock time before scene time starts moving.
		if (step == 1) {
			long time = System.currentTimeMillis();
			long delta = time - startTime;
			if (delta < 4000) return;
			step = 2;
			startTime = System.currentTimeMillis();
		}
		else if (step == 2) {
			// Scene time advances 1200 ms per real millisecond, divided by logScale; with logScale
			// 1, a 16 ms frame moves the clock 19200 ms. Hour and minute are tested separately, so
			// 20:19 ends this stage but 20:18 does not.
			long delta = (long) (ticker.getDeltaMs() * 1200000L / 1000.0F / DebugLog.logScale);
			long t = moment.getLocalTimeMs() + delta;
			moment.setLocalTimeMs(t);
			moment.dispatchChange();
			model.invalidateAll();
			model.apply();
			int h = Clock.getHour(t);
			long m = Clock.getMinutes(t);
			if (h >= 20 && m > 18) {
				step = 3;
				startTime = System.currentTimeMillis();
			}
		}
		else if (step == 3) {
			// Twelve times faster than stage 2, at 14400 ms per real millisecond, so a 16 ms frame
			// moves 230400 ms, about 3.8 minutes. The stage ends only when the day, hour and
			// minute tests all pass at the same time.
			long delta = (long) (ticker.getDeltaMs() * 14400000L / 1000.0F / DebugLog.logScale);
			long t = moment.getLocalTimeMs() + delta;
			moment.setLocalTimeMs(t);
			moment.dispatchChange();
			model.invalidateAll();
			model.apply();
			int d = Clock.getDayOfMonth(t);
			int h = Clock.getHour(t);
			long m = Clock.getMinutes(t);
			if (d >= 11 && h >= 15 && m > 0) {
				step = 4;
				startTime = System.currentTimeMillis();
			}
		}
		else if (step == 4) {
			// Holds for 5000 ms of wall-clock time before finishing.
			long time = System.currentTimeMillis();
			long delta = time - startTime;
			if (delta < 5000) return;
			this.finish();
		}
    }

	@Override
	protected void doFinish() {
		// Clears both debug flags when the script finishes.
		NewYearMonitor.DEBUG = false;
		SnowmanPart.DEBUG = false;
    }

	@Override
	protected void onPrepare() {
        this.step = 0;
		LocationMoment locationModel = this.runner.getHost().getModel();
        LocationSelector location = locationModel.getLocation();
        MomentModel model = locationModel.getMomentModel();
		Moment moment = model.moment;
		float offset = moment.getTimeZone();

		int y = 2014;
		int m = 9;
		int d = 9;
		int h = 5;
		int mmin = 12;
		int s = 0;
		// The global clock offset is set to the fixed instant minus the selected location's time
		// offset.
		long delta = (long) (Clock.timeOf(y, m, d, h, mmin, s) - location.getSelectedInfo().getTimeOffsetMillis());
		Clock.setOffsetMillis(delta);
		
		// The moment's GMT uses the next day, at hour 20 minus the zone offset and minute 4; with
		// an offset of 3 the hour argument is 17. The float offset is then truncated and
		// subtracted.
		delta = Clock.timeOf(y, m, d + 1, (int) (20.0F - offset), 4, s);
		delta -= (int)offset;
		model.moment.setGmt(delta);
		playSeason("com.yowindow.station", "summer");
	
		// The current-weather start time is shifted by the moment's GMT value, and the forecast by
		// the zone offset.
		JsonObject json = this.runner.loadJson("currentForPromo");
		json = DebugWeatherUtil.adjustCurrentDomStartTime(json, delta);
		location.observer.currentTasks.setSettings(json);
		
		json = this.runner.loadJson("forecastForPromo");
		json = DebugWeatherUtil.adjustForecastDomStartTime(json, offset);
		location.observer.forecastTasks.setDebugJsonValue(json);

        // Posted, so the location rename and the manager notification run on the system
        // controller.
        SystemContext.requireInstance().controller.post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                location.getMainInfo().setName(NewYearScript.this.runner.listener.getName(9));
                LocationManager2 manager = HostManager.getInstance().getModel().getLocationModel();
                manager.notifyUpdated();
                manager.flushPendingEvent();
                return null;
            }
        });
	}
	
	@Override
	protected void onStart() {
        // Enters stage 1. The cast requires the landscape to be a StationLandscape; any other type
        // throws ClassCastException.
        step = 1;
        startTime = System.currentTimeMillis();
		AppController host = this.runner.getHost();
		YoStage stage = host.getStageView().view.yostage;
		StationLandscape landscape = ((StationLandscape) stage.getLandscape());
		landscape.stationPart.start();
	}
}
