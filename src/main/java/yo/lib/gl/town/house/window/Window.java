package yo.lib.gl.town.house.window;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomChild;

/**
 * A window of a room: the named display object of the house art, found on attach.
 */
public abstract class Window extends RoomChild {
	public final String name;
	protected DisplayObject myDob;

	public Window(Room room, String name) {
		super(room);
		this.name = name;
	}

	public DisplayObject getDob() {
		return myDob;
	}

	@Override
	public void attach() {
		DisplayObjectContainer mc = getHouse().getMc();
		myDob = name == null ? null : mc.getChildByNameOrNull(name);
	}

	@Override
	public void detach() {
		myDob = null;
	}
}
