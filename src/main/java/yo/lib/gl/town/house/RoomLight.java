package yo.lib.gl.town.house;

import app.core.DebugLog;
import app.event.Signal;
import app.core.time.TickEvent;
import app.core.time.TimeRange;

import rs.lib.mp.x.Event;

public class RoomLight {
	
	/**
	 * Selection overrides the normal on state only while luminance is at or below 0.7.
	 */
	public static final float MAX_DARK_LUMINANCE = 0.7f;
	
	private float myVisitedChance = Float.NaN;
	private boolean myVisited = true;
	private long myVisitedSwitchMs = -1;
	private long myVisitedMaxPeriodMs = -1;
	private Room myRoom;
	
	public RoomLight(Room room) {
		super();
		myRoom = room;
	}

	/**
	 * Dispatched when light is turned on or off.
	 * Listeners of this signal expected to add or remove glow sprites.
	 */
	public Signal<Event> onSwitch = new Signal<Event>();

	/**
	 * True if any light sign should be shown.
	 * Listeners of onSwitch signal are responsible for visual representation.
	 */
	public boolean on = false;

	/**
	 * Set in it to test visual representation on light
	 */
	public boolean debugOn = false;

	/**
	 * True it landscape lightning conditions are dark enough for showing light sign
	 */
	private boolean myDark;

	/**
	 * True if the room is asleep at the moment, based on sleep/wake/time
	 */
	private boolean mySleep;
	
	/**
	 * Luminance threshold below which the room is considered dark, between 0 and 1.
	 * Higher values mean higher chance for window lights to be switched on in dark environment.
	 */
	public float luminanceDark = 0.5f;

	private TickEvent myVisitedSwitchEvent = null;

	private boolean mySelected = false;
	private boolean myIsSelectionSet = false;
	
	/**
	 * Current time in hours, between 0 and 24.
	 */
	public float time;
	
	/**
	 * Time in hours when the room goes to sleep, between 0 and 24.
	 * If this moment is undefined, then Float.NaN.
	 */
	public float timeSleep;
	
	/**
	 * Time in hours when the room wakes up, between 0 and 24.
	 * If this moment is undefined, then Float.NaN.
	 */
	public float timeWake;

	/**
	 * True if this room will never sleep
	 */
	public boolean noSleep = false;
	
	/**
	 * Timing is needed only when the room could be lit and the chance is under 1; a NaN chance
	 * fails the test, so rooms without a visited style never schedule.
	 */
	private boolean isVisitedSwitching() {
		return (myDark && !mySleep && myVisitedChance < 1);
	}

	/**
	 * The wait scales with the chance of the current state. Example: chance 0.6, max 1,500,000 ms:
	 * visited waits up to 900,000 ms, unvisited up to 600,000 ms.
	 */
	private void randomiseNextVisitedSwitch() {
		double k = ((myVisited) ? myVisitedChance : (1 - myVisitedChance)) * myVisitedMaxPeriodMs;
		myVisitedSwitchMs = (long)(k * Math.random());
	}
	
	/**
	 * At most one switch event is pending at a time.
	 */
	private void scheduleNextVisitedSwitch() {
		if (myVisitedSwitchEvent != null) return;
		
		myVisitedSwitchEvent = myRoom.getHouse().getTicker().getQueue().schedule(new TickEvent(myVisitedSwitchMs) {
			@Override
			public void run(boolean wasDropped) {
				
				// Cleared first so a new event can be scheduled, even when this one was dropped.
				myVisitedSwitchEvent = null;
				
				// The state flips even on a drop or a disposed room, but nothing is rescheduled
				// then.
				myVisited = !myVisited;
				
				if (wasDropped) return;
				if (myRoom.isDisposed()) return;
				
				randomiseNextVisitedSwitch();
				
				update();
			}
		});
	}
	
	/**
	 * Schedules or cancels only when the need for a timer differs from whether one is pending.
	 */
	private void updateVisitedTimer() {
		boolean visitedSwitching = isVisitedSwitching();
				
		boolean hasTimer = (myVisitedSwitchEvent != null);
		if (hasTimer == visitedSwitching) return;
		
		if (visitedSwitching) {
			scheduleNextVisitedSwitch();
		}
		else {
			myRoom.getHouse().getTicker().getQueue().cancel(myVisitedSwitchEvent);
		}
	}
	

	public boolean isDark() {
		return myDark;
	}
	
	/**
	 * If lumination is too light, lights cannot be visible, unless
	 * this method called setting selection value to true.
	 */
	public void setSelected(boolean value) {
		
		myIsSelectionSet = true;
		mySelected = value;
		
		update();
	}

	/**
	 * Set the likelihood that room will have light at night. 
	 * @param chance  from 0 to 1
	 * @param maxPeriod  maximum period in ms after which light will be switched on/off
	 */
	public void setVisitedStyle(float chance, long maxPeriod) {
		
		if (chance < 0 || chance > 1) {
			DebugLog.logSevere("chance is out of bounds, value=" + chance);
		}
		
		myVisitedChance = chance;
		myVisitedMaxPeriodMs = maxPeriod;
		myVisited = (Math.random() < myVisitedChance);

		randomiseNextVisitedSwitch();
		updateVisitedTimer();
	}

	
	/**
	 * Range problems are only logged and the update goes on.
	 */
	public void update() {
		
		if (time < 0 || time > 24 || Float.isNaN(time)) {
			DebugLog.logSevere("RoomLight.update(), time is out of range, value=" + time);
		}
		
		if (timeSleep < 0 || timeSleep > 24) {
			DebugLog.logSevere("RoomLight.update(), timeSleep is out of range, value=" + timeSleep);
		}

		if (timeWake < 0 || timeWake > 24) {
			DebugLog.logSevere("RoomLight.update(), timeWake is out of range, value=" + timeWake);
		}

		float lum = myRoom.getHouse().getLuminance();
		
		myDark = (lum < luminanceDark);

		// If either wake or sleep time is missing the room always counts as asleep, whatever
		// noSleep says.
		boolean isSleepExceedingLimit0 = Float.isNaN(timeWake) || Float.isNaN(timeSleep);
		
		boolean isSleepExceedingLimit1 = !noSleep
			&& TimeRange.isBetween(time, timeSleep, timeWake);
		
		mySleep = isSleepExceedingLimit0 || isSleepExceedingLimit1;
		
		// debugOn turns the light on regardless of darkness, sleep or visits.
		boolean onNew = (myDark && !mySleep && myVisited) || debugOn;
		
		boolean isTooLight = myIsSelectionSet && (lum <= MAX_DARK_LUMINANCE);
		// This dispatches even when the state stays the same, and a changed state dispatches a
		// second time below.
		if (isTooLight) {
			onNew = mySelected;
			onSwitch.dispatch(null);
		}
		
		if (on != onNew) {
			on = onNew; 
			onSwitch.dispatch(null);
		}
		
		// Runs last, because the timer depends on the dark and sleep values set above.
		updateVisitedTimer();
	}

}
