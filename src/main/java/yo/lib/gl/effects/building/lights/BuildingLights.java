/*
 * Decides how many windows of one building are lit and stores that count on its
 * BuildingWindowSheet child. The count is the window total times the product of two ramps over the
 * moment's local hour. One ramp covers the civil-twilight night, from the location's rise and set
 * times; the other covers waking hours, which business buildings replace with opening hours. A
 * moment listener, a per-minute live timer and the renderer frame event all recompute it, while a
 * randomly delayed timer shifts the sheet's roomIndexOffset. Call setMoment before
 * setLocationInfo; setPlay runs or halts both timers.
 */
package yo.lib.gl.effects.building.lights;

import app.core.DebugLog;
import rs.lib.mp.astro.RiseSetCalculator;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.time.Moment;
import rs.lib.util.CommonUtils;

import yo.lib.mp.model.location.LocationInfo;

public class BuildingLights extends DisplayObjectContainer {
	
	private static final boolean DEBUG_ON = false;
	
	public static final int TYPE_DWELLING = 1;
	public static final int TYPE_BUSINESS = 2;
	
	protected static final float OFF_BUSINESS_WEEKEND_P = 0.9f;
	protected static final float OFF_BUSINESS_WORKDAY_P = 0;
	protected static final float OFF_DWELLING_P = 0.2f;
	protected static final float DWELLING_VACANT_PERCENT = 0.2f;
	
	protected static final float TIME_BUSINESS_AVERAGE_START = 9;
	protected static final float TIME_BUSINESS_AVERAGE_END = 18;
	protected static final float TIME_AVERAGE_SLEEP = 22.5f;
	protected static final float TIME_AVERAGE_WAKE = 8;
	protected static final float SLEEP_WAKE_RADIUS = 2;
	
