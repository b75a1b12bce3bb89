/*
 * Groups one room's children, such as windows, with its light, and relays attach, detach, play,
 * dispose and light calls from the house to each child in list order. Constructing a room
 * registers it with its house.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

public class Room {
	
	/**
	 * The type steers the house part: living rooms get randomised wake and sleep hours, shops copy
	 * wakeTime and sleepTime.
	 */
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_LIVING = 1;
	public static final int TYPE_SHOP = 2;
	
	private House myHouse;
	private boolean myIsPlay = false;
	private boolean myIsDisposed;
	public RoomLight light;
	public String name;
	public int type = TYPE_DEFAULT;
	private ArrayList<RoomChild> myChildren;
	
	/**
	 * Time in hours when window lights should be turned on
	 */
	public float wakeTime = Float.NaN;
	
	/**
	 * Time in hours when window lights should be turned off
	 */
	public float sleepTime = Float.NaN;
	
	public Room(House house, int type) {
		super();
		myHouse = house;
		this.type = type;
		
		light = new RoomLight(this);
		myChildren = new ArrayList<RoomChild>();
		
		// Registration happens here, so callers must not call addRoom themselves or the room would
		// be listed twice.
		myHouse.addRoom(this);
	}

	public void addChild(RoomChild child) {
		// A new child receives the room's current play state before it joins the list.
		child.roomPlayChange(myIsPlay);
		myChildren.add(child);
	}

	public void attach() {
		int n = myChildren.size();
		for(int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.attach();
		}
	}
	
	public void detach() {
		int n = myChildren.size();
		for(int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.detach();
		}
	}

	public void dispose() {
		myIsDisposed = true;
		int n = myChildren.size();
		for(int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.dispose();
		}
		// The list is dropped after its children are disposed; isDisposed lets a pending light
		// timer return without work.
		myChildren = null;
	}

	public House getHouse() {
		return myHouse;
	}
	
	public boolean isDisposed() {
		return myIsDisposed;
	}
	
	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		
		int n = myChildren.size();
		for(int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.roomPlayChange(value);
		}
	}
	
	public String toString() {
		return (name != null) ? name : "[Room]";
	}
	
	public void updateLight(float[] ct, float[] airCt) {

		// The light is re-evaluated first, reading the house luminance already updated, and the
		// children then get the color transforms.
		light.update();
		
		int n = myChildren.size();
		for(int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.updateLight(ct, airCt);
		}
		
	}
	
}
