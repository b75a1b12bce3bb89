package yo.lib.gl.town.street;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.town.carriage.Carriage;

/**
 * By day and in dry weather, now and then a baby carriage rolls along a lane.
 */
public class CarriagesController extends OccasionalActorController {
	public CarriagesController(StreetLife host) {
		super(host, 60000);
	}

	@Override
	protected int findExpectedCount() {
		if (myHost.carStreetIndices == null || myHost.carStreetIndices.isEmpty()) return 0;
		return isGoodWeather() && isDay() ? 1 : 0;
	}

	@Override
	protected LandscapeActor doSpawn() {
		Carriage carriage = new Carriage(myHost);
		carriage.randomise();
		carriage.onDisposed.addListener(e -> release(carriage));
		carriage.randomiseLocation(true);
		carriage.start();
		return carriage;
	}
}
