package yo.lib.gl.town.bench;

import app.core.script.RunnableScript;
import app.core.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Street;

/**
 * class to represent man gate entrance location on a bench
 */
public class BenchLocation extends GateLocation {
    /**
     * seat man will try to occupy
     */
    public BenchSeat seat;

    public BenchLocation(Street road, BenchSeat seat) {
        super();
        this.road = road;
        this.seat = seat;
        // x is taken from the seat at construction, so the seat's x must already be set by
        // reserveSeatForIndex before this location is built.
        this.x = seat.getX();
        this.z = seat.bench.z;
    }

    @Override
    public Script createEnterScript(Man man) {
        return new RunnableScript(() -> {
            seat.bench.enter(seat);
        });
    }

    /**
     * man is selected on this location
     */
    @Override
    public void selected(Man man) {
        // Reselecting a man already seated here does nothing; otherwise a second bench script
        // would start for him.
        if (seat.man == man && seat.occupied) return; // seat already taken by this man
        seat.bench.enter(seat);
    }
}
