package yo.lib.gl.town.cafe;

import java.util.ArrayList;

import app.event.Signal;

import rs.lib.mp.FloatRange;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.street.StreetLife;

/**
 * A street cafe with its tables and chairs. It is open from OPEN_HOUR to CLOSE_HOUR, and men sit
 * outside only in good weather; how many come follows the hour.
 */
public class Cafe {
	public static final float OPEN_HOUR = 8;
	public static final float CLOSE_HOUR = 23;

	public String name;
	/**
	 * How long a man stays, ms.
	 */
	public final FloatRange stayRange = new FloatRange(60000, 300000);
	public final Signal<Event> onOpenChange = new Signal<>();
	private final StreetLife myStreetLife;
	private final ArrayList<CafeTable> myTables = new ArrayList<>();
	private final ArrayList<CafeChairLocation> myChairs = new ArrayList<>();
	private Room myRoom;
	private boolean myIsOpen = false;

	private final EventListener<Event> onStageModelChange = e -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) e).delta;
		if (delta.all || delta.momentModelDelta != null) updateOpen();
	};

	public Cafe(StreetLife streetLife) {
		myStreetLife = streetLife;
	}

	private YoStageModel getStageModel() {
		return myStreetLife.getStageModel();
	}

	public void setRoom(Room room) {
		myRoom = room;
	}

	public Room getRoom() {
		return myRoom;
	}

	public void addTable(CafeTable table) {
		myTables.add(table);
	}

	public void addChair(CafeChairLocation chair) {
		myChairs.add(chair);
		myStreetLife.addLocation(chair);
	}

	public int getChairCount() {
		return myChairs.size();
	}

	public void attach() {
		getStageModel().onChange.addListener(onStageModelChange);
		updateOpen();
	}

	public void detach() {
		getStageModel().onChange.removeListener(onStageModelChange);
		for (CafeChairLocation chair : myChairs) {
			chair.man = null;
			chair.setBusy(false);
		}
	}

	public void dispose() {
		myTables.clear();
		myChairs.clear();
	}

	private void updateOpen() {
		float hour = getStageModel().moment.getLocalRealHour();
		boolean open = hour >= OPEN_HOUR && hour < CLOSE_HOUR;
		if (myIsOpen == open) return;
		myIsOpen = open;
		onOpenChange.dispatch(null);
	}

	public boolean isOpen() {
		return myIsOpen;
	}

	/**
	 * No rain or snow, and not cold.
	 */
	public boolean isGoodWeather() {
		YoStageModel m = getStageModel();
		if (m.getWeather().sky.precipitation.isActive()) return false;
		float t = m.getWeather().temperature.getValue();
		return Float.isNaN(t) || t > 10;
	}

	/**
	 * The share of chairs that are taken at this hour: more at lunch and in the evening, none while
	 * the cafe is closed.
	 */
	public float findCurrentExpectedDensity() {
		if (!isOpen()) return 0;
		float hour = getStageModel().moment.getLocalRealHour();
		if (hour >= 12 && hour < 14) return 0.8f;
		if (hour >= 18 && hour < 22) return 0.9f;
		return 0.4f;
	}

	public CafeChairLocation randomiseChair(boolean vacantOnly) {
		ArrayList<CafeChairLocation> candidates = new ArrayList<>();
		for (CafeChairLocation chair : myChairs) {
			if (!vacantOnly || !chair.isBusy()) candidates.add(chair);
		}
		if (candidates.isEmpty()) return null;
		return candidates.get((int) (Math.random() * candidates.size()));
	}

	/**
	 * Two vacant chairs of one table, for a couple; null if no table has them.
	 */
	public CafeChairLocation[] getChairPair() {
		for (CafeTable table : myTables) {
			CafeChairLocation first = null;
			for (CafeChairLocation chair : table.chairs) {
				if (chair.isBusy()) continue;
				if (first == null) {
					first = chair;
				} else {
					return new CafeChairLocation[] {first, chair};
				}
			}
		}
		return null;
	}
}
