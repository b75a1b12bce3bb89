package yo.lib.gl.town.cafe;

import app.core.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Street;

/**
 * A chair of the street cafe: men walk to it from the street at x, z, sit at the seat point
 * (screen coordinates) facing its direction, and get up to walk on.
 */
public class CafeChairLocation extends GateLocation {
	public Cafe cafe;
	public CafeTable table;
	public Man man;
	public final float seatX;
	public final float seatY;

	public CafeChairLocation(String id, Street street, float x, float z, float seatX, float seatY, int direction) {
		this.id = id;
		this.road = street;
		this.x = x;
		this.z = z;
		this.seatX = seatX;
		this.seatY = seatY;
		this.direction = direction;
	}

	@Override
	public Script createEnterScript(Man man) {
		return new ManCafeEntranceScript(man, this, 3);
	}

	@Override
	public Script createExitScript(Man man, float z) {
		return new ManCafeEntranceScript(man, this, 4);
	}

	/**
	 * Seats the man at once; a man without a script stays there.
	 */
	@Override
	public void selected(Man man) {
		setBusy(true);
		man.setWorldX(x);
		man.setWorldZ(z);
		man.setDirection(direction);
		man.getBody().selectArmature("Profile");
		man.setScreenX(seatX);
		man.setScreenY(seatY);
		if (!man.getStreetLife().isChild(man)) man.getStreetLife().addActor(man);
		if (man.script == null) man.runScript(new ManCafeScript(man, this));
	}
}
