package yo.lib.gl.town.street;

import app.core.script.Script;

import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.man.Man;

/**
 * A house door on a street: men walk the street to it and go in, or come out of it onto the
 * street; cars stop in front of it on the car street.
 */
public class StreetDoorLocation extends DoorLocation {
	public final CarStreet carStreet;
	private final StreetLife myStreetLife;

	public StreetDoorLocation(StreetLife streetLife, yo.lib.gl.town.house.Door door, String id, Road road, CarStreet carStreet) {
		super(door);
		myStreetLife = streetLife;
		this.id = id;
		this.road = road;
		this.carStreet = carStreet;
		this.x = door.enterScreenPoint.x;
		this.z = road.z1;
	}

	@Override
	public void selected(Man man) {
		door.spawnMan(man);
	}

	@Override
	public Script createEnterScript(Man man) {
		man.setDirection(3);
		StreetDoorScript script = new StreetDoorScript(this, man);
		script.doorScript.z2 = man.getWorldZ();
		return script;
	}

	@Override
	public Script createExitScript(Man man, float z) {
		man.setDirection(4);
		StreetDoorScript script = new StreetDoorScript(this, man);
		script.doorScript.z2 = Float.isNaN(z) ? road.z1 - 1 : z;
		return script;
	}
}
