package yo.lib.gl.town.street;

import yo.lib.gl.town.house.Door;

/**
 * A gate that is a house door; it is busy while its door is.
 */
public class DoorLocation extends GateLocation {
	public final Door door;

	public DoorLocation(Door door) {
		this.door = door;
	}

	@Override
	public boolean isBusy() {
		return door.isBusy();
	}

	@Override
	public void setBusy(boolean value) {
		door.setBusy(value);
	}
}
