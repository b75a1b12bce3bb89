/*
 * Drives a car along its lane. In state 0, each tick picks a target speed and acceleration from
 * three inputs (a pending tap stop, a point of interest to halt at, and the gap to the nearest
 * same-direction car ahead) and then moves the car. In state 1, each tick counts down a honk
 * tolerance and a start delay before calling start(). start() finds the car ahead again and
 * subscribes to its state changes, so that car entering state 0 schedules this car's restart.
 * doFindVacantX places a new car behind any same-direction car it would overlap, and doUpdateLight
 * tints the cabin, flasher and beacon from the current light matrices.
 */
package yo.lib.gl.town.car;

import java.util.ArrayList;

import app.event.Signal;

import rs.lib.gl.actor.Dob;
import rs.lib.gl.actor.NamedActorLink;
import rs.lib.mp.Direction;
import rs.lib.mp.FloatRange;
import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.RandomUtil;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.gl.town.vehicle.StreetVehicle;
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent;

/**
 * car with traffic behavior
 */
public class Car extends StreetVehicle {

    public static final String EVENT_POI_STOP = "poiStop";

    public static final int BLUE_FLASHER_COLOR = 0x70A6FF;
    public static final int RED_FLASHER_COLOR = 0xFF4E4A;
    public static final float SYMBOL_SCALE = 0.85f;
    /**
     * Milliseconds to wait after a tap-requested stop, so between 60 and 90 seconds; the value is
     * drawn on tap and becomes the start delay once the car has come to rest.
     */
    private static final FloatRange MANUAL_STOP_RANGE = new FloatRange(60000, 90000);

    /**
     * Scratch matrix the flasher lamp and the paint layers reuse to tint a colour by the light.
     */
    protected final float[] colorTransform = ColorMatrix.identity();
    /**
     * This is set and cleared together with myPoiX, but tick decides when to stop only from
     * myPoiX.
     */
    private StreetLocation myPoi;
    /**
     * Nearest same-direction car ahead, found again on every start(); the state-change listener on
     * it must be removed whenever it is replaced or this car is disposed.
     */
    private Car myPreviousCar;

