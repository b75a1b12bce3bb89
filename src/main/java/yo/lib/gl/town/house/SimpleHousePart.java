/*
 * A landscape part that owns a House, builds its rooms through the doAddRooms hook, and keeps room
 * lights and tints in step with the stage model. Once per day it randomises each room's darkness
 * threshold and wake and sleep hours. On time changes it passes the local hour to the rooms. On
 * light changes it recomputes color transforms for the awning, neon, house body, rooms and snow.
 * Attaching forces a full update, and a location switch forces the daily randomisation to run
 * again.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

import app.core.DebugLog;

import rs.lib.mp.FloatRange;
import rs.lib.mp.astro.RiseSetCalculator;
import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.time.Clock;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.mp.model.location.LocationFlags;
import yo.lib.model.location.moment.MomentModelDelta;

public class SimpleHousePart extends LandscapePart {
	/**
	 * Each living room has a 5% chance per day of never sleeping.
	 */
	protected static final float LIVING_ROOM_NO_SLEEP_CHANCE = 0.05f;
	/**
	 * The sleep hour is drawn between 20 and 25; the % 24 below wraps values past midnight, so
	 * 24.5 becomes 0.5.
	 */
	private static final FloatRange LIVING_SLEEP_RANGE = new FloatRange(20.0f, 25.0f);
	private FloatRange LIVING_WAKE_RANGE = new FloatRange(6, 10);
	
	private long myLastRandomisedDay;
	protected House myHouse;
	private RiseSetCalculator myCurrentHumanDark;
	
	/**
	 * Scratch matrices reused on every update and handed to the house; room children keep
	 * references to them, so their contents change with each update.
	 */
	private float[] myTempCt = ColorMatrix.identity();
	private float[] myTempAirCt = ColorMatrix.identity();
	
	public SimpleHousePart(String id, float distance) {
		super(id);
		setDistance(distance);
	}
	
	private void addRooms () {
		doAddRooms();
	}

	
	private void randomiseRoomDark(Room room) {
		// The threshold falls in (0.4, 0.7]: for example, a random 0.5 gives 0.7 - 0.15 = 0.55,
		// and the room counts as dark when the house luminance drops below it.
		room.light.luminanceDark = (float)(0.7f - 0.3 * Math.random());
	}
	
	/**
	 * Using new day data, find out which rooms should be visible at night.
	 * And which rooms will sleep today.
	 */
	private void reflectDay() {
		
		long d = stageModel.getDay().getDate();
		
		// Returns on the same day as the last randomisation; resetting myLastRandomisedDay to 0
		// makes the next call re-randomise.
		if (Clock.getDayDelta(myLastRandomisedDay, d) == 0) return;
		myLastRandomisedDay = d;
		
		myCurrentHumanDark = stageModel.getDay().getSunHumanDarkTime();
		
		ArrayList<Room> rooms = myHouse.getRooms();
		int n = rooms.size();
		for(int i = 0; i < n; i++) {
			Room room = rooms.get(i);
			
			if (room.type == Room.TYPE_LIVING) {
				updateLivingRoomDarkAndSleep(room);
			}
			else if (room.type == Room.TYPE_SHOP) {
				updateShopRoomDarkAndSleep(room);
			}
			else {
				// Rooms of TYPE_DEFAULT, such as oneWindow rooms built with that type, are only
				// logged and get no threshold or hours.
				DebugLog.logSevere("Unexpected room type: " + room.type);
			}
		}
		
	}
	
	private void reflectTime() {
		
		float time = stageModel.moment.getLocalRealHour();
		
		myHouse.setRealHour(time);
		
	}
	
	private void totalUpdate() {
		
		reflectDay();
		reflectTime();
		updateLight();
	}
	
	
	protected void updateNeonLight(DisplayObject mc, float[] ct, float[] airCt, boolean isDark) {
		
		// A neon container with children is treated as day and night variants; anything else is
		// tinted directly.
		boolean isDayNightNeon = (mc instanceof DisplayObjectContainer);
		if (isDayNightNeon) {
			DisplayObjectContainer dayNightMc = (DisplayObjectContainer)mc;
			isDayNightNeon = (dayNightMc.getChildren().size() != 0);
			
			if (isDayNightNeon) {
			
				DisplayObject dayMc = dayNightMc.getChildByNameOrNull("day");
				if (dayMc == null) {
					DebugLog.logSevere("day is null");
				}
				// The day variant shows only when it is not dark and takes the outside transform,
				// while the night variant takes the light transform.
				dayMc.setVisible(!isDark);
				if (dayMc.isVisible()) {
					dayMc.setColorTransform(ct);
				}
				
				DisplayObject nightMc = dayNightMc.getChildByNameOrNull("night");
				nightMc.setVisible(isDark);
				if (nightMc.isVisible()) {
					nightMc.setColorTransform(airCt);
				}
				
				return;
			}
		}
		
		// A single object copies the light transform when dark, otherwise the outside transform,
		// into its own matrix and applies it.
		float[] mulCt = mc.requestColorTransform();
		float[] baseCt = isDark ? airCt : ct;
		ColorMatrix.INSTANCE.copy(baseCt, mulCt);
		mc.applyColorTransform();
		
	}
	
	private void updateLight() {

		// Update outside light on part itself
		stageModel.findColorTransform(myTempCt, getDistance());
		// The "light" variant becomes airCt for the neon night layer, the rooms and their
		// children.
		stageModel.findColorTransform(myTempAirCt, getDistance(), "light");
		boolean isDark = stageModel.light.isDarkForHuman();
		float lum = stageModel.light.findAmbientLightLuminance();
		
		DisplayObject mc = getContentContainer().getChildByNameOrNull("awning");
		if (mc != null) {
			((DisplayObjectContainer)mc).setInteractive(false);
			mc.setColorTransform(myTempCt);
		}
		
		mc = getContentContainer().getChildByNameOrNull("neon");
		if (mc != null) {
			
			updateNeonLight(mc, myTempCt, myTempAirCt, isDark);
			
		}
		
		// Update main body
		myHouse.updateLight(myTempCt, myTempAirCt, lum);
		
		// Snow is tinted last, with its own "snow" transform written into the object's matrix.
		mc = myHouse.getSnowMc();
		if (mc != null) {
			float[] snowCt = mc.requestColorTransform();
			stageModel.findColorTransform(snowCt, getDistance(), "snow");
			mc.applyColorTransform();
		}
		
		// The hook runs after the house, so subclasses can tint extra parts with the same
		// transforms.
		doUpdateLight(myTempCt, myTempAirCt, isDark);
	}
	
	private void updateLivingRoomDarkAndSleep(Room room) {
		randomiseRoomDark(room);
		doRandomiseWakeSleep(room);
	}

	private void updateShopRoomDarkAndSleep(Room room) {
		
		RoomLight light = room.light;

		randomiseRoomDark(room);
		// Shop hours come from the room; they default to NaN, and NaN wake or sleep times keep the
		// light in its sleep state, so it stays off.
		light.timeWake = room.wakeTime;
		light.timeSleep = room.sleepTime;
		
	}

	protected void doAddRooms() {
		
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer mc = getContentContainer();
		myHouse.name = mc.name;
		myHouse.distance = getDistance();
		// The house gets its container first, because House.updateLight inside totalUpdate uses
		// it.
		myHouse.attach(mc);
		myHouse.setPlay(isPlay());
		// Clears the stored day so the totalUpdate below re-randomises rooms.
		myLastRandomisedDay = 0;
		
		totalUpdate();
	}

	@Override
	protected void doDetach() {
		myHouse.detach();
	}

	@Override
	protected void doDispose() {
		myHouse.dispose();
		myHouse = null;
	}

	@Override
	protected void doInit() {
		setDistance(getDistance());
		
		myHouse = new House(this);
		
		// Runs after the house exists, so rooms built by subclasses register with it.
		addRooms();
	}
	
	@Override
	protected void doPlay(boolean value) {
		myHouse.setPlay(value);
	}
	
	protected void doRandomiseWakeSleep(Room room) {
		RoomLight light = room.light;
		// Wake hours 6 to 10 are unchanged by % 24.
		light.timeWake = (float)(RandomUtil.randomFloatInRangeUnseeded(LIVING_WAKE_RANGE) % 24);
		light.timeSleep = (float)(RandomUtil.randomFloatInRangeUnseeded(LIVING_SLEEP_RANGE) % 24);
		light.noSleep = (Math.random() < LIVING_ROOM_NO_SLEEP_CHANCE);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		
		// A full change recomputes everything, and a location switch also forces new daily
		// randomisation; otherwise only the flagged aspects update.
		if (delta.all) {
		
			MomentModelDelta momentDelta = delta.momentModelDelta;
			if (momentDelta != null) {
				LocationFlags mf = momentDelta.location;
				if ((mf != null) && mf.switched) {
					myLastRandomisedDay = 0;
				}
			}

			totalUpdate();
			return;
		}

		if (delta.day) {
			reflectDay();
		}

		MomentModelDelta momentDelta = delta.momentModelDelta;
		if (momentDelta != null && momentDelta.moment) {
			reflectTime();
		}
		
		if (delta.light) {
			updateLight();
		}
		
	}

	protected void doUpdateLight(float[] ct, float[] airCt, boolean isDark) {
		
	}

}
