package yo.lib.gl.town.house;

/**
 * Base for objects placed in a room, with empty lifecycle methods; subclasses override doPlay and
 * doUpdateLight to react to play and light changes.
 */
public class RoomChild {
	
	protected float[] myAirCt;
	protected float[] myCt;
	protected boolean myIsDisposed = false;
	protected boolean myIsPlay = false;
	protected Room myRoom;
	
	public RoomChild(Room room) {
		super();
		myRoom = room;
	}

	public void attach() {
		
	}

	public void detach() {
		
	}

	public void dispose() {
		myIsDisposed = true;
	}
	
	public House getHouse() {
		return myRoom.getHouse();
	}

	public Room getRoom() {
		return myRoom;
	}
	
	public boolean isDisposed() {
		return myIsDisposed;
	}

	protected void doPlay(boolean value) {
		
	}
	
	public void roomPlayChange(boolean value) {
		// Play starts false, so an initial false call does nothing and doPlay fires only on a real
		// change.
		if (myIsPlay == value) return;
		myIsPlay = value;
		doPlay(value);
	}
	
	protected void doUpdateLight() {
		
	}
	
	public void updateLight(float[] ct, float[] airCt) {
		
		// The transforms are stored before the hook so that doUpdateLight overrides can read myCt
		// and myAirCt.
		myCt = ct;
		myAirCt = airCt;
		
		doUpdateLight();
	}
	
}
