/*
 * Drives the town's street life: roads, intersections, cars, ghosts, pedestrians and a street
 * cafe. The preload task made in doCreatePreloadTask hands its sprite tree and armature collection
 * to doStart. doStart then builds a curve projector and passes the road and intersection tables to
 * initMap. Only after that does it place door, cafe and avenue points on the streets initMap
 * produced. doSpecialEvent maps single letters to manual spawns, and doDispose cancels a
 * still-running preload and frees the sprite tree before the parent's cleanup.
 */
package app.town.streetlife;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.DebugLog;
import app.core.Scaler;
import app.landscape.parts.TownLandscape;

import rs.lib.mp.task.Task2;
import rs.lib.util.CommonUtils;

import yo.lib.gl.stage.landscape.LandscapePoint;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.cafe.CafeTable;
import yo.lib.gl.town.car.Bus;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.CarsController;
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.GhostsController;
import yo.lib.gl.town.street.Intersection;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetDoorLocation;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

public class TownStreetLife extends StreetLife {

    /**
     * Set in doCreatePreloadTask and cleared in doStart, so doDispose sees it only if startup
     * never got that far.
     */
    private ClassicTownActorsPreloadTask preloadTask;

    /**
     * Road table for initMap: six streets, three of them CarStreets with lanes, then four avenues.
     * The first CarStreet has lanes 1 and 2; the others have one lane each.
     */
    private Road[] mapRoads = new Road[]{
            new CarStreet(
                    0, 1200, 786, 763, new StreetLane[]{
                    new StreetLane(1, 786, 786),
                    new StreetLane(2, 763, 763)
            }),
            new Street(0, 1200, 805),
            new Street(260, 1160, 940),
            new CarStreet(260, 1160, 945, 945, new StreetLane[]{new StreetLane(2, 945)}),
            new CarStreet(260, 1160, 1130, 1130, new StreetLane[]{new StreetLane(1, 1130)}),
            new Street(260, 1160, 1150),
            new Avenue(295, 290, 10, 50, 1150, 805),
            new Avenue(510, 500, 60, 50, 940, 805),
            new Avenue(570, 570, 50, 40, 940, 805),
            new Avenue(847, 862, 40, 58, 1150, 805)
    };

    /**
     * Twenty-two intersections: second values 0 and 3 pair with first values 0 to 5, and values 1
     * and 2 pair with 0 to 4.
     */
    private final Intersection[] intersections = new Intersection[]{
            new Intersection(0, 0), new Intersection(1, 0), new Intersection(2, 0), new Intersection(3, 0), new Intersection(4, 0), new Intersection(5, 0),
            new Intersection(0, 1), new Intersection(1, 1), new Intersection(2, 1), new Intersection(3, 1), new Intersection(4, 1),
            new Intersection(0, 2), new Intersection(1, 2), new Intersection(2, 2), new Intersection(3, 2), new Intersection(4, 2),
            new Intersection(0, 3), new Intersection(1, 3), new Intersection(2, 3), new Intersection(3, 3), new Intersection(4, 3), new Intersection(5, 3),

    };

    public TownStreetLife(String id) {
        super(id);
        setParallaxDistance(400);
    }

    @Override
    protected CarsController doCreateCarsController() {
        CarsController m = new CarsController(this);
        m.setFactory(new StreetCarFactory(this));
        return m;
    }

    @Override
    protected GhostsController doCreateGhostsController() {
        GhostsController m = new GhostsController(this);

        // Seven fixed x/z points, not multiplied by getVectorScale, unlike the coordinates in
        // doStart and createCafe.
        m.vectorPoints = new LandscapePoint[]{
                LandscapePoint.xz(607, 1103),
                LandscapePoint.xz(139, 1168.65f),
                LandscapePoint.xz(979.6f, 1160.6f),
                LandscapePoint.xz(588.5f, 1141.6f),
                LandscapePoint.xz(606.5f, 1059.55f),
                LandscapePoint.xz(521.5f, 1111.6f),
                LandscapePoint.xz(704.55f, 1198.6f)
        };
        return m;
    }

