/*
 * Models one drawn house as a list of rooms and passes every lifecycle and lighting call on to
 * each room. The owning landscape part creates it, and each room adds itself through addRoom.
 * Attach then hands over the display container, after which play, hour and light updates reach
 * every room in list order. Luminance stored by updateLight is read back by the room lights, so it
 * has to be set before the rooms update.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

import app.core.DebugLog;
import app.core.time.Ticker;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;

public class House {
	private boolean myIsAttached = false;
	private boolean myIsPlay = false;
	private float myLuminance = 1;
	private DisplayObjectContainer myMc;
	private DisplayObject mySnowMc;
	protected RoomFactory myRoomFactory;
	private ArrayList<Room> myRooms;
	public float distance;
	public float actorScale = 1;
	public String name;
	private LandscapePart myLandscapePart;

	
	public House (LandscapePart landscapePart) {
		myLandscapePart = landscapePart;
		// The factory is bound to this house, so every room it builds registers here.
		myRoomFactory = new RoomFactory(this);
		myRooms = new ArrayList<Room>();
	}

	private void disposeRooms() {
		int n = myRooms.size();
		for(int i = 0; i < n; i++) {
			Room room = myRooms.get(i);
			room.dispose();
		}
		myRooms = null;
	}

	/**
	 * A new room takes the current play state, so rooms added after setPlay match the others;
	 * Room's constructor is the caller.
	 */
	public void addRoom(Room room) {
		room.setPlay(myIsPlay);
		myRooms.add(room);
	}

	public void attach(DisplayObjectContainer mc) {
		myIsAttached = true;
		myMc = mc;

		// The snow layer is optional: it stays null when the container has no child named "snow",
		// and the part then skips snow tinting.
		mySnowMc = mc.getChildByNameOrNull("snow");
		
		// Propagate attaching
		int n = myRooms.size();
		for(int i = 0; i < n; i++) {
			Room room = myRooms.get(i);
			room.attach();
		}

	}
	
	public void detach() {
		myIsAttached = false;

		// Propagate detaching
		int n = myRooms.size();
		for(int i = 0; i < n; i++) {
			Room room = myRooms.get(i);
			room.detach();
		}

	}

	/**
	 * Disposes every room and then drops the list, so no room-related method should be called
	 * afterwards.
	 */
	public void dispose() {
		disposeRooms();
	}

	
	public LandscapePart getLandscapePart() {
		return myLandscapePart;
	}
	
	public LandscapeView getLandscapeView() {
		return myLandscapePart.getView();
	}
	
	public float getLuminance() {
		return myLuminance;
	}

	public DisplayObjectContainer getMc() {
		return myMc;
	}
	
	public RoomFactory getRoomFactory() {
		return myRoomFactory;
	}

	public ArrayList<Room> getRooms() {
		return myRooms;
	}

	public DisplayObject getSnowMc() {
		return mySnowMc;
	}

	public Ticker getTicker() {
		return myLandscapePart.getStageModel().ticker;
	}

	public boolean isAttached() {
		return myIsAttached;
	}
	
	
	public void setPlay (boolean value) {
		
		// Repeated values return early, so rooms only hear real changes.
		if (myIsPlay == value) return;
		
		myIsPlay = value;
		
		int n = myRooms.size();
		for(int i = 0; i < n; i++) {
			Room room = myRooms.get(i);
			room.setPlay(value);
		}
	}

	/**
	 * Set current time on window lights
	 * @param value hours
	 */
	public void setRealHour(float value) {
		int n = myRooms.size();
		for(int i = 0; i < n; i++) {
			Room room = myRooms.get(i);
			RoomLight light = room.light;
			
			// Each room light gets the hour and then re-evaluates on or off against its own wake
			// and sleep times.
			light.time = value;

			light.update();
		}
		
	}

	public void updateLight(float[] ct, float[] airCt, float luminance) {

		if (myMc == null) {
			DebugLog.logSevere("myMc is null");
			
		}
		
		myMc.getChildByNameOrNull("body").setColorTransform(ct);
		
		// Stored before the room loop because each room light reads this luminance during its
		// update.
		myLuminance = luminance;
		
		// Propagate updating light
		int n = myRooms.size();
		for(int i = 0; i < n; i++) {
			Room room = myRooms.get(i);
			room.updateLight(ct, airCt);
		}

	}

}
