/*
 * Keeps a street scene populated with walking men and decides where each new one starts and ends.
 * start() hooks the spawn controller and stage listeners, fills benches, the cafe, wait areas and
 * roads at once, then schedules timed spawns. The rate comes from an expected head count set by
 * weather, density, notable dates and garlands. Each timed spawn picks a cafe visit, a car ride, a
 * gate exit or a routed walk built by ManStreetRouter. The list of men changes only through
 * afterAdded and afterRemoved, and its size is passed on to the spawn controller.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import app.core.DebugLog;
import app.core.script.Script;
import app.core.time.Ticker;

import rs.lib.gl.actor.NamedActorLink;
import rs.lib.mp.Flags;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.bench.BenchLocation;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.bench.BenchSeat;
import yo.lib.gl.town.bench.ManBenchScript;
import yo.lib.gl.town.bench.StreetBenchPart;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.man.CarRideToDoorScript;
import yo.lib.gl.town.man.ClassicManFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.ManStreetRouter;
import yo.lib.gl.town.waitarea.ManWaitAreaScript;
import yo.lib.gl.town.waitarea.WaitArea;
import yo.lib.gl.town.waitarea.WaitAreaLocation;
import yo.lib.model.location.moment.MomentModelDelta;

public class MenController {
	/**
	 * Passed to the spawn controller again on every scheduleSpawn call, together with the expected
	 * count.
	 */
	private static final long AVERAGE_MAN_LIFE = 20000;
	private MorozClausController myMorozClausController;
	
	/**
	 * Rescheduling happens only when the delta carries a moment delta whose moment flag is set.
	 * The cast assumes every stage change event is a DeltaEvent holding a YoStageModelDelta.
	 */
	private final EventListener<Event> onStageModelChange = event -> {
		YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent) event).delta;
		MomentModelDelta modelDelta = delta.momentModelDelta;
		if (modelDelta != null) {
			boolean isMomentChange = modelDelta.moment;
			if (!isMomentChange) {
				return;
			}

			scheduleSpawn();
		}
	};

	private EventListener<Event> onGarlandsVisibleChange = event -> updateMorozClausControllerEnabled();

	/**
	 * Each spawn event adds one man at an entrance and then schedules the next event, so the chain
	 * keeps going until this listener is removed.
	 */
	private final EventListener<Event> onSpawn = event -> {
		spawn(true);
		scheduleSpawn();
	};

	/**
	 * The listener removes itself first, so one man's exit is handled only once. It detaches him
	 * from the host only if he is still a child, then disposes him.
	 */
	private EventListener<NamedActorLink> onManExit = new EventListener<NamedActorLink>() {
		@Override
		public void onEvent(NamedActorLink e) {
			Man man = (Man)((NamedActorLink)e).actor;
			man.onExit.removeListener(onManExit);
			if (myHost.isChild(man)) {
				myHost.removeActor(man);
			}
			man.dispose();
		}
	};

	public int maxMenCount = 12;
	/**
	 * Changed only through afterAdded and afterRemoved. saturate subtracts its size from the
	 * expected count.
	 */
	private ArrayList<Man> myMen = new ArrayList();

	private UnitSpawnController mySpawnController;
	public final MenDensityController densityController;
	/**
	 * Ticker time after which the next first-spawn sends a man to the cafe. At -1 it is already
	 * due as soon as ticker time is above -1.
	 */
	private float myCafeEntranceTime = -1;
	protected StreetLife myHost;
	private Ticker myTicker;
	protected ClassicManFactory myFactory;
	private ManStreetRouter myRouter;
	
	/**
	 * Nothing is registered here. Listeners and scheduling wait for start().
	 */
	public MenController(StreetLife host) {
		myHost = host;
		myRouter = new ManStreetRouter(myHost);
		myFactory = new ClassicManFactory(myHost.getCreatureContext());
        myTicker = myHost.getStageModel().ticker;
		mySpawnController = new UnitSpawnController(myTicker);
		densityController = new MenDensityController(host.stageModel);
	}
	
	/**
	 * Does nothing when there is no cafe, it is closed, the weather is bad, or no chair is free.
	 * Otherwise a sitting man walks from a road entrance to the chair.
	 */
	private void enterToCafe () {
		Cafe cafe = myHost.getCafe();
		if (cafe == null || !cafe.isOpen() || !cafe.isGoodWeather()) return;
		CafeChairLocation location = cafe.randomiseChair(true);
		if (location == null) return;
		
		Man man = randomiseChairMan();
		StreetLocation entrance = myHost.getMenController().randomiseRoadEntrance(man);
		ArrayList<StreetLocation> route = myHost.getMenController().myRouter.buildRoute(entrance, location);
		ManRouteScript script = new ManRouteScript(man, route);
		man.runScript(script);
	}
	
	/**
	 * Returns 0 when men are switched off or the weather is bad. Example: 12 × density 0.55 = 6.6,
	 * truncated to 6, doubled to 12 on notable date 3, plus 2 with garlands = 14.
	 */
	private int findExpectedCount () {
		YoStageModel stage = myHost.getStageModel();
		
		if (!StreetLife.SPAWN_MEN || !stage.getWeather().conditions.isGood()) return 0;
		float density = densityController.findCurrentDensity();
        int _maxMenCount = (int)(maxMenCount * density);
        
        if(stage.getDay().isNotableDate(3)) {
            // boost men count
            _maxMenCount *= 2;
        }
        
        if(stage.newYearMonitor.toShowGarlands()) _maxMenCount += 2;
        return _maxMenCount;
	}
	
	/**
	 * Both bounds are exclusive, so hour 14.0 and hour 16.0 are outside the window.
	 */
	private boolean isGoFromSchoolTime() {
		YoStageModel stage = myHost.getStageModel();
		float t = stage.moment.getLocalRealHour();
		return t > 14 && t < 16;
	}
	private boolean isGoToSchoolTime () {
		YoStageModel stage = myHost.getStageModel();
		float t = stage.moment.getLocalRealHour();
		return t > 8 && t < 9;
	}
	
	/**
	 * Keeps the spawn controller's unit count and the debug counter equal to the list size.
	 */
	private void onCountChange () {
		int count = myMen.size();
		mySpawnController.setUnitCount(count);
		myHost.getStageModel().debugModel.setMenCounter(count);
	}
	
	/**
	 * The flags are set before randomise(), so that call runs with them. doRandomiseMan uses the
	 * same setup for type 6.
	 */
	private Man randomiseChairMan () {
		Man man = myFactory.createForType(6);
		man.requireSit = true;
		man.randomHeight = false;
		man.randomise();
		return man;
	}
	
	/**
	 * Uniform pick. Needs at least one entrance location.
	 */
	private GateLocation randomiseEntranceLocation () {
		return myHost.entranceLocations.get((int)(myHost.entranceLocations.size() * Math.random()));
	}
	
	/**
	 * && binds tighter than ||, so the roll succeeds on notable date 3 with 20% chance, or with
	 * garlands shown with 10% chance. Null tells the caller to fall back to an ordinary man.
	 */
	private Man rollBear () {
		YoStageModel stage = myHost.getStageModel();
		boolean roll = stage.getDay().isNotableDate(3)
				&& Math.random() < 0.2
				|| stage.newYearMonitor.toShowGarlands()
				&& Math.random() < 0.1;
		if (!roll) return null;
		
		Man man = myFactory.createForType(5);
		man.randomise();
		return man;
	}
	
	/**
	 * Type 4 is returned with 50% chance inside either school window. Outside both windows it is
	 * always null.
	 */
	private Man rollSchoolMate () {
		Man man;
		if (isGoToSchoolTime()) {
			if (Math.random() < 0.5) {
				man = myFactory.createForType(4);
				man.randomise();
				return man;
			}
		}
		else if (isGoFromSchoolTime() && Math.random() < 0.5) {
			man = myFactory.createForType(4);
			man.randomise();
			return man;
		}
		
		return null;
	}
	
	/**
	 * Example: density 0.5 × 4 chairs = 2. The spread gives [1.25, 2.75], plus 0.5 gives [1.75,
	 * 3.25]. Clamping to [0, 4] and flooring yields 1, 2 or 3 men. When the count is at least 2 a
	 * pair is seated first, then at most one more man goes into a random chair.
	 */
	private void saturateCafe () {
		Cafe cafe = myHost.getCafe();
		if (cafe == null || !cafe.isOpen() || !cafe.isGoodWeather()) return;
		
		float expected = cafe.findCurrentExpectedDensity() * cafe.getChairCount();
		float randomSpread = 0.75f;
		expected = RandomUtil.randomFloatBetween(expected - randomSpread, expected + randomSpread) + 0.5f;
		int count = (int) Math.floor(Math.min(cafe.getChairCount(), Math.max(0, expected)));
		
		if (count >= 2) {
			CafeChairLocation pair[] = cafe.getChairPair();
			spawnManInChair(pair[0]);
			spawnManInChair(pair[1]);
			count -= 2;
		}
		if (count != 0) spawnManInChair(cafe.randomiseChair(true));
	}
	
	private void scheduleEnterToCafe () {
		Cafe cafe  = myHost.getCafe();
		if (cafe == null) return;
		float density = cafe.findCurrentExpectedDensity();
		// Example: density 0.5, stay centre 10, 4 chairs gives (1/0.5) × 10 / 4 = 5 ticker units.
		// With density 0 the float result is Infinity, so the entry time is never reached.
		float dt = (1 / density) * cafe.stayRange.getCenter() / cafe.getChairCount();
		myCafeEntranceTime = myTicker.getTime() + dt;
	}
	
	private void scheduleSpawn () {
		// The expected count is recomputed each time, so moment changes pick up the current
		// weather and density.
		int expectedCount = findExpectedCount();
		mySpawnController.setAverageUnitLife(AVERAGE_MAN_LIFE);
		mySpawnController.setExpectedUnitCount(expectedCount);
		mySpawnController.schedule();
	}
	
	/**
	 * The controller is created the first time garlands show and after that only enabled or
	 * disabled.
	 */
	private void updateMorozClausControllerEnabled () {
		boolean toShowGarlands = myHost.getStageModel().newYearMonitor.toShowGarlands();
		if (toShowGarlands && myMorozClausController == null) {
			myMorozClausController = new MorozClausController(this);
		}
		if (myMorozClausController != null) {
			myMorozClausController.setEnabled(toShowGarlands);
		}
	}
	
	public void afterAdded (Man man) {
		myMen.add(man);
		onCountChange();
	}
	
	public void afterRemoved (Man man) {
		// The man is removed by index, which matches by equals. If he is missing, a severe message
		// is logged first.
		int i = myMen.indexOf(man);
		if (i == -1) DebugLog.logSevere("Man.dispose(), man not found in StreetLife.men");
		myMen.remove(i);
		onCountChange();
	}
	
	/**
	 * Only the exit listener is attached here. The caller still has to add the man to the host.
	 */
	public Man createRandomMan () {
		Man man = myFactory.createAnyone();
		man.randomise();
		man.onExit.addListener(onManExit);
		return man;
	}
	
	public void dispose () {
		if (myRouter == null) return;
		
		YoStageModel stage = myHost.getStageModel();
		// Listeners are detached before the factory and spawn controller they reach are disposed
		// and nulled.
		stage.onChange.removeListener(onStageModelChange);
		stage.newYearMonitor.onGarlandsVisibleChange.removeListener(onGarlandsVisibleChange);

		myFactory.dispose();
		myFactory = null;
		mySpawnController.onSpawn.removeListener(onSpawn);
		mySpawnController.dispose();
		mySpawnController = null;

		if (myMorozClausController != null) {
			myMorozClausController.dispose();
			myMorozClausController = null;
		}
	}

	/**
	 * Type -1 means choose: a schoolmate under kids conditions, otherwise a bear roll. If neither
	 * gives a man, it falls back to type 1 under kids conditions or type 3 otherwise. Any other
	 * type is created directly.
	 */
	protected Man doRandomiseMan (int type) {
		boolean kidsCondition = isKidsCondition();
		Man man = null;
		if (type == -1) {
			if (kidsCondition) {
				man = rollSchoolMate();
			}
			if (man == null) {
				man = rollSurpriseMan();
			}
			type = kidsCondition ? 1 : 3;
		}
		
		if (man == null) {
			man = myFactory.createForType(type);
			if (type == 6) {
				man.requireSit = true;
				man.randomHeight = false;
			}

			man.randomise();
		}

		return man;
	}
	
	protected StreetLocation doRandomiseRouteFinish (Man man, StreetLocation start, boolean requireSit) {
		ArrayList<WaitArea> waitAreas = myHost.waitAreas;
		// The chance grows with the area count. With 2 areas it is 40%, and with 5 or more the
		// finish is always a wait area.
		if (Math.random() < 0.2 * waitAreas.size()) {
			int i = RandomUtil.randomIntBetween(0, waitAreas.size() - 1);
			WaitArea area = waitAreas.get(i);
			return area.randomizeEntranceLocation();
		}
		
		if (ClassicManFactory.isOfType(man, 6)) {
			ArrayList<StreetBenchPart> streetBenches = myHost.streetBenches;
			if (Math.random() < 0.2 * streetBenches.size()) {
				int i = RandomUtil.randomIntBetween(0, streetBenches.size() - 1);
				StreetBenchPart part = streetBenches.get(i);
				BenchLocation location = part.randomizeEntranceLocation(man);
				// A bench finish is kept only when the start is a BenchLocation on a different
				// bench. Otherwise the choice falls through to roads.
				if (location != null && start instanceof BenchLocation && ((BenchLocation)start).seat.bench != location.seat.bench) {
					return location;
				}
			}
		}
		
		// Default bands are 50% street, 25% avenue and 25% gate. With requireSit or no gates they
		// become 70% street, 30% avenue and no gate. The override below empties the avenue band.
		float split = 0.5f;
		float splitEnd = 0.75f;
		if (requireSit || !myHost.haveGates()) {
			split = 0.7f;
			splitEnd = 1;
		}

		if (!myHost.avenueEntranceEnabled || man.profileProjection) {
			// without avenue entrances streets take the avenue share
			split = splitEnd;
		}
		
		StreetLocation location = null;
		float r = (float)Math.random();
		if (r < split) {
			// The street ids index myHost.roads here, while randomiseStreet uses the same ids on
			// myHost.streets.
			int id = myHost.manStreetIndices.get((int)(myHost.manStreetIndices.size() * Math.random()));
			Street road = (Street) myHost.roads.get(id);
			int anchor = Math.random() < 0.5 ? 1 : 2;
			// On the start street the anchor is flipped when it matches, so the man ends at the
			// other end.
			if (start != null && start.road == road) {
				if (start.anchor == anchor) {
					anchor = start.anchor == 1 ? 2 : 1;
				}
			}
			location = randomiseStreetEntrance(road, anchor);
		}
		else if (r < splitEnd) {
			int toStart = (int)(Math.random() * myHost.avenues.size());
			Avenue avenue = myHost.avenues.get(toStart);
			if (start != null && start.road == avenue) {
				// Steps to the next avenue with wrap-around. With a single avenue this is the same
				// avenue.
				avenue = myHost.avenues.get((toStart + 1) % myHost.avenues.size());
			}
			location = randomiseAvenueEntrance(avenue);
		}
		else if (r < 1) {
			GateLocation gate = null;
			if (start instanceof GateLocation) gate = (GateLocation)start;
			location = myHost.randomiseGate(gate);
		}
		
		return location;
	}
		
	protected void doSpawn (boolean isFirst) {
		// cafe time
		if (isFirst && myHost.getCafe() != null && myCafeEntranceTime < myTicker.getTime()) {
			enterToCafe();
			scheduleEnterToCafe();
			return;
		}
		
		// car ride
		if (isFirst && Math.random() < 0.1 && StreetLife.SPAWN_CARS && myHost.getCarsController() != null && myHost.haveGates()) {
			spawnManWithCarRide();
			return;
		}
		
		// walking man
		boolean requireStudent = false;
		boolean requireSit = false;
		Man man = doRandomiseMan(-1);
		man.onExit.addListener(onManExit);
		
		// requireStudent is what reaches randomiseRouteFinish as its requireSit argument. The
		// local requireSit only blocks the gate spawn below.
		if (man.type == 4) {
			if (isGoToSchoolTime()) {
				requireStudent = true;
			}
			else if (isGoFromSchoolTime()) {
				requireSit = true;
			}
		}
		
		StreetLocation start = null;
		// With 25% chance a first spawn steps out of a random gate. A busy gate falls through to a
		// road start.
		if (isFirst && !requireSit && Math.random() < 0.25) {
			GateLocation location = randomiseEntranceLocation();
			if (!location.isBusy()) {
				location.spawn(man);
				return;
			}
		}
		
		// First spawns start at a road edge. The others, as used by saturate, appear somewhere
		// along a road.
		if (isFirst) start = randomiseRoadEntrance(man);
		else start = randomiseRoadSpawnLocation(man);
		
		StreetLocation finish = randomiseRouteFinish(man, start, requireStudent);
		ArrayList<StreetLocation> route = myRouter.buildRoute(start, finish);
		ManRouteScript script = new ManRouteScript(man, route);
		man.runScript(script);
	}
	
	public ClassicManFactory getFactory() {
		return myFactory;
	}
	
	public MorozClausController getMorozClausController () {
		return myMorozClausController;
	}
	
	public ManStreetRouter getRouter() {
		return myRouter;
	}

	public UnitSpawnController getSpawnController() {
		return mySpawnController;
	}

	public StreetLife getStreetLife () {
		return myHost;
	}
	
	/**
	 * True from hour 7 to 21 inclusive when the temperature is unknown (NaN) or at least -30. For
	 * example, hour 21.5 gives false.
	 */
	protected final boolean isKidsCondition () {
		YoStageModel stage = myHost.getStageModel();
        float hour = stage.moment.getLocalRealHour();
        float temperature = stage.getWeather().temperature.getValue();
        // hour < 7 (from 7 am)
		return !(hour < 7 || hour > 21) && (Float.isNaN(temperature) || !(temperature < -30));
	}
	
	/**
	 * No exit listener is attached, unlike createRandomMan.
	 */
	public Man randomise (int type) {
		Man man = myFactory.createForType(type);
		boolean flag = Flags.enabled;
		man.randomise();
		return man;
	}
	
	public StreetLocation randomiseAvenueEntrance () {
		return randomiseAvenueEntrance(null);
	}
	
	public StreetLocation randomiseAvenueLocation (Avenue avenue) {
		return randomiseAvenueLocation(avenue, 0);
	}
	
	/**
	 * Profile-projected men always get a point on a street. Otherwise it is 70% street entrance
	 * and 30% avenue entrance, or all street when avenue entrances are off. A null avenue result
	 * falls back to a street entrance.
	 */
	public StreetLocation randomiseRoadEntrance (Man man) {
		if (man.profileProjection) {
			return randomiseStreetLocation(null);
		}
		float p = !myHost.avenueEntranceEnabled ? 1 : 0.7f;
		float r = (float)Math.random();
		StreetLocation location = null;
		if (r < p) location = randomiseStreetEntrance();
		else if (r < 1) {
			location = randomiseAvenueEntrance();
			if (location == null) location = randomiseStreetEntrance();
		}
		
		return location;
	}
	
	public StreetLocation randomiseRoadSpawnLocation (Man man) {
		if (man.profileProjection) {
			return randomiseStreetLocation(null);
		}
		
		float r = (float)Math.random();
		// Half of the spawns go on streets and half on avenues, or all on streets when there are
		// no avenues. The avenue call passes dir 0.
		if (r < 0.5 || man.profileProjection || myHost.avenues.size() == 0) {
			return randomiseStreetLocation(null);
		}
		else if (r < 1) return randomiseAvenueLocation(null);
		return null;
	}
	
	public ArrayList<StreetLocation> randomiseRoute (StreetLocation start, StreetLocation finish) {
		return myRouter.buildRoute(start, finish);
	}
	
	public StreetLocation randomiseRouteFinish (Man man, StreetLocation start) {
		return randomiseRouteFinish(man, start, false);
	}
	
	public Street randomiseStreet () {
		int id = myHost.manStreetIndices.get((int)(myHost.manStreetIndices.size() * Math.random()));
		return myHost.streets.get(id);
	}
	
	public StreetLocation randomiseStreetEntrance () {
		return randomiseStreetEntrance(null);
	}
	
	/**
	 * A null street is replaced by a random one. The direction is 1 or 2 with equal chance.
	 */
	public StreetLocation randomiseStreetLocation (Street street) {
		if (street == null) {
			street = randomiseStreet();
		}
		StreetLocation location = new StreetLocation();
		location.road = street;
		location.x = street.randomiseX();
		location.z = street.randomiseZ();
		location.direction = Math.random() < 0.5 ? 1 : 2;
		return location;
	}
	
	protected final Man rollSurpriseMan () {
		return rollBear();
	}
		
	public void saturate () {
		saturate(-1);
	}
	
	public void saturateBenches () {
		float density = densityController.findCurrentDensity();
		ArrayList<BenchPart> benches = getStreetLife().benches;
		// Skips benches not in good condition.
		for (int i = 0; i < benches.size(); i++) {
			BenchPart part = benches.get(i);
			if (!part.isGoodCondition()) continue;
			int seatCount = part.getSeatCount();
			for (int j = 0; j < seatCount; j++) {
				// Each seat is filled with chance seatSaturateMaxChance × density, for example 0.5
				// × 0.8 = 0.4.
				if (Math.random() > part.seatSaturateMaxChance * density) continue;
				
				Man man = doRandomiseMan(6);
				man.onExit.addListener(onManExit);
				getStreetLife().addActor(man);
				// The man is already added to the host at this point. If no seat can be reserved
				// he stays there without a bench script.
				if (!part.haveVacantSeat()) continue;
				BenchSeat seat = part.reserveSeatForIndex(man, j);
				if (seat == null) continue;
				ManBenchScript script = new ManBenchScript(part, seat);
				script.startSitting = true;
				man.runScript(script);
			}
		}
	}
	
	public void saturateWaitAreas () {
		for (WaitArea area: myHost.waitAreas) {
			float density = densityController.findCurrentDensity();
			// Example: maxSaturation 3, density 0.5 gives 2.5 − r in (1.5, 2.5], truncated to 1 or
			// 2. The density is recomputed for each area.
			int count = (int)(1 + area.maxSaturation * density - Math.random());
			for (int i = 0; i < count; i++) {
				WaitAreaLocation location = area.randomizeSpawnLocation();
				Man man = doRandomiseMan(-1);
				man.onExit.addListener(onManExit);
				man.selectStreetLocation(location);
				man.runScript(new ManWaitAreaScript(area, man));
			}
		}
	}
	
	/**
	 * @param first true to spawn at an entrance, false to spawn on the road
	 */
	public void spawn (boolean first) {
		doSpawn(first);
	}
	
	public void spawnManInChair (CafeChairLocation location) {
		Man man = randomiseChairMan();
		man.selectStreetLocation(location);
	}
	
	public void spawnManWithCarRide () {
		// The man is created before the door check. A gate that is not a StreetDoorLocation ends
		// the call without starting a script.
		Man man = randomise(1);
		ArrayList<GateLocation> gateLocations = myHost.gateLocations;
        StreetLocation location = gateLocations.get((int) (gateLocations.size() * Math.random()));
        if (!(location instanceof StreetDoorLocation)) return;
        StreetDoorLocation door = (StreetDoorLocation)location;
		int anchor;
		anchor = Math.random() < 0.5 ? 1 : 2;
		Script script = new CarRideToDoorScript(man, door, anchor);
		// The script is driven by the stage ticker and starts at once, arriving from a random
		// anchor.
		script.setPlay(true);
		script.setTicker(myHost.getStageModel().ticker);
		script.start();
	}

	public void start () {
		// The spawn listener is attached before saturate and the first schedule, so no spawn event
		// is missed.
		mySpawnController.onSpawn.addListener(onSpawn);
		saturate();
		scheduleSpawn();
		scheduleEnterToCafe();
		updateMorozClausControllerEnabled();
		YoStageModel stage = myHost.getStageModel();
		stage.onChange.addListener(onStageModelChange);
		stage.newYearMonitor.onGarlandsVisibleChange.addListener(onGarlandsVisibleChange);
	}
	
	public StreetLocation randomiseAvenueEntrance (Avenue avenue) {
		// Returns null when avenue entrances are off, and randomiseRoadEntrance then falls back to
		// a street. The entry point is the z2 end, with anchor 2 and direction 3.
		if (!myHost.avenueEntranceEnabled) return null;
		
		if (avenue == null) avenue = myHost.avenues.get((int)(myHost.avenues.size() * Math.random()));
		StreetLocation location = new StreetLocation();
		location.road = avenue;
		location.anchor = 2;
		location.direction = 3;
		location.z = avenue.z2;
		location.x = avenue.getXForZ(location.z, 3);
		
		return location;
	}
	
	public StreetLocation randomiseAvenueLocation (Avenue avenue, int dir) {
		if (avenue == null) avenue = myHost.avenues.get((int)(myHost.avenues.size() * Math.random()));
		StreetLocation location = new StreetLocation();
		location.road = avenue;
		// z is uniform between z2 and z1. If it lands on a street, it moves 1 unit inside that
		// street's z1 or z2 edge. With dir 0, direction and x keep StreetLocation's defaults.
		location.z = avenue.z2 + ((float)Math.random()) * (avenue.z1 - avenue.z2);
		Road street = myHost.findStreetForZ(location.z);
		if (street != null) location.z = Math.random() < 0.5 ? street.z1 + 1 : street.z2 - 1;
		if (dir != 0) {
			location.direction = dir;
			location.x = avenue.getXForZ(location.z, dir);
		}
		return location;
	}
	
	public StreetLocation randomiseRouteFinish (Man man, StreetLocation start, boolean requireSit) {
		if (man.profileProjection) {
			// Profile-projected men stay on their street and leave at the opposite anchor. An
			// anchor of -1 is replaced by a random end.
			if (!(start.road instanceof Street)) throw new RuntimeException("start.road is not Street for profileProjection");
			int anchor = start.anchor;
			if (anchor == -1) anchor = Math.random() < 0.5 ? 1 : 2;
			else if (anchor == 1) anchor = 2;
			else anchor = 1;
			if (!(start.road instanceof  Street)) {
				DebugLog.logSevere("road is not Street");
			}
			return randomiseStreetEntrance((Street)start.road, anchor);
		}
		return doRandomiseRouteFinish(man, start, requireSit);
	}
	
	public StreetLocation randomiseStreetEntrance (Street street) {
		return randomiseStreetEntrance(street, -1);
	}
	
	/**
	 * Nothing spawns when men are off or the weather is bad. Benches, cafe and wait areas are
	 * filled first. Then on-road men are added up to the expected count (or amount) minus the
	 * current list size, and a negative difference adds none.
	 */
	public void saturate (int amount) {
		if (!StreetLife.SPAWN_MEN) return;
		
		if (!myHost.getStageModel().getWeather().conditions.isGood()) return;
		
		saturateBenches();
		saturateCafe();
		saturateWaitAreas();
		
		int newCount = amount == -1 ? findExpectedCount() : amount;
		newCount -= myMen.size();
		for (int i = 0; i < newCount; i++) spawn(false);
	}
	
	public StreetLocation randomiseStreetEntrance (Street street, int anchor) {
		if (street == null) street = randomiseStreet();
		StreetLocation location = new StreetLocation();
		location.road = street;
		// An anchor of -1 picks an end at random.
		if (anchor == -1) {
			anchor = Math.random() < 0.5 ? 1 : 2;
		}
		location.anchor = anchor;
		// Anchor 1 starts at x1 facing direction 2, and anchor 2 starts at x2 facing direction 1.
		if (anchor == 1) {
			location.x = street.x1;	
			location.direction = 2;
		}
		else {
			location.x = street.x2;	
			location.direction = 1;
		}
		float r = (float)Math.random();
		// 1 − r lies in (0, 1], so z falls between z2 (exclusive) and z1 (inclusive).
		location.z = street.z2 + (street.z1 - street.z2) * (1 - r);
		return location;
	}
}
