/*
 * Runs the animated street population of a landscape part. It holds the road map (streets,
 * avenues, intersections), the named locations, gates, benches and wait areas, and the list of
 * live actors. initMap builds and scales the map. On attach, if an armature cache was set, the
 * part creates and starts the spawn controllers. addActor and removeActor keep the actor list, the
 * content container and the men and cars controllers in step, and a disposed actor removes itself
 * through onActorDisposed. Detach first clears every actor and then disposes the controllers, and
 * addActor throws while that is in progress.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.core.DebugLog;
import app.core.Scaler;

import rs.lib.gl.actor.ChildDepthSorter;
import rs.lib.gl.actor.NamedActorLink;
import rs.lib.gl.atlas.SpriteTree;
import rs.lib.gl.dragonbones.ArmatureFactoryCache;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.ParticleManager;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.bench.StreetBenchPart;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.waitarea.WaitArea;

public class StreetLife extends LandscapePart {
	/**
	 * These flags are global statics; when verbose logging is on, the constructor copies SPAWN_ALL
	 * into the other three.
	 */
	public static boolean SPAWN_ALL = true;
	public static boolean SPAWN_CARS = true;
	public static boolean SPAWN_CREATURES = true;
	public static boolean SPAWN_MEN = true;

	public List<Intersection> intersections;
	/**
	 * Both index lists hold positions in roads, not in streets, and initMap fills them.
	 */
	public List<Integer> manStreetIndices;
	public List<Integer> carStreetIndices;
	public List<Road> roads;
	public Scaler projector;
	public ArrayList<Street> streets = new ArrayList<Street>();
	public ArrayList<Avenue> avenues = new ArrayList<Avenue>();
	/**
	 * Keyed by location id, so a later location with the same id replaces the earlier one.
	 */
	private HashMap<String, StreetLocation> myIdToLocationMap = new HashMap<String, StreetLocation>();
	public ArrayList<GateLocation> entranceLocations = new ArrayList<GateLocation>();
	public ArrayList<GateLocation> gateLocations = new ArrayList<GateLocation>();
	public ArrayList<BenchPart> benches = new ArrayList<BenchPart>();
	public ArrayList<StreetBenchPart> streetBenches = new ArrayList<StreetBenchPart>();
	public ArrayList<WaitArea> waitAreas = new ArrayList<WaitArea>();
	protected SpriteTree myActorsSpriteTree;
	private MenController myMenController;
	protected CarsController myCarsController;
	private CatsController myCatsController;
	private DogWalkersController myDogWalkersController;
	private BikesController myBikesController;
	private MotorbikesController myMotorbikesController;
	private CarriagesController myCarriagesController;
	private GhostsController myGhostsController;

	protected ArmatureFactoryCache myArmatureFactoryCollection;
	private ParticleManager myParticleManager;
	private Cafe myCafe = null;

	/**
	 * Overwritten from the stage location's traffic side on attach and on every stage model
	 * change.
	 */
	public int countryTrafficSide = 2;

	public boolean avenueEntranceEnabled = false;

	public float identityVolumeZ = Float.NaN;

	/**
	 * Must mirror the actors parented to the content container; isChild throws when the two
	 * disagree.
	 */
	private ArrayList<LandscapeActor> myActors = new ArrayList<LandscapeActor>();

	/**
	 * True only for the duration of doDetach.
	 */
	private boolean myIsDetaching = false;
	private CreatureContext myCreatureContext = new CreatureContext();

	public StreetLife(String id) {
		super(id);
		myCreatureContext.streetLife = this;
		if (Flags.verboseLogEnabled) {
			SPAWN_CARS = SPAWN_CREATURES = SPAWN_MEN = SPAWN_ALL;
		}
	}

	private void reflectLocationInfo() {
		countryTrafficSide = getStageModel().getLocation().getInfo().getTrafficSide();
	}

	/**
	 * Throws while detaching or when the actor is already listed. Otherwise it adds the actor to
	 * both the list and the container, notifies the men or cars controller by type, and subscribes
	 * to its disposal.
	 */
	public void addActor(LandscapeActor actor) {
		if (myIsDetaching) {
			throw new RuntimeException("addActor() called while detaching");
		}

		if (myActors.indexOf(actor) != -1) {
			throw new RuntimeException("StreetLife.addActor(), actor is already added, skipped");
		}

		myActors.add(actor);

		DisplayObjectContainer container = getContentContainer();
		container.addChild(actor);

		if (actor instanceof Man) {
			myMenController.afterAdded((Man) actor);
		} else if (actor instanceof Car) {
			myCarsController.afterAdded((Car) actor);
		}
		actor.onDisposed.addListener(onActorDisposed);
	}

	/**
	 * A StreetBenchPart is stored in both streetBenches and benches.
	 */
	public void addBench(BenchPart bench) {
		if (bench instanceof StreetBenchPart) {
			streetBenches.add((StreetBenchPart) bench);

		}

		benches.add(bench);
	}

	public void addEntranceLocation(GateLocation location) {
		entranceLocations.add(location);
		addLocation(location);
	}

	public void addGateLocation(GateLocation location) {
		gateLocations.add(location);
		addLocation(location);
	}

	public void addLocation(StreetLocation location) {
		myIdToLocationMap.put(location.id, location);
	}

	/**
	 * Always takes the last actor, so each removal leaves the earlier indices unchanged.
	 */
	public void clear() {
		int n = myActors.size();
		for (int i = 0; i < n; i++) {
			LandscapeActor actor = myActors.get(myActors.size() - 1);
			if (actor.isDisposed()) {
				DebugLog.logSevere("actor is disposed, actor=" + actor);
			}
			int countBefore = myActors.size();
			// removeActor must shrink the list by exactly one, otherwise the loop would skip or
			// repeat actors, so any other count throws.
			removeActor(actor);
			if (countBefore - 1 != myActors.size()) {
				throw new RuntimeException("unexpected actors count on dispose");
			}
			// The onDisposed listener was removed above, so this dispose does not call removeActor
			// a second time.
			actor.dispose();
		}

		myActors.clear();
	}

	public void debugSetActorsSpriteTree(SpriteTree spriteTree) {
		myActorsSpriteTree = spriteTree;
	}

	/**
	 * Spawns one man walking from a door to a destination at 0.1 times the vector scale. A null
	 * door picks a random gate and aborts if that gate is busy. A null destination picks a gate
	 * that differs from the door whenever more than one gate exists. At least one gate is
	 * required.
	 */
	protected void debugSpawnDoorMan(GateLocation doorLocation, StreetLocation destinationLocation) {
		Man man = getMenController().randomise(1);
		man.setSpeed(getVectorScale() * 0.1f);

		if (doorLocation == null) {
			doorLocation = randomiseGate();
			if (doorLocation.isBusy()) {
				DebugLog.logSevere("the door is busy");
				return;
			}
		}

		if (destinationLocation == null) {
			destinationLocation = randomiseGate(doorLocation);
		}

		ArrayList<StreetLocation> path = getMenController().randomiseRoute(doorLocation, destinationLocation);

		man.runScript(new ManRouteScript(man, path));
	}

	@Override
	protected void doAfterAttach() {
		// Orders the existing children by pseudo-Z before any actor is spawned.
		ChildDepthSorter.sortChildrenByPseudoZ(getContentContainer());
		LandscapeView view = getView();
		myParticleManager = new ParticleManager(view);
		reflectLocationInfo();
		// Without armatures every controller stays null, and the cafe is not attached either.
		if (myArmatureFactoryCollection == null) {
			// nothing to spawn without armatures
			return;
		}

		myMenController = doCreateMenController();
		if (SPAWN_MEN) {
			myMenController.start();
		}

		myCarsController = doCreateCarsController();
		// The default doCreateCarsController returns null, hence the check.
		if (SPAWN_CARS && myCarsController != null) {
			myCarsController.start();
		}

		if (SPAWN_CREATURES) {
			myCatsController = new CatsController(this);
			myCatsController.start();

            myDogWalkersController = new DogWalkersController(this);
            myDogWalkersController.start();

            myBikesController = new BikesController(this);
            myBikesController.start();

            myMotorbikesController = doCreateMotorbikesController();
            if (myMotorbikesController != null) {
                myMotorbikesController.start();
            }

            myCarriagesController = new CarriagesController(this);
            myCarriagesController.start();

            myGhostsController = doCreateGhostsController();
            if (myGhostsController != null) {
                myGhostsController.start();
            }
        }

		if (myCafe != null) {
			myCafe.attach();
		}
	}

	/**
	 * By default it records the missing override with Crashlytics and spawns no ghosts.
	 */
	protected GhostsController doCreateGhostsController() {
		Crashlytics.recordException(new IllegalStateException("doCreateGhostsController() not implemented"));
		return null;
	}

	protected CarsController doCreateCarsController() {
		return null;
	}

	protected MenController doCreateMenController() {
		return new MenController(this);
	}

	protected MotorbikesController doCreateMotorbikesController() {
		return new MotorbikesController(this);
	}

	@Override
	protected void doDetach() {
		myIsDetaching = true;

		// Actors are cleared while the controllers still exist, because removeActor calls
		// afterRemoved on the men and cars controllers.
		clear();

		if (myCafe != null) {
			myCafe.detach();
		}

		// The remaining controllers and the particle manager are released only inside this block,
		// that is, only when a men controller was created.
		if (myMenController != null) {
			myMenController.dispose();
			myMenController = null;

			if (myCarsController != null) {
				myCarsController.dispose();
				myCarsController = null;
			}

			if (myCatsController != null) {
				myCatsController.dispose();
				myCatsController = null;
			}

            if (myDogWalkersController != null) {
                myDogWalkersController.dispose();
                myDogWalkersController = null;
            }

            if (myBikesController != null) {
                myBikesController.dispose();
                myBikesController = null;
            }

            if (myMotorbikesController != null) {
                myMotorbikesController.dispose();
                myMotorbikesController = null;
            }

            if (myCarriagesController != null) {
                myCarriagesController.dispose();
                myCarriagesController = null;
            }

			if (myGhostsController != null) {
				myGhostsController.dispose();
				myGhostsController = null;
			}

			if (myParticleManager != null) {
				myParticleManager.dispose();
				myParticleManager = null;
			}
		}
		myIsDetaching = false;
	}

	@Override
	protected void doDispose() {
		// Only the id map and gateLocations are emptied; the wait areas, cafe and armature cache
		// are disposed.
		myIdToLocationMap.clear();
		gateLocations.clear();
		for (WaitArea w : waitAreas) {
			w.dispose();
		}

		if (myCafe != null) {
			myCafe.dispose();
			myCafe = null;
		}

		if (myArmatureFactoryCollection != null) {
			myArmatureFactoryCollection.dispose();
			myArmatureFactoryCollection = null;
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		reflectLocationInfo();
	}

	/**
	 * Returns the first Street in road order whose range z2 ≤ z ≤ z1 contains z, or null if none
	 * does. For example, with z1=100 and z2=80, z=90 matches and z=101 does not. Requires initMap
	 * to have set roads.
	 */
	public Street findStreetForZ(float z) {
		int n = roads.size();

		for (int i = 0; i < n; i++) {
			Road road = roads.get(i);
			if (!(road instanceof Street)) {
				continue;
			}
			Street street = (Street) road;
			if (z <= street.z1 && z >= street.z2) {
				return street;
			}
		}

		return null;
	}

	public SpriteTree getActorsSpriteTree() {
		return myActorsSpriteTree;
	}

	public ArmatureFactoryCache getArmatureFactoryCollection() {
		return myArmatureFactoryCollection;
	}

	public BikesController getBikesController() {
		return myBikesController;
	}

	public Cafe getCafe() {
		return myCafe;
	}

	public CarriagesController getCarriagesController() {
		return myCarriagesController;
	}

	public CarsController getCarsController() {
		return myCarsController;
	}

	public CatsController getCatController() {
		return myCatsController;
	}

	public CreatureContext getCreatureContext() {
		return myCreatureContext;
	}

	public DogWalkersController getDogWalkersController() {
		return myDogWalkersController;
	}

	public StreetLocation getLocation(String id) {
		return myIdToLocationMap.get(id);
	}

	public MenController getMenController() {
		return myMenController;
	}

	public MotorbikesController getMotorbikesController() {
		return myMotorbikesController;
	}

	public ParticleManager getParticleManager() {
		return myParticleManager;
	}

	public boolean haveActor(Man man) {
		return myActors.indexOf(man) != -1;
	}

	public boolean haveBench(BenchPart bench) {
		return benches.contains(bench);
	}

	public boolean haveGates() {
		return gateLocations.size() != 0;
	}

	/**
	 * Calls init on each road and sorts the roads into streets and avenues. Each road is named by
	 * its position within its own kind, and coordinates are multiplied by the vector scale. For
	 * roads [Street, Avenue, CarStreet] the ids are street-0, avenue-0 and street-1,
	 * manStreetIndices is [0] and carStreetIndices is [2].
	 */
	protected void initMap(Road[] roads, Intersection[] intersections) {
		// Arrays.asList gives fixed-size lists backed by the passed arrays.
		this.roads = Arrays.asList(roads);
		this.intersections = Arrays.asList(intersections);
		float scale = getVectorScale();

		manStreetIndices = new ArrayList<Integer>();
		carStreetIndices = new ArrayList<Integer>();
		int n = roads.length;
		for (int i = 0; i < n; i++) {
			Road road = roads[i];
			road.init(this);

			if (road instanceof Street) {
				Street street = (Street) road;
				if (street instanceof CarStreet) {
					carStreetIndices.add(i);
				} else {
					manStreetIndices.add(i);
				}
				streets.add(street);
				road.id = "street-" + (streets.size() - 1);

				street.x1 *= scale;
				street.x2 *= scale;
				street.z1 *= scale;
				street.z2 *= scale;

				// Lanes are scaled along their street, and each lane gets a back-reference to it.
				if (street instanceof CarStreet) {
					CarStreet carStreet = (CarStreet) road;
					int m = carStreet.lanes.length;
					for (int laneIndex = 0; laneIndex < m; laneIndex++) {
						StreetLane lane = carStreet.lanes[laneIndex];
						lane.street = street;
						lane.z1 *= scale;
						lane.z2 *= scale;
					}
				}
			} else if (road instanceof Avenue) {
				Avenue avenue = (Avenue) road;
				avenues.add(avenue);
				road.id = "avenue-" + (avenues.size() - 1);

				avenue.x1 *= scale;
				avenue.x2 *= scale;
				avenue.z1 *= scale;
				avenue.z2 *= scale;

				avenue.width1 *= scale;
				avenue.width2 *= scale;
			}
		}

		// streetIndex and avenueIndex index the streets and avenues lists built above, not roads.
		for (Intersection intersection : intersections) {
			Street street = streets.get(intersection.streetIndex);
			Avenue avenue = avenues.get(intersection.avenueIndex);
			street.intersections.add(intersection);
			avenue.intersections.add(intersection);
			intersection.street = street;
			intersection.avenue = avenue;
		}
	}

	/**
	 * Reports whether the actor is parented to the content container, after checking that list
	 * membership agrees; a mismatch throws with diagnostic details.
	 */
	public boolean isChild(LandscapeActor actor) {
		boolean isInParent = actor.parent == getContentContainer();
		boolean isInList = myActors.indexOf(actor) != -1;
		if (isInParent != isInList) {
			throw new RuntimeException("contract broken, actor=" + actor + ", actor.parent=" + actor.parent + ", container=" + getContentContainer() + ", disposed=" + actor.isDisposed());
		}

		return isInParent;
	}

	public GateLocation randomiseGate() {
		return randomiseGate(null);
	}

	/**
	 * Detaches the actor from the container only if the container is its parent, and logs rather
	 * than throws when the actor is not listed. The controllers are still notified in that case.
	 */
	public void removeActor(LandscapeActor actor) {
		DisplayObjectContainer container = getContentContainer();
		if (container == actor.parent) {
			getContentContainer().removeChild(actor);
		}
		actor.onDisposed.removeListener(onActorDisposed);
		int i = myActors.indexOf(actor);
		if (i != -1) {
			myActors.remove(i);
		} else {
			DebugLog.logSevere("actor not found in myActors, name=" + actor.name);
		}

		if (actor instanceof Man) {
			myMenController.afterRemoved((Man) actor);
		} else if (actor instanceof Car) {
			myCarsController.afterRemoved((Car) actor);
		}
	}

	public void removeBench(BenchPart bench) {
		if (bench instanceof StreetBenchPart) {
			streetBenches.remove((StreetBenchPart) bench);

		}
		benches.remove(bench);
	}

	public void setArmatureFactoryCollection(ArmatureFactoryCache factoryCollection) {
		myArmatureFactoryCollection = factoryCollection;
	}

	public void setCafe(Cafe cafe) {
		myCafe = cafe;
	}

	/**
	 * Picks a uniform index in [0, size). If that gate is except, it steps to the next index,
	 * wrapping around. With 3 gates and index 2 equal to except, it returns gate 0. A single gate
	 * equal to except is returned anyway, and an empty list throws.
	 */
	public GateLocation randomiseGate(StreetLocation except) {
		int index = (int) (gateLocations.size() * Math.random());
		GateLocation result = gateLocations.get(index);
		if (result == except) {
			index = (index + 1) % gateLocations.size();
		}
		return gateLocations.get(index);
	}

	/**
	 * Disposal events carry the actor in a NamedActorLink, and the actor is removed from this
	 * part.
	 */
	EventListener onActorDisposed = event -> removeActor((LandscapeActor) ((NamedActorLink) event).actor);
}
