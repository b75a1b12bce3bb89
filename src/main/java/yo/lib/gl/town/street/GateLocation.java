package yo.lib.gl.town.street;

import java.util.ArrayList;

import app.core.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;

/**
 * A place where men come out of and go into the town, like a door: it is busy while a man passes
 * it. A man spawned here walks off to a random finish.
 */
public class GateLocation extends StreetLocation {
	private boolean myIsBusy = false;

	public boolean isBusy() {
		return myIsBusy;
	}

	public void setBusy(boolean value) {
		myIsBusy = value;
	}

	/**
	 * Takes the man in, as if he stood in the gate.
	 */
	public void selected(Man man) {
	}

	/**
	 * The script that brings a man standing in the gate out to depth z; null for a plain walk.
	 */
	public Script createExitScript(Man man, float z) {
		return null;
	}

	/**
	 * Lets a man out of the gate and off along a route to a random finish.
	 */
	public void spawn(Man man) {
		man.selectStreetLocation(this);
		MenController controller = man.getStreetLife().getMenController();
		StreetLocation finish = controller.randomiseRouteFinish(man, this);
		ArrayList<StreetLocation> route = controller.getRouter().buildRoute(this, finish);
		man.runScript(new ManRouteScript(man, route));
	}
}