    /**
     * Runs only when the car ahead enters state 0 while this car is in state 1. In 20% of cases
     * the delay is 0, so the next state-1 tick with positive time starts the car. Otherwise the
     * delay is a random 0–2000 ms, which 1% of the time is replaced by 5–15 s.
     */
    private EventListener onPreviousCarStateChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            VehicleStateChangeEvent event = (VehicleStateChangeEvent)e;
            if (event.getState() == 0 && getState() == 1) {
                double rand = Math.random();
                if (rand < 0.2) {
                    myStartDelayMs = 0;
                }
                else {
                    // otherwise wait from the stop for a random time
                    myStartDelayMs = (long)(Math.random() * 2000);
                    // in 1% of cases wait longer
                    if (Math.random() < 0.01) {
                        // For example, a random value of 0.3 gives (3 + 5) * 1000 = 8000 ms.
                        myStartDelayMs = (long)((Math.random() * 10 + 5) * 1000);
                    }
                }
            }
        }
    };
    /**
     * Dispatched by handlePoiStop with a NamedActorLink once tick finds the car has passed its
     * point of interest.
     */
    public Signal onPoiStop = new Signal();

    /**
     * Set by a tap in state 0, this forces the target speed to 0; when the car is nearly still,
     * tick stops it and turns myRequestedStopDelayMs into the start delay.
     */
    private boolean myIsStopRequested = false;
    /**
     * A value of -1 means no restart is pending; stop() resets it, so callers set the delay after
     * stopping.
     */
    private long myStartDelayMs = -1;
    private long myRequestedStopDelayMs = -1;

    /**
     * NaN means there is no point to stop at; tick tests it with Float.isNaN rather than by
     * comparison.
     */
    private float myPoiX = Float.NaN;
    /**
     * Disarmed at -1; it is armed when the car gets stuck behind a stopped car, and in state 1 it
     * counts down to a single honk.
     */
    private long myPreviousCarStopHonkToleranceMs = -1;
    private float mySafeStopDistance = 0;
    private float mySafeDriveDistance = 0;
    /**
     * Cleared at the start of each doFindVacantX call and reused across calls as a sorted scratch
     * list.
     */
    private ArrayList<Car> myTempCars = new ArrayList();
    private boolean myIsBeaconOn = false;
    protected BeaconLight myBeaconLight;
    /**
     * At -1 the flasher lamp takes airLight; any other value is an RGB colour that is multiplied
     * by the light matrix.
     */
    protected int myFlasherColor = -1;

    public Car(StreetLife streetLife, String symbolCarName) {
        super(streetLife, symbolCarName, SYMBOL_SCALE);
        float sls = getLandscapeVectorScale();
        // These are per-car random gaps scaled by the landscape: stop distance is 20–100 and drive
        // distance 50–100, times the scale, so a scale of 2 gives 40–200 and 100–200.
        mySafeStopDistance = (float)((Math.random() * 80 + 20) * sls);
        mySafeDriveDistance = (float)((Math.random() * 50 + 50) * sls);
        setVectorGroundLightPoint(35, 12);
    }

    /**
     * Scans the road's actors for other Cars with the same direction whose world x lies ahead
     * (greater x for direction 2, smaller otherwise), and returns the nearest by absolute x
     * distance, or null if there is none. A car at exactly the same x counts as ahead only when
     * the direction is not 2.
     */
    private Car findPreviousCar() {
        Road street = lane.street;
        ArrayList actors = street.getActors();
        int n = actors.size();
        float minDist = Float.MAX_VALUE;
        Car selectedCar = null;
        for (int i = 0; i < n; i++) {
            Object actor = actors.get(i);
            if (!(actor instanceof Car)) {
                continue;
            }

            Car otherCar = (Car)actor;
            if (this == otherCar) {
                continue;
            }

            if (getDirection() != otherCar.getDirection()) {
                continue;
            }

            boolean isAhead = (otherCar.getWorldX() > getWorldX()) == (getDirection() == 2);
            if (!isAhead) {
                continue;
            }

            float dist = Math.abs(otherCar.getWorldX() - getWorldX());
            if (selectedCar == null || dist < minDist) {
                selectedCar = otherCar;
                minDist = dist;
            }
        }

        return selectedCar;
    }

    /**
     * Gap between the two cars in screen x: the centre difference, taken with the sign set by the
     * first car's direction, minus both half-widths. It is negative when they overlap. For
     * example, with the first car at direction 2 and x 300, the second at x 100, and widths 100
     * and 60, the gap is 200 − 80 = 120.
     */
    private static float getDistance(Car backCar, Car frontCar) {
        float distance;
        if (backCar.getDirection() == 2) {
            distance = backCar.getScreenX() - frontCar.getScreenX();
        }
        else {
            distance = frontCar.getScreenX() - backCar.getScreenX();
        }

        distance -= backCar.getBoundsWidth() / 2 + frontCar.getBoundsWidth() / 2;
        return distance;
    }

    private void handlePoiStop() {
        NamedActorLink e = new NamedActorLink("poiStop", this);
        onPoiStop.dispatch(e);
    }

    @Override
    protected void doAdded() {
        super.doAdded();
        updateBeaconVisibility();
    }

    @Override
    public void doDispose() {
        // Unsubscribes so the car ahead's signal no longer calls into this disposed car.
        if (myPreviousCar != null) {
            myPreviousCar.onStateChange.removeListener(onPreviousCarStateChange);
        }

        super.doDispose();
    }

    /**
     * First builds an ordered list of same-direction cars, with each car inserted before the first
     * sorted car it is ahead of. For direction 2 this is descending world x; otherwise it is
     * ascending. Walking that list, any car too close on either side pushes vacantX behind it, and
     * later cars are checked against the moved position.
     */
    @Override
    protected float doFindVacantX(float desiredX) {

        // find all cars here and sort
        myTempCars.clear();
        Road street = lane.street;
        int n = street.getActors().size();
        for (int i = 0; i < n; i++) {
            Dob actor = (Dob)street.getActors().get(i);
            if (!(actor instanceof Car)) {
                continue;
            }

            Car otherCar = (Car)actor;
            if (this == otherCar) {
                continue;
            }

            if (getDirection() != otherCar.getDirection()) {
                continue;
            }

            // find a slot for otherCar
            int index;
            int size = myTempCars.size();
            for (index = 0; index < size; index++) {
                Car sortedCar = myTempCars.get(index);
                if ((otherCar.getWorldX() > sortedCar.getWorldX()) == (otherCar.getDirection() == 2)) {
                    break;
                }
            }

            myTempCars.add(index, otherCar);
        }

        float vacantX = desiredX;

        // move back behind every car that is too close
        float frame = Direction.getSign(getDirection());
        int nc = myTempCars.size();
        for(int i = 0; i < nc; i++) {
            Car car = myTempCars.get(i);
            float distRequired = car.getBoundsWidth()/2 + getBoundsWidth()/2 + mySafeDriveDistance;
            float dist = (car.getWorldX() - vacantX) * frame;
            // Overlap is tested both ways: ahead with this car's drive gap and behind with the
            // other car's. With a sign of +1, a car at 500, both widths 100 and both gaps 60, a
            // desired x of 400 gives dist 100 < 160, so the car is overlapping and vacantX becomes
            // 500 − 160 = 340.
            boolean isOverlapping = !(dist - distRequired > 0) && !((vacantX - car.getWorldX()) * frame - (car.getBoundsWidth()/2 +getBoundsWidth()/2 + car.mySafeDriveDistance) > 0);
            
            if (!isOverlapping) {
                continue;
            }

            // overlapping cars
            vacantX = car.getWorldX() - (car.getBoundsWidth()/2 + getBoundsWidth()/2 + mySafeDriveDistance) * frame;
        }

        return vacantX;

    }

    @Override
    protected void doTap(RsEvent e) {
        super.doTap(e);
        // A tap while in state 0 requests a stop rather than stopping at once; the car then slows
        // at its normal rate.
        if (getState() == 0) {
            myIsStopRequested = true;
            myRequestedStopDelayMs = (long) RandomUtil.randomFloatInRangeUnseeded(MANUAL_STOP_RANGE);
        }

        if (getState() == 1) {
            // A tap in state 1 restarts the car unless the car ahead is also in state 1 and within
            // the safe stop distance.
            if (myPreviousCar != null && myPreviousCar.getState() == 1 && getDistance(myPreviousCar, this) <= mySafeStopDistance) {
                return;
            }


            start();
        }
    }

    /**
     * Hook that subclasses can override; by default the cabin follows the air light.
     */
    protected void doUpdateCabinLight(DisplayObject cabin) {
        cabin.setColorTransform(airLight);
    }

    @Override
    protected void doUpdateLight() {
        super.doUpdateLight();

        // update light
        DisplayObject cabin = getContainer().getChildByNameOrNull("cabin");
        if (cabin != null) {
            doUpdateCabinLight(cabin);
        }

        // A container flasher gets its "body" tinted by light and its "lamp" by airLight or by the
        // flasher colour. A flasher without a "body" child is tinted as a whole, and one without a
        // "lamp" child gets no lamp tint.
        DisplayObject flasher = getContainer().getChildByNameOrNull("flasher");
        if (flasher != null && flasher.isVisible()) {
            DisplayObject lamp = null;
            DisplayObject body = null;
            if (flasher instanceof DisplayObjectContainer) {
                DisplayObjectContainer flasherContainer = (DisplayObjectContainer)flasher;
                body = flasherContainer.getChildByNameOrNull("body");
                lamp = flasherContainer.getChildByNameOrNull("lamp");
            }
            if (body == null) {
                body = flasher;
            }

            body.setColorTransform(light);

            if (lamp != null) {
                float[] ctf = airLight;
                if (myFlasherColor != -1) {
                    ctf = colorTransform;
                    // The shared matrix is refilled from the RGB value before the multiply on
                    // every light update.
                    ColorMatrix.setFromRgb(colorTransform, myFlasherColor);
                    ColorMatrix.multiply(colorTransform, light);
                }
                lamp.setColorTransform(ctf);
            }
        }

        if (myBeaconLight != null) {
            updateBeaconLight();
        }
    }

    public void setBeaconOn(boolean isOn) {
        // Skips the visibility update when the value is unchanged.
        if (myIsBeaconOn == isOn) {
            return;
        }

        myIsBeaconOn = isOn;
        updateBeaconVisibility();
    }

    /**
     * Any call first drops the current point, and null just clears it. A new point is kept only if
     * its x lies beyond a spot 50 scaled units ahead of the car: with scale 1, sign +1 and the car
     * at 200, a point at 260 is kept and one at 240 is ignored.
     */
    public void setPoi(StreetLocation poi) {
        float sls = landscapeView.getVectorScale();
        myPoi = null;
        myPoiX = Float.NaN;
        if (poi == null) {
            return;
        }

        float directionSign = getDirectionSign();
        float dist = poi.x - (getScreenX() + sls * 50 * directionSign);
        if (dist * directionSign > 0) {
            myPoi = poi;
            myPoiX = poi.x;
        }
    }

    @Override
    public void start() {
        super.start();

        // listen to the previous car behavior
        if (myPreviousCar != null) {
            myPreviousCar.onStateChange.removeListener(onPreviousCarStateChange);
        }

        // Moves the listener from the old car ahead to the new one, so only one car ahead ever
        // notifies this car.
        myPreviousCar = findPreviousCar();

        if (myPreviousCar != null) {
            myPreviousCar.onStateChange.addListener(onPreviousCarStateChange);
        }

        return;
    }

    @Override
    protected void stop() {
        // Clears any tap request and pending restart; tick sets the delay after calling this.
        myIsStopRequested = false;
        myStartDelayMs = -1;
        super.stop();
    }

    @Override
    public void tick(long timeMs) {
        super.tick(timeMs);

        float sls = getLandscapeVectorScale();
        float maxSpeed;
        float acc;

        boolean isFrontCarStopped = false;

        switch (getState()) {
            case 0: {

                // tick screen x
                float screenX = getScreenX();
                float directionSign = getDirectionSign();
                maxSpeed = preferredVx;
                acc = preferredAcceleration;
                // Only the target speed drops to 0; the acceleration stays preferred, so the car
                // slows gradually.
                if (myIsStopRequested) {
                    maxSpeed = 0;
                }


                // stop for POI
                if (!Float.isNaN(myPoiX)) {
                    float poiDist = (myPoiX - screenX) * directionSign;
                    // A negative distance means the point has been passed. The car stops, clears
                    // the point, dispatches onPoiStop and returns, which skips the beacon tick for
                    // this frame.
                    if (poiDist < 0) {
                        // stop and dispatch the poi event

                        stop();
                        myPoi = null;
                        myPoiX = Float.NaN;
                        handlePoiStop();
                        return;
                    }

                    // v²/(2a) is the braking distance at preferred acceleration. Once the point is
                    // closer than that, the acceleration becomes v²/(2d) so the car stops right at
                    // it. With vx 2 and acceleration 0.1, braking starts at 20, and at a distance
                    // of 10 the acceleration becomes 0.2.
                    if (poiDist < vx * vx / preferredAcceleration / 2) {
                        // brake
                        acc = vx * vx / poiDist / 2;

                        maxSpeed = Math.min(maxSpeed, sls * 0.01f);

                    }
                }




                // check previous car
                if (myPreviousCar != null) {
                    float dist = getDistance(myPreviousCar, this);
                    float deltaV = vx - myPreviousCar.vx;
                    // Distance needed to match the car ahead's speed at the current acceleration;
                    // within the safe gap plus this, the speed is capped at the car ahead's vx.
                    float frameToStop = deltaV * deltaV / acc / 2;

                    // adjust speed
                    if (dist <= mySafeStopDistance + frameToStop) {
                        // previous car is close

                        maxSpeed = Math.min(maxSpeed, myPreviousCar.vx);

                        // If matching speed would take more than the gap left beyond the safe
                        // distance, the acceleration is raised to fit that gap: with deltaV 2,
                        // dist 60 and safe 40, the acceleration is 4 / 20 / 2 = 0.1.
                        if (deltaV > 0 && frameToStop > (dist - mySafeStopDistance)) {
                            // we are too fast. Brake aggressive
                            acc = deltaV * deltaV / (dist - mySafeStopDistance) / 2;
                        }

                        if (maxSpeed <= vx && myPreviousCar.getState() == 1) {
                            isFrontCarStopped = true;
                        }
                    }


                }

                tickSpeed(timeMs, maxSpeed, acc);
                tickMotion(timeMs);

                // blow horns if got stuck
                float speed = Math.abs(vx);
                // Nearly still counts as below 0.0001 × scale. A tap request turns into a stop
                // with its delayed restart. Being stuck behind a stopped car instead arms the honk
                // at (1000–1005) × scale ms, about a second at scale 1.
                if (speed < 0.0001f * sls) {
                    if (myIsStopRequested) {
                        stop();

                        // handle delayed start
                        myStartDelayMs = myRequestedStopDelayMs;
                    }
                    else if (isFrontCarStopped) {
                        double crndT = Math.random() * 5 + 1000;
                        myPreviousCarStopHonkToleranceMs = (long) (crndT * sls);
                        stop();

                    }
                }
            }
            break;

            case 1: {

                // Counts down once armed, then honks once and disarms at -1.
                if (myPreviousCarStopHonkToleranceMs != -1) {
                    myPreviousCarStopHonkToleranceMs -= timeMs;
                    if (myPreviousCarStopHonkToleranceMs < 0) {
                        myPreviousCarStopHonkToleranceMs = -1;

                        // blow horns
                        honk(null);
                    }


                }

                // handle delayed start
                if (myStartDelayMs == -1) {
                    // With no restart pending, this return also skips the beacon tick below while
                    // the car waits.
                    return;
                }

                myStartDelayMs -= timeMs;
                if (myStartDelayMs < 0) {
                    myStartDelayMs = -1;
                    start();
                }
            }
        }


        // tick all car stuff
        if (myBeaconLight != null && myBeaconLight.isVisible()) {
            myBeaconLight.tick(timeMs);
        }

    }

    protected void updateBeaconLight() {
        if (myBeaconLight != null) {
            // The beacon's colour values are overwritten with airLight, and then the beacon is
            // told they changed.
            ColorMatrix.INSTANCE.copy(airLight, myBeaconLight.ctv);
            myBeaconLight.ctvUpdated();
        }
    }

    protected void updateBeaconVisibility() {
        // update beacon light
        if (myBeaconLight == null) {
            // Does nothing until a subclass has created the beacon, which is why subclasses call
            // it again after building one.
            return;
        }

        myBeaconLight.setVisible(myIsBeaconOn);
        if (myIsBeaconOn) {
            updateBeaconLight();
        }
    }
}
