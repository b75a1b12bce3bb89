package yo.lib.gl.town.street;

import java.util.ArrayList;

import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Spawns actors of one kind now and then, up to the count the weather and hour allow, and drops
 * each when its walk is over.
 */
abstract class OccasionalActorController {
	protected final StreetLife myHost;
	private final UnitSpawnController mySpawnController;
	private final ArrayList<LandscapeActor> myActors = new ArrayList<>();
	private final long myAverageLife;

	private final EventListener<Event> onSpawn = e -> {
		spawnOne();
		schedule();
	};

	private final EventListener<Event> onStageModelChange = e -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) e).delta;
		if (delta.all || delta.weather || delta.day || delta.momentModelDelta != null) schedule();
	};

	OccasionalActorController(StreetLife host, long averageLife) {
		myHost = host;
		myAverageLife = averageLife;
		mySpawnController = new UnitSpawnController(host.getStageModel().ticker);
	}

	/**
	 * How many of the actors may be out now.
	 */
	protected abstract int findExpectedCount();

	/**
	 * Puts a new actor on the street and sets it going; null when none fits now.
	 */
	protected abstract LandscapeActor doSpawn();

	private void spawnOne() {
		LandscapeActor actor = doSpawn();
		if (actor == null) return;
		myActors.add(actor);
		mySpawnController.setUnitCount(myActors.size());
	}

	/**
	 * The actor's walk is over: it leaves the street.
	 */
	protected void release(LandscapeActor actor) {
		if (!myActors.remove(actor)) return;
		if (!actor.isDisposed()) {
			if (myHost.isChild(actor)) myHost.removeActor(actor);
			actor.dispose();
		}
		if (mySpawnController != null) mySpawnController.setUnitCount(myActors.size());
	}

	private void schedule() {
		mySpawnController.setAverageUnitLife(myAverageLife);
		mySpawnController.setExpectedUnitCount(findExpectedCount());
		mySpawnController.schedule();
	}

	protected boolean isGoodWeather() {
		return !myHost.getStageModel().getWeather().sky.precipitation.isActive();
	}

	protected boolean isDay() {
		return !myHost.getStageModel().light.isDarkForHuman();
	}

	public void start() {
		mySpawnController.onSpawn.addListener(onSpawn);
		myHost.getStageModel().onChange.addListener(onStageModelChange);
		schedule();
	}

	public void dispose() {
		myHost.getStageModel().onChange.removeListener(onStageModelChange);
		mySpawnController.onSpawn.removeListener(onSpawn);
		mySpawnController.dispose();
		myActors.clear();
	}
}
