/*
 * Draws an occasional rainbow arc in the sky and fades it in and out. doValidate decides whether a
 * rainbow is wanted from sun visibility, an hourly seeded random draw, temperature, current
 * weather and whether rain falls between sunrise and sunset. That rain check is cached by
 * doContentVisible and doSkyChange. setTargetVisibility starts a ticker-driven fade that moves
 * myFadeAlpha toward the target, while randomiseRainbow picks the arc geometry once per local day.
 * updateRainbow combines the fade with sun altitude, cloud cover and air distance into the arc's
 * final alpha.
 */
package yo.lib.gl.stage.sky.rainbow;

import java.util.List;
import java.util.Random;

import app.weather.current.CurrentWeather;
import app.weather.current.ForecastInterval;

import app.gl.Texture;

import rs.lib.gl.effect.ArcEffect;
import rs.lib.mp.astro.RiseSetCalculator;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.weather.CurrentWeatherCache;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.LocationWeatherLoader;

import rs.lib.util.MathUtil;

public class RainbowBox extends SkyPartBox {
	private ArcEffect myRainbow;
	/**
	 * Each tick moves myFadeAlpha by FADE_ALPHA_SPEED_PER_MS times the tick's milliseconds, so a
	 * full fade lasts about 1000 ms. Once it clamps at 1 or 0 the listener removes itself, and
	 * only a fade-out that reaches 0 hides the arc.
	 */
	private EventListener<Event> onFadeTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			long d = getStageModel().ticker.deltaMs;
			boolean instantly = false;
			if (myTargetVisibility) {
				myFadeAlpha += FADE_ALPHA_SPEED_PER_MS * d;
				if (myFadeAlpha> 1) {
					instantly = true;
					myFadeAlpha = 1;
				}
			} else {
				myFadeAlpha -= FADE_ALPHA_SPEED_PER_MS * d;
				if (myFadeAlpha < 0) {
					instantly = true;
					myFadeAlpha = 0;
					myRainbow.setVisible(false);
				}
			}
			updateRainbow();
			if (instantly) {
				myIsFading = false;
				getStageModel().ticker.onTick.removeListener(onFadeTick);
			}
		}
	};
	private float myModelY = 0;
	private float myModelAlpha = 1;
	private long myRandomiseDate = 0;
	/**
	 * Cached result of haveRainBetweenSunriseAndSunset, refreshed on content visibility and
	 * weather changes so doValidate does not rescan the forecast each time.
	 */
	boolean myHaveRainBetweenSunriseAndSunset = false;
	private boolean myTargetVisibility = false;
	private float myFadeAlpha = 0;
	private boolean myIsFading = false;
	private static final float FADE_ALPHA_SPEED_PER_MS = 0.001f;
	private Random myRandomGenerator;
	
	public RainbowBox(Sky sky) {
		super(sky);
		myRandomGenerator = new Random();
	}
	
	private boolean haveRainBetweenSunriseAndSunset() {
		LocationWeatherLoader apLoader = getStageModel().getLocation().observer;
		CurrentWeatherCache currentWeather = apLoader.currentTasks;
		// Live current weather reporting rain is enough on its own; otherwise the forecast
		// intervals covering today's daylight are scanned.
		if (getStageModel().moment.isLive() && currentWeather.isRecordComplete() && currentWeather.weather.sky.precipitation.isRain()) {
			return true;
		}
		ForecastWeather forecastWeather = apLoader.forecastTasks;
		if (!forecastWeather.getHasIntervals()) return false;
		
		RiseSetCalculator rs = getStageModel().momentModel.day.getSunRiseSetTime();
		double riseMoment = rs.getRiseTime();
		double setMoment = rs.getSetTime();
		Moment moment = getStageModel().moment;
		float t = moment.getTimeZone();
		// Rise and set hours are placed on the local day start and then shifted by the moment's
		// time zone, giving the timestamps used to look up forecast intervals.
		long start = Clock.atHour(moment.getLocalDayStart(), (float)riseMoment);
		long end = Clock.atHour(moment.getLocalDayStart(), (float)setMoment);
		start = Clock.applyTimeZone(start, t);
		end = Clock.applyTimeZone(end, t);
		List<ForecastInterval> fis = forecastWeather.getForecastIntervalsValue();
		int i1 = forecastWeather.findIntervalIndex(start);
		int i2 = forecastWeather.findIntervalIndex(end);
		// A start before the first interval is treated as index 0; if the end index is -1 the loop
		// runs zero times and the result is false.
		if (i1 == -1) i1 = 0;
		
		boolean haveRain = false;
		for (int i = i1; i < i2 + 1; i++) {
			ForecastInterval fi = fis.get(i);
			if (!fi.getWeather().sky.precipitation.isRain()) continue;
			
			haveRain = true;
			break;
		}
		
		return haveRain;
	}
	
	private void setTargetVisibility(boolean visibility) {
		
		if (myTargetVisibility == visibility) return;
		
		myTargetVisibility = visibility;
		
		// Turning on shows the arc at once so the fade-in can be seen; turning off keeps it shown
		// until the fade listener reaches alpha 0.
		if (myTargetVisibility) myRainbow.setVisible(true);
		
		// A running fade reads myTargetVisibility on every tick, so it simply reverses direction
		// and no second listener is added.
		if (myIsFading) return;
		
		myIsFading = true;
		getStageModel().ticker.onTick.addListener(onFadeTick);
		updateRainbow();
	}

	private void randomiseRainbow(ArcEffect rainbow) {
		// these draws are not used
		Math.random();
		Math.random();
		Math.random();
		Math.random();
		double v = Math.random() * 200 + 350;
		
		double dd = Math.random() * 0.6;
		double x1 = Math.random() < 0.5 ? -dd : dd;
		
		float width = 120;
		float rad = (float) v;
		float w = getWidth();
		float y = 0;
		
		rainbow.setRadius(rad);
		// The arc angles come from acos(h/rad). For rad 400, h is about 201.92, acos(h/rad) about
		// 1.042 and a2 about 0.529, giving angles of about -2.613 to -0.529.
		float h = rad - 198.0829f;
		float a = (float) Math.acos(h / rad);
		float a2 = (float) (Math.PI / 2 - a);
		rainbow.setAngles( a2 - (float) Math.PI, -a2);
		rainbow.setWidth(width);
		// x1 lies between -0.6 and 0.6, so the arc centre can sit up to 0.6 box widths to either
		// side of the middle, while v puts the radius between 350 and 550.
		rainbow.setX(w / 2 + (float)x1 * w);
		myModelY = h + y;
		myModelAlpha = 0.2333855f;
		updateRainbow();
	}
	
	private void updateHaveRainBetweenSunriseAndSunset() {
		myHaveRainBetweenSunriseAndSunset = haveRainBetweenSunriseAndSunset();
	}

	private void updateRainbow() {
		// myModelY is an offset from the bottom edge, hence adding it to the box height.
		myRainbow.setY(getHeight() + myModelY);
		double altitude = getStageModel().getAstro().sunMoonState.sunPosition.altitude;
		float cloudAlpha = 1 - getStageModel().getWeather().sky.getCloudCover();
		float airAlpha = 1 - getStageModel().air.distanceAirAlpha(1500f);
		float a = MathUtil.mapRange((float)altitude, 5, 10, 0, 1);
		// Every factor multiplies in, and MathUtil.mapRange maps sun altitude from 5..10 onto
		// 0..1. With full fade, full altitude factor, cloud cover 0.5 and air alpha 1, alpha is
		// 0.2333855 × 0.5 ≈ 0.117.
		float alpha = myFadeAlpha * myModelAlpha * a * cloudAlpha * airAlpha;
		myRainbow.setAlpha(alpha);
	}

	@Override
	protected void doValidate() {

		SkyModel m = getSkyModel();
		YoStageModel s = getStageModel();
		Moment moment = s.moment;

		long day = moment.getLocalDayStart();
		
		boolean haveRainbow = m.isSunObserved() && isContentVisible() && s.haveFun();

		// When the preconditions fail the arc is hidden immediately, without a fade.
		if (!haveRainbow) {
			if (myRainbow != null) {
				myRainbow.setVisible(false);
				myTargetVisibility = false;
			}
			return;
		}

		long hours = (long)(s.momentModel.moment.getLocalTimeMs() / (1000 * 60 * 60));
		String locationId = s.getLocation().getResolvedId();
		long id = LocationIds.parseIdNumber(locationId);
		if (Clock.isUnset(id)){
			throw new IllegalStateException("Unexpected locationId, not a long, id=" + locationId);
		}
		// The seed depends only on location and local hour, so the same location and hour always
		// give the same draw, and r < 0.1 passes for about a tenth of them.
		myRandomGenerator.setSeed((id + hours) * 1111151);
		float r = myRandomGenerator.nextFloat();
		haveRainbow &= r < 0.1f;
		
		CurrentWeather weather = s.getWeather();
		float t = weather.temperature.getValue();
		haveRainbow &= weather.hasWeather;
		haveRainbow &= t >= 5 && t <= 25;
		haveRainbow &= myHaveRainBetweenSunriseAndSunset;
		haveRainbow &= s.haveFun();
		
		// The arc is created the first time a rainbow is wanted and then kept for reuse.
		if (haveRainbow && myRainbow == null){
			name = "RainbowBox";
			Texture texture = sky.getYoStage().getTextureController().rainbowTextureTask.texture;
			myRainbow = new ArcEffect(texture);
			addChild(myRainbow);
		}
		
		if (myRainbow == null) return;
		
		setTargetVisibility(haveRainbow);
		
		// Geometry and alpha work is skipped while hidden; the fade listener updates alpha on its
		// own.
		if (!myRainbow.isVisible()) return;
		
		// The first validation always randomises. After that, a new arc is chosen only when the
		// live moment crosses into another local day, so a non-live moment keeps the same arc.
		boolean randomise = Clock.isUnset(myRandomiseDate);
		
		if (randomise) {
			myRandomiseDate = day;
			randomise = true;
		}
		if (moment.isLive() && myRandomiseDate != day) {
			myRandomiseDate = day;
			randomise = true;
		}
		
		if (randomise) {
			randomiseRainbow(myRainbow);
		}
		
		updateRainbow();
	}

	@Override
	protected void doContentVisible(boolean value) {

		if (!value) return;

		updateHaveRainBetweenSunriseAndSunset();

		invalidate();
	}
	
	@Override
	protected void doSkyChange(DeltaEvent e) {
		SkyModelDelta delta = (SkyModelDelta)e.delta;
		// Only full, stage or size changes matter here. The rain flag is recomputed only for full
		// or weather changes, since those are what it depends on.
		if (!delta.all && delta.stageDelta == null && !delta.size) return;
		
		if (!delta.all) {
			YoStageModelDelta d = delta.stageDelta;
			if (d != null && (d.all || d.weather)) {
				updateHaveRainBetweenSunriseAndSunset();
			}
		} else {
			updateHaveRainBetweenSunriseAndSunset();
		}
		
		invalidate();
	}

	@Override
	protected void doDispose() {
		// Removes the tick listener so the ticker stops calling into a disposed box.
		if (myIsFading) {
			myIsFading = false;
			getStageModel().ticker.onTick.removeListener(onFadeTick);
		}
		super.doDispose();
	}
	
	/**
	 * Re-rolls the arc geometry; myRainbow must already exist, since randomiseRainbow dereferences
	 * it.
	 */
	public void test() {
		randomiseRainbow(myRainbow);
	}
}
