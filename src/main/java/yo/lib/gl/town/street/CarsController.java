package yo.lib.gl.town.street;

import java.util.ArrayList;

import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.car.Car;

/**
 * The car traffic of a street life: cars drive in from the ends of the car lanes and out at the
 * other end, as many at a time as the hour asks for.
 */
public class CarsController {
	private static final long AVERAGE_CAR_LIFE = 15000;

	public int maxCarCount = 5;
	private final StreetLife myHost;
	private CarFactory myFactory;
	private final UnitSpawnController mySpawnController;
	private final ArrayList<Car> myCars = new ArrayList<>();

	private final EventListener<Event> onSpawn = e -> {
		spawn(true);
		scheduleSpawn();
	};

	private final EventListener<Event> onStageModelChange = e -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) e).delta;
		if (delta.all || delta.weather || (delta.momentModelDelta != null && delta.momentModelDelta.moment)) scheduleSpawn();
	};

	public CarsController(StreetLife host) {
		myHost = host;
		mySpawnController = new UnitSpawnController(host.getStageModel().ticker);
	}

	public void setFactory(CarFactory factory) {
		myFactory = factory;
	}

	public CarFactory getFactory() {
		return myFactory;
	}

	/**
	 * Fewer cars at night: a fifth of the maximum from midnight to 6, all of it by day.
	 */
	int findExpectedCount() {
		if (!StreetLife.SPAWN_CARS || myHost.carStreetIndices == null || myHost.carStreetIndices.isEmpty()) return 0;
		float hour = myHost.getStageModel().moment.getLocalRealHour();
		if (hour < 6) return Math.max(1, maxCarCount / 5);
		return maxCarCount;
	}

	private void scheduleSpawn() {
		mySpawnController.setAverageUnitLife(AVERAGE_CAR_LIFE);
		mySpawnController.setExpectedUnitCount(findExpectedCount());
		mySpawnController.schedule();
	}

	public void start() {
		mySpawnController.onSpawn.addListener(onSpawn);
		int n = findExpectedCount() / 2;
		for (int i = 0; i < n; i++) spawn(false);
		scheduleSpawn();
		myHost.getStageModel().onChange.addListener(onStageModelChange);
	}

	/**
	 * @param first true to drive in at a lane end, false to appear anywhere on a lane
	 */
	public void spawn(boolean first) {
		if (myFactory == null) return;
		spawn(first, myFactory.randomise());
	}

	public void spawn(boolean first, Car car) {
		car.randomiseLocation(first);
		car.start();
	}

	public void afterAdded(Car car) {
		myCars.add(car);
		mySpawnController.setUnitCount(myCars.size());
	}

	public void afterRemoved(Car car) {
		myCars.remove(car);
		mySpawnController.setUnitCount(myCars.size());
	}

	public void dispose() {
		YoStageModel model = myHost.getStageModel();
		model.onChange.removeListener(onStageModelChange);
		mySpawnController.onSpawn.removeListener(onSpawn);
		mySpawnController.dispose();
	}
}
