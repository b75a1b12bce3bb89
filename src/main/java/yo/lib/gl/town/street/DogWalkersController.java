/*
 * Sends at most one owner and dog at a time across a man street, by day and without precipitation.
 * The owner follows a two-stop route from one end to the other. The dog runs its own walk script
 * at the owner's speed, a step ahead of him. Only the dog is returned and released when its walk
 * finishes; the owner's route runs by itself.
 */
package yo.lib.gl.town.street;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.town.creature.ProfileWalkScript;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;

import java.util.ArrayList;

/**
 * By day and in dry weather, now and then someone walks a dog along a street, the dog a step
 * ahead of its owner.
 */
public class DogWalkersController extends OccasionalActorController {
	public DogWalkersController(StreetLife host) {
		super(host, 40000);
	}

	@Override
	protected int findExpectedCount() {
		if (myHost.manStreetIndices == null || myHost.manStreetIndices.isEmpty()) return 0;
		return isGoodWeather() && isDay() ? 1 : 0;
	}

	@Override
	protected LandscapeActor doSpawn() {
		MenController men = myHost.getMenController();
		Street street = men.randomiseStreet();
		StreetLocation start = men.randomiseStreetEntrance(street);
		StreetLocation finish = men.randomiseStreetEntrance(street, start.anchor == 1 ? 2 : 1);
		Man man = men.getFactory().createForType(3);
		man.randomise();
		ArrayList<StreetLocation> route = new ArrayList<>();
		route.add(start);
		route.add(finish);
		man.runScript(new ManRouteScript(man, route));

		Dog dog = new Dog(myHost.getCreatureContext());
		dog.setIdentityScale(dog.vectorScale * Dog.VECTOR_SCALE);
		dog.animationXSpeed = Dog.ANIMATION_SPEED / dog.vectorScale;
		dog.randomise();
		dog.setSpeed(man.getSpeed());
		dog.setDirection(start.direction);
		dog.setWorldZ(man.getWorldZ() + 1);
		float step = 40 * dog.vectorScale;
		// Example: with vectorScale 1 the step is 40, so in direction 2 the dog starts 40 units
		// past the owner's x, otherwise 40 units before it; its target lies the same step beyond
		// the street end.
		dog.setWorldX(man.getWorldX() + (start.direction == 2 ? step : -step));
		myHost.addActor(dog);
		ProfileWalkScript walk = new ProfileWalkScript(dog);
		walk.checkTargetOnTick = true;
		walk.setTargetX(start.direction == 2 ? street.x2 + step : street.x1 - step);
		walk.onFinishSignal.addListener(e -> release(dog));
		dog.runScript(walk);
		return dog;
	}
}
