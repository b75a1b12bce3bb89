package yo.lib.gl.town.man;

import yo.lib.gl.town.street.Avenue;

/**
 * Walks a man along an avenue, into the depth or out of it; x follows the avenue, which is
 * straight, from where he is to the target x.
 */
public class ManAvenueWalkScript extends ManVerticalWalkScript {
	public final Avenue avenue;

	public ManAvenueWalkScript(Man man, Avenue avenue) {
		super(man);
		this.avenue = avenue;
	}
}
