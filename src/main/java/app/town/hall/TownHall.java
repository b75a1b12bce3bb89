package app.town.hall;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * The town hall of the second line: its office windows, and the tower clock whose hands show the
 * local time.
 */
public class TownHall extends SimpleHousePart {
	private static final float DISTANCE = 310;

	public TownHall(String id) {
		super(id, DISTANCE);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		f.oneWindow("w1", 2);
		f.oneWindow("w2", 2);
		f.oneWindow("w3", 2);
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		updateClock();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		super.doStageModelChange(delta);
		if (delta.all || delta.momentModelDelta != null) updateClock();
	}

	/**
	 * Turns the hands: the hour hand a full turn in 12 hours, the minute hand in one.
	 */
	private void updateClock() {
		DisplayObject clock = getContentContainer().getChildByNameOrNull("clock");
		if (!(clock instanceof DisplayObjectContainer)) return;
		float hour = getStageModel().moment.getLocalRealHour();
		DisplayObjectContainer c = (DisplayObjectContainer) clock;
		DisplayObject hourHand = c.getChildByNameOrNull("hourHand");
		DisplayObject minuteHand = c.getChildByNameOrNull("minuteHand");
		if (hourHand != null) hourHand.setRotation((float) (2 * Math.PI * (hour % 12) / 12));
		if (minuteHand != null) minuteHand.setRotation((float) (2 * Math.PI * (hour % 1)));
	}
}
