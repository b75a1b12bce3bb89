/*
 * Builds rooms and windows for one house. Each builder creates a Room, which registers itself with
 * the house, then optionally names it and adds a window child; living rooms also get a randomly
 * switching visited light.
 */
package yo.lib.gl.town.house;

import yo.lib.gl.town.house.window.ClassicWindowBox;
import yo.lib.gl.town.house.window.SimpleWindow;
import yo.lib.gl.town.house.window.Window;

public class RoomFactory {
	
	/**
	 * Probability that a living room's light starts as visited, and its weighting of the switch
	 * intervals.
	 */
	public static final float VISITED_CHANCE_1 = 0.6f;
	/**
	 * 25 * 60 * 1000 = 1,500,000 ms, the upper bound of the random interval between visited
	 * switches.
	 */
	public static final long VISITED_DELAY_MS_1 = 25 * 60 * 1000;
	private House myHouse;
	
	public RoomFactory(House house) {
		myHouse = house;
	}

	public Window addSimpleWindow(Room room, String name) {
		SimpleWindow window = new SimpleWindow(room, name);
		room.addChild(window);
		return window;
	}

	public Room atticClassic(String windowName) {
		
		// Currently built exactly like livingEmpty.
		Room room = livingEmpty(windowName);

		return room;
	}

	public Room livingClassic() {
		return livingClassic(null);
	}

	public Room livingEmpty(String windowName) {
		
		Room room = livingRoom();
		room.name = windowName;
		
		// A null name yields a room with no window child whose toString prints "[Room]".
		if (windowName != null)
			room.addChild(new SimpleWindow(room, windowName));
		
		return room;
	}

	public Room livingRoom() {
		
		Room room = new Room(myHouse, Room.TYPE_LIVING);

		room.light.setVisitedStyle(VISITED_CHANCE_1, VISITED_DELAY_MS_1);
		
		return room;
	}

	public Room oneWindow(String windowName, int roomType) {
		
		// No visited style is set here, so the visited chance stays NaN, no switch timer starts,
		// and the light follows only darkness and sleep times.
		Room room = new Room(myHouse, roomType);
		room.name = windowName;
		room.addChild(new SimpleWindow(room, windowName));
		
		return room;
	}

	public SimpleWindow windowClassic(Room room, String windowName) {
		
		SimpleWindow window = new SimpleWindow(room, windowName);
		room.addChild(window);
		
		ClassicWindowBox box = new ClassicWindowBox(window);
		
		return window;
	}
	
	public Room livingClassic(String windowName) {
		
		Room room = livingRoom();
		room.name = windowName;

		if (windowName != null)
			windowClassic(room, windowName);
		
		return room;
		
	}

}
