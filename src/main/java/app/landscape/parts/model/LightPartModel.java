package app.landscape.parts.model;

import yo.lib.gl.town.house.Room;

/**
 * What a light switch part shows: the room whose light it follows.
 */
public class LightPartModel {
	private final Room myRoom;

	public LightPartModel(Room room) {
		myRoom = room;
	}

	public Room getState() {
		return myRoom;
	}
}