	/**
	 * Recomputes the lit count on every renderer frame, but only while attached to a stage.
	 */
	private EventListener onStaticRenderTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			updateRooms();
		}
	};
	private EventListener onMomentChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			onMomentChange();
		}
	};
	private EventListener tickUpdate = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			// Live moments get a fresh count first; in every case the offset then moves by one and
			// the next switch is scheduled.
			Moment m = myMoment;
			if (m == null) return;
			if (m.isLive()) {
				updateRooms();
			}
			switchLights(1);
			scheduleTick();
		}
	};
	private EventListener tickLive = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			reflectMoment();
		}
	};
	public BuildingWindowSheet windowSheet;

	public BuildingLights(int type) {
		super();
		BuildingWindowSheet sheet = new BuildingWindowSheet(type);
		this.windowSheet = sheet;
		addChild(sheet);
		// myTimer drives light switching with a delay that scheduleTick resets; myLiveTimer
		// refreshes from the moment once a minute.
		myTimer = new MinuteTimer(1000, 1);
		myTimer.onTick.addListener(tickUpdate);
		myLiveTimer = new MinuteTimer(60000, 1);
		myLiveTimer.onTick.addListener(tickLive);
	}
	
	private MinuteTimer myTimer;
	private MinuteTimer myLiveTimer;
	public int type = TYPE_DWELLING;
	private float myDay = Float.NaN;

	private boolean isWeekendTomorrow() {
		return myDay == 6 || myDay == 7;
	}

	private void onMomentChange() {
		reflectMoment();
	}

	private void reflectMoment() {
		if (myLocationInfo == null) return;
		long now = myMoment.getLocalNow(); 
		if (now == 0) {
			DebugLog.assertAction("date is null");
			return;
		}
		// The cached date counts as stale when none is set, the day of month differs, or 24 hours
		// or more have passed. Only then are the weekday and the twilight calculator recomputed.
		if (myDate == 0 || Clock.getDayOfMonth(myDate) != Clock.getDayOfMonth(now) || Math.abs(now - myDate) >= 24 * 60 * 60 * 1000L) {
			// date changed
			myDate = now;
			myDay = Clock.getDayOfWeek(myDate);
			updateCivilianRiseSet();
		}
		updateRooms();
		scheduleTick();
	}

	private void scheduleTick() {
		BuildingWindowSheet sheet = this.windowSheet;
		if (sheet == null) return;
		int count = sheet.roomLitCount;
		long delay = 0;
		if (count != 0) {
			// The delay is random below 600000 divided by the lit rooms, so more lit rooms switch
			// more often: with 20 lit rooms it is under 30000 ms. No lit rooms, or a random delay
			// of 0, falls back to 5 minutes.
			delay = (long) (Math.random() * (600000 / count));
		}
		if (delay == 0) delay = 5 * 60000;
		myTimer.setDelay(delay);
		myTimer.reset();
		myTimer.start();
	}
	private void switchLights(int d) {
		BuildingWindowSheet sheet = this.windowSheet;
		if (sheet == null) return;
		sheet.roomIndexOffset += d;
	}
	
	private void updateCivilianRiseSet() {
		if (myLocationInfo == null) return;
		myCivilianRiseSet = new RiseSetCalculator(myLocationInfo.getEarthPosition(), myDate, myLocationInfo.getTimeZoneOffset(), "civilianTwilight");
	}

	private void updateRooms() {
		if (windowSheet == null) return;
		// myCivilianRiseSet exists only once setLocationInfo has run with a moment set.
		if (myCivilianRiseSet == null) {
			throw new RuntimeException("myCivilianRiseSet is null, locationInfo=" + myLocationInfo.toString() + ", myDate=" + myDate);
		}
		// Example, a dwelling at 23:00 with set 18.5 and rise 6.5: the twilight ramp gives 1. The
		// wake ramp over 8 to 22.5 with radius 2 gives 1.5 / 4 = 0.375, under the 0.4 cap. So 50
		// windows yield round(18.75) = 19 lit rooms.
		float true8am = computeLightPercent(getRealHour(), (float)myCivilianRiseSet.getSetTime(), (float)myCivilianRiseSet.getRiseTime(), getRiseSetRadius());
		float off8am = computeLightPercent(getRealHour(), getTimeAverageWake(), getTimeAverageSleep(), SLEEP_WAKE_RADIUS);
		// The wake factor never drops below 0.1: at 03:00 it is 0.1, so 5 of 50 dwelling windows
		// stay lit. Only dwellings get the 0.4 cap.
		off8am = Math.max(0.1f, off8am);
		float offHomeRoomsP = type == TYPE_DWELLING ? Math.min(off8am, 0.4f) : off8am;
		int count = windowSheet.getWindowCount();
		int roomLitCount = Math.round(count * (true8am * offHomeRoomsP));
		windowSheet.roomLitCount = roomLitCount;
	}

	private void validateTimer() {
		myTimer.setRunning(myIsPlay);
		myLiveTimer.setRunning(myIsPlay);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		if (windowSheet != null) {
			windowSheet.dispose();
			windowSheet = null;
		}
	}

	@Override
	protected void doDispose() {
		if (myMoment != null) {
			myMoment.onChanged.removeListener(onMomentChange);
			myMoment = null;
		}
		// Timers are stopped, unhooked and nulled after the moment listener is detached.
		myTimer.stop();
		myTimer.onTick.removeListener(tickUpdate);
		myTimer = null;
		myLiveTimer.stop();
		myLiveTimer.onTick.removeListener(tickLive);
		myLiveTimer = null;
	}
	
	@Override
	protected void doStageAdded() {
		((app.gl.GlStage) getStage()).getRenderer().frameEvent.addListener(onStaticRenderTick);
	}
	
	@Override
	protected void doStageRemoved() {
		((app.gl.GlStage) getStage()).getRenderer().frameEvent.removeListener(onStaticRenderTick);
	}

	public boolean getPlay() {
		return myIsPlay;
	}

	protected float getRealHour() {
		Moment m = myMoment;
		// Needs a moment to have been set.
		return Clock.getHour(m.getLocalNow());
	}

	public float myTimeAverageSleep = Float.NaN;
	protected float getTimeAverageSleep() {
		// A non-NaN myTimeAverageSleep overrides the result. Business buildings close at 18, or 17
		// when the weekday number is 1; dwellings use 22.5.
		if (!Float.isNaN(myTimeAverageSleep)) return myTimeAverageSleep;
		float avgSleep = TIME_AVERAGE_SLEEP;
		isWeekendTomorrow();
		switch (type) {
		case TYPE_BUSINESS:
			float businessEnd = TIME_BUSINESS_AVERAGE_END;
			if (myDay == 1) businessEnd -= 1;
			avgSleep = businessEnd;
			break;
		case TYPE_DWELLING:
			break;
		}
		return avgSleep;
	}

	public float myTimeAverageWake = Float.NaN;
	protected float getTimeAverageWake() {
		// A non-NaN myTimeAverageWake overrides the result. Business buildings open at 9, or 11
		// when the weekday number is 1; dwellings use 8.
		if (!Float.isNaN(myTimeAverageWake)) return myTimeAverageWake;
		float avgWake = TIME_AVERAGE_WAKE;
		isWeekendTomorrow();
		switch (type) {
		case TYPE_BUSINESS:
			float fv = TIME_BUSINESS_AVERAGE_START;
			if (myDay == 1) fv += 2;
			avgWake = fv;
			break;
		case TYPE_DWELLING:
			break;
		}
		return avgWake;
	}

	protected boolean isWeekend() {
		return myDay == 7 || myDay == 1;
	}
	
	private LocationInfo myLocationInfo;

	public void setLocationInfo(LocationInfo locationInfo) {
		if (myLocationInfo != null) {
			// Once a location is held, a new one is accepted only if its server landscape id
			// matches; any other is ignored rather than swapped in.
			if (!CommonUtils.safeEquals(myLocationInfo.getServerLandscapeIdRaw(), locationInfo.getServerLandscapeIdRaw())) return;
		}

		myLocationInfo = locationInfo;
		reflectMoment();
		updateCivilianRiseSet();
		updateRooms();
	}
	
	protected Moment myMoment;
	
	public void setMoment(Moment m) {
		if (myMoment == m) return;
		if (myMoment != null) {
			// The listener moves from the old moment to the new one, and the immediate
			// onMomentChange applies it; m must not be null.
			myMoment.onChanged.removeListener(onMomentChange);
		}
		myMoment = m;
		m.onChanged.addListener(onMomentChange);
		onMomentChange();
	}
			
	private boolean myIsPlay = false;

	public void setPlay(boolean play) {
		if (myIsPlay == play) return;
		myIsPlay = play;
		validateTimer();
	}

	protected float mySleepWakeRadius = SLEEP_WAKE_RADIUS;

	protected float myLightSwitchPercent = 0.1f;
	protected float myOffP = OFF_DWELLING_P;
	protected float myVacantP = 0;
	protected long myDate = 0;
	protected RiseSetCalculator myCivilianRiseSet;

	public void updateAirColorTransform(float[] ctv) {
		if (windowSheet != null) {
			windowSheet.updateAirColorTransform(ctv);
		}
	}
	
	protected float getRiseSetRadius() {
		// 1.8333333 hours is 1 hour 50 minutes, so each twilight ramp spans 3 hours 40 minutes.
		return 1.8333333f;
	}

	// ramps linearly over 2 * radius at both ends of the interval from mid1 - radius to mid2 + radius, 0 outside
	private float computeLightPercent(float x, float mid1, float mid2, float radius) {
		// Example of a range that wraps midnight, with mid1 18.5, mid2 6.5 and radius 1.8333333:
		// start is 16.67, and end 8.33 moves to 32.33. An hour of 17.5 is 0.83 past start, giving
		// 0.83 / 3.67 = 0.23, while 12 becomes 36 and returns 0.
		float start = mid1 - radius;
		float end = mid2 + radius;

		if (start < 0) {
			start += 24;
		}
		if (end < start) {
			end += 24;
		}
		// Hours before start move into the next day, so x is compared on the same wrapped scale as
		// end.
		if (x < start) {
			x += 24;
		}

		if (start < x && x < end) {
			float d1 = (end - x);
			float minD = (2 * radius);
			if (d1 < minD) {
				return d1 * 1 / minD;
			}
			d1 = (x - start);
			if (d1 < minD) {
				return d1 * 1 / minD;
			}
			return 1;
		}
		return 0;
	}
	
}
