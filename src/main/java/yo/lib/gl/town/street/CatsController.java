/*
 * Spawns at most one cat at a time while there is no precipitation. It starts at x1 or x2 of a
 * random man street, with direction 2 from x1 and 1 from x2. Its browse script keeps it between
 * those two ends, and the cat is released when the script finishes.
 */
package yo.lib.gl.town.street;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.cat.CatBrowseScript;

/**
 * A cat now and then strolls along a street, stopping to sit, and in dry weather only.
 */
public class CatsController extends OccasionalActorController {
	public CatsController(StreetLife host) {
		super(host, 60000);
	}

	@Override
	protected int findExpectedCount() {
		if (myHost.manStreetIndices == null || myHost.manStreetIndices.isEmpty()) return 0;
		return isGoodWeather() ? 1 : 0;
	}

	@Override
	protected LandscapeActor doSpawn() {
		Street street = myHost.getMenController().randomiseStreet();
		Cat cat = new Cat(myHost.getCreatureContext());
		// Size and acceleration are multiplied by the cat's vectorScale, but animation speed is
		// divided by it.
		cat.setIdentityScale(cat.vectorScale * Cat.VECTOR_SCALE);
		cat.animationXSpeed = Cat.ANIMATION_SPEED / cat.vectorScale;
		cat.acceleration = Cat.ACCELERATION * cat.vectorScale;
		cat.randomise();
		float speed = Cat.REGULAR_SPEED * cat.vectorScale;
		cat.setPreferredSpeed(speed);
		cat.setSpeed(speed);
		boolean toRight = Math.random() < 0.5;
		cat.setDirection(toRight ? 2 : 1);
		cat.setWorldZ(street.randomiseZ());
		cat.setWorldX(toRight ? street.x1 : street.x2);
		myHost.addActor(cat);
		CatBrowseScript script = new CatBrowseScript(cat);
		script.left = street.x1;
		script.right = street.x2;
		script.onFinishSignal.addListener(e -> release(cat));
		cat.runScript(script);
		return cat;
	}
}