    @Override
    protected Task2 doCreatePreloadTask() {
        preloadTask = new ClassicTownActorsPreloadTask(getYostage());
        return preloadTask;
    }

    @Override
    protected void doDispose() {
        // A task that is still running is cancelled before its reference is dropped.
        if (preloadTask != null) {
            DebugLog.logDebug("myArmatureFactoryCollectionLoadTask.isRunning()=" + preloadTask.isRunning());
            if (preloadTask.isRunning()) {
                preloadTask.cancel();
            }
            preloadTask = null;
        }

        if (myActorsSpriteTree != null) {
            myActorsSpriteTree.dispose();
            myActorsSpriteTree = null;
        }
        super.doDispose();
    }

    @Override
    protected boolean doSpecialEvent(String string) {
        // q spawns men, w sends a girl along a random route, and e spawns a bus. Any other string
        // returns false.
        if (CommonUtils.safeEquals(string, "q")) {
            spawnMen();
            return true;
        }
        if (CommonUtils.safeEquals(string, "w")) {
            triggerManRoute();
            return true;
        }
        if (CommonUtils.safeEquals(string, "e")) {
            spawnBus();
            return true;
        }
        return false;
    }

    @Override
    protected void doStart() {
        // preloadTask is read without a null check, so doCreatePreloadTask must have run before
        // doStart.
        super.doStart();
        myActorsSpriteTree = preloadTask.getSpriteTree();
        myArmatureFactoryCollection = preloadTask.getArmatureFactoryCollection();
        preloadTask = null;

        // Curve values scale with s. With s = 2, the curve runs from (2122, 2300) to (2358, 1550)
        // and has length 1520.
        float s = getVectorScale();
        Scaler curveProjector = new Scaler();
        float x0 = 1061 * s;
        float y0 = 1150 * s;
        float x1 = 1179 * s;
        float y1 = 775 * s;
        curveProjector.setupCurve(x0, y0, x1, y1);
        curveProjector.setLength(760 * getVectorScale());
        curveProjector.setScaleEnabled(false);
        projector = curveProjector;

        // initMap fills streets, roads and avenues, which everything below reads, so it must run
        // first.
        initMap(mapRoads, intersections);
        identityVolumeZ = streets.get(1).z2;
        setupStreetLocations();
    }

    private void setupStreetLocations() {
        float s = getVectorScale();
        // The casts rely on initMap's order: roads.get(1) must be a Street, and streets.get(0) a
        // CarStreet with at least one lane.
        Street cityRoad = (Street) roads.get(1);

        int streetIndex = 0;
        CarStreet carStreet = (CarStreet) streets.get(streetIndex);
        int laneIndex1 = 0;
        StreetLane lane1 = carStreet.lanes[laneIndex1];

        TownLandscape c = (TownLandscape) getLandscape();

        StreetLocation[] sl = new StreetLocation[6];
        sl[0] = new StreetDoorLocation(this, c.houses.pizza.door, "pizza", cityRoad, carStreet);
        sl[1] = new StreetDoorLocation(this, c.houses.house2.frontDoor, "house2", cityRoad, carStreet);
        sl[2] = new StreetDoorLocation(this, c.houses.cafe1.door, "cafe1", cityRoad, carStreet);
        sl[3] = new StreetDoorLocation(this, c.houses.cafe2.frontDoor, "cafe2", cityRoad, carStreet);
        sl[4] = new StreetDoorLocation(this, c.houses.fineFoods.frontDoor, "fineFoods", cityRoad, carStreet);
        sl[5] = new StreetDoorLocation(this, c.houses.shoes.frontDoor, "shoes", cityRoad, carStreet);
        // Arrays.asList gives a fixed-size list backed by sl, so the lane's POI list cannot grow.
        List<StreetLocation> pois = Arrays.asList(sl);

        lane1.pois = pois;

        // createCafe also reads streets and the cafe1 room.
        Cafe cafe = createCafe();
        setCafe(cafe);

        int n = pois.size();
        // Each door is registered both as a gate and as an entrance.
        for (int i = 0; i < n; i++) {
            addGateLocation((GateLocation) pois.get(i));
            addEntranceLocation((GateLocation) pois.get(i));
        }

        // Avenues 0, 1 and 3 each get one big-threat POI at 225 metres in pixels, while avenue 2
        // gets none. At 10 pixels per metre, z is 2250.
        Avenue avenue = avenues.get(0);
        ArrayList<StreetLocation> pois1 = new ArrayList<>();
        avenue.pois = pois1;
        StreetLocation poi = new StreetLocation();
        poi.z = getView().getPixelsPerMeter() * 225;
        poi.bigThreat = Boolean.TRUE;
        avenue.pois.add(poi);


        Avenue avenue2 = avenues.get(1);
        pois1 = new ArrayList<>();
        avenue2.pois = pois1;
        poi = new StreetLocation();
        poi.z = getView().getPixelsPerMeter() * 225;
        poi.bigThreat = Boolean.TRUE;
        avenue2.pois.add(poi);

        Avenue avenue3 = avenues.get(3);
        pois1 = new ArrayList<>();
        avenue3.pois = pois1;
        poi = new StreetLocation();
        poi.z = getView().getPixelsPerMeter() * 225;
        poi.bigThreat = Boolean.TRUE;
        avenue3.pois.add(poi);
    }

