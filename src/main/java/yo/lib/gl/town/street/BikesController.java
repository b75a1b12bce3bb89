/*
 * Spawns at most one cyclist at a time on a man street, by day, without precipitation, and above 5
 * degrees or with an unknown (NaN) temperature. The rider crosses the street from one end to the
 * other at mySpeedFactor times his normal speed.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.town.man.Gentleman;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;

/**
 * Cyclists ride along the streets by day in dry, not cold weather, faster than walkers.
 */
public class BikesController extends OccasionalActorController {
	protected float mySpeedFactor = 2.5f;

	public BikesController(StreetLife host) {
		super(host, 30000);
	}

	@Override
	protected int findExpectedCount() {
		if (myHost.manStreetIndices == null || myHost.manStreetIndices.isEmpty()) return 0;
		float t = myHost.getStageModel().getWeather().temperature.getValue();
		boolean warm = Float.isNaN(t) || t > 5;
		return isGoodWeather() && isDay() && warm ? 1 : 0;
	}

	@Override
	protected LandscapeActor doSpawn() {
		MenController men = myHost.getMenController();
		Street street = men.randomiseStreet();
		StreetLocation start = men.randomiseStreetEntrance(street);
		// Asks for the entrance at the other anchor (2 when the start is at 1, else 1), so the
		// ride crosses the street.
		StreetLocation finish = men.randomiseStreetEntrance(street, start.anchor == 1 ? 2 : 1);
		Man man = men.getFactory().createMan("gentleman");
		man.role = Gentleman.BIKER;
		man.canBeBig = false;
		man.randomise();
		man.setSpeed(man.getSpeed() * mySpeedFactor);
		// Auto-dispose is off so that release, called on exit, removes and disposes him and
		// updates the unit count.
		man.autoDisposeOnExit = false;
		man.onExit.addListener(e -> release(man));
		ArrayList<StreetLocation> route = new ArrayList<>();
		route.add(start);
		route.add(finish);
		man.runScript(new ManRouteScript(man, route));
		return man;
	}
}
