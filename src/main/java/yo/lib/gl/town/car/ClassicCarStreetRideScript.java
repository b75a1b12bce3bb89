/*
 * Drives one car along its lane as an actor component. On start it subscribes to the car's state
 * and stop signals, may assign a random point of interest and starts the car. When the car halts
 * at a point, a 2–10 s wait is drawn; doTick counts it down, then picks a new point and restarts
 * the car. The script cancels itself when the car enters state 2, and doFinish unsubscribes and
 * drops the car reference.
 */
package yo.lib.gl.town.car;

import java.util.List;

import rs.lib.mp.FloatRange;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.town.street.StreetLocation;
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent;

public class ClassicCarStreetRideScript extends CarScript {

    private static final FloatRange POI_STOP_RANGE = new FloatRange(2000, 10000);
    /**
     * Remaining wait in milliseconds; -1 means no wait is in progress.
     */
    private float myStopFinishMs;

    private EventListener onPoiStop = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            myStopFinishMs = POI_STOP_RANGE.randomValue();
        }
    };

    private EventListener onStateChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            handleStateChange(event);
        }
    };

    public ClassicCarStreetRideScript(Car car) {
        super(car);
    }

    private void handleStopFinish() {
        StreetLocation poi = randomisePoi();
        myCar.setPoi(poi);
        myCar.start();
    }

    private void handleStateChange(Event event) {
        VehicleStateChangeEvent e = (VehicleStateChangeEvent) event;
        if (e.getState() == 2) {
            // cancel the script
            cancel();
        }
    }

    private StreetLocation randomisePoi() {
        // randomly select a location to stop
        if (Math.random() < 0.8) {
            return null;
        }

        List<StreetLocation> list = myCar.lane.pois;
        if (list == null || list.isEmpty()) {
            return null;
        }

        int index = (int)(Math.random() * list.size());
        return list.get(index);
    }


    @Override
    protected void doFinish() {
        // Listeners are removed before myCar is nulled, so no handler can run against a null car
        // after finishing.
        myCar.onStateChange.removeListener(onStateChange);
        myCar.onPoiStop.removeListener(onPoiStop);
        myCar = null;
    }

    @Override
    protected void doStart() {
        // init car
        myCar.onStateChange.addListener(onStateChange);
        myCar.onPoiStop.addListener(onPoiStop);

        StreetLocation poi = randomisePoi();
        myCar.setPoi(poi);

        myCar.start();
    }

    @Override
    protected void doTick(long timeMs) {
        if (myStopFinishMs == -1) {
            return;
        }

        // When the wait drops below zero, it is disarmed first so handleStopFinish runs once per
        // stop.
        myStopFinishMs -= timeMs;
        if (myStopFinishMs < 0) {
            myStopFinishMs = -1;
            handleStopFinish();
        }
    }
}