    private Cafe createCafe() {
        float s = getVectorScale();

        TownLandscape c = (TownLandscape) getLandscape();

        int streetIndex = 1;
        Street street = streets.get(streetIndex);

        Cafe cafe = new Cafe(this);
        cafe.name = "cafe";

        // The cafe's room belongs to cafe1, whose door is also one of the lane POIs.
        cafe.setRoom(c.houses.cafe1.getRoom());

        CafeTable table1 = new CafeTable("table1");
        cafe.addTable(table1);

        CafeChairLocation chair1Location = new CafeChairLocation("chair1", street, 335 * s, 825 * s, 337 * s, 1139 * s, 1);
        chair1Location.cafe = cafe;
        chair1Location.table = table1;
        cafe.addChair(chair1Location);

        CafeTable table2 = new CafeTable("table2");
        cafe.addTable(table2);

        CafeChairLocation chair2Location = new CafeChairLocation("chair2", street, 360 * s, 825 * s, 358 * s, 1140.5f * s, 2);
        chair2Location.cafe = cafe;
        table2.chairs.add(chair2Location);
        chair2Location.table = table2;
        cafe.addChair(chair2Location);

        CafeChairLocation chair3Location = new CafeChairLocation("chair3", street, 391 * s, 825 * s, 394 * s, 1140.5f * s, 1);
        chair3Location.cafe = cafe;
        table2.chairs.add(chair3Location);
        chair3Location.table = table2;
        cafe.addChair(chair3Location);
        return cafe;
    }

    private void randomiseManRoute() {
        // The route starts at x2 of avenues.get(0), with z = 810 * s (810 at scale 1), and ends at
        // a random entrance on lane index 2 of streets.get(1).
        Man man = getMenController().getFactory().createMan("girl");
        man.randomise();
        Road cityRoad = avenues.get(0);

        StreetLocation startPoi = new StreetLocation();
        startPoi.road = cityRoad;
        startPoi.z = 810 * getVectorScale();
        startPoi.x = cityRoad.x2;
        int streetIndex = 1;
        Street finishRoad = streets.get(streetIndex);
        int finishLaneIndex = 2;
        StreetLocation finishPoi = getMenController().randomiseStreetEntrance(finishRoad, finishLaneIndex);
        ArrayList<StreetLocation> route = getMenController().randomiseRoute(startPoi, finishPoi);

        ManRouteScript manRouteScript = new ManRouteScript(man, route);
        man.runScript(manRouteScript);
    }

    private void spawnBus() {
        // Built directly rather than through StreetCarFactory, so every e event gives a Bus.
        Bus vehicle = new Bus(this);
        vehicle.randomise();
        getCarsController().spawn(false, vehicle);
    }

    private void spawnMen() {
        getMenController().spawn(false);
    }

    private void triggerManRoute() {
        randomiseManRoute();
    }
}
