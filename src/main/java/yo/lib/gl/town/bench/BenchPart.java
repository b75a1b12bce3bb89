/*
 * Manages a fixed list of seats on one bench. A caller reserves a seat for a man, which binds the
 * man to that seat and subscribes to his disposal; enter() then runs a ManBenchScript on him, and
 * releaseSeat() undoes the binding and the subscription. Reservation and seat placement handle
 * only benches of one or two seats, and each seat's screen x is set from screenXRange when it is
 * reserved. isGoodCondition combines the inherited isEmpty check with weather read from the stage
 * model, which the bench script uses to decide when to leave.
 */
package yo.lib.gl.town.bench;

import java.util.ArrayList;

import app.core.DebugLog;
import app.weather.current.CurrentWeather;
import lib.core.weather.model.entity.sky.Precipitation;

import rs.lib.gl.actor.NamedActorLink;
import rs.lib.mp.FloatRange;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.man.Man;

public class BenchPart extends StaticObjectPart {
    /**
     * Called by ManBenchScript when a bench visit finishes without being cancelled, before the
     * seat is released, so the man can be sent on elsewhere.
     */
    public interface ExitHandler {
        void onExit(BenchSeat seat, Man man);
    }
    public ArrayList<BenchSeat> seats;
    /**
     * Fires when a man holding a seat here is disposed and frees his seat; the man must still be
     * found on one of these seats, otherwise it throws.
     */
    private EventListener<NamedActorLink> onManDisposed = new EventListener<NamedActorLink>() {
        @Override 
        public void onEvent(NamedActorLink event) {
            Man man = (Man)event.actor;
            BenchSeat seat = findSeatForMan(man);
            if (seat == null) {
                throw new IllegalStateException("seat not found for man");
            }
            releaseSeat(seat);
        }
    };
    public float seatSaturateMaxChance = 0.5f;
    /**
     * screen Y of seats
     */
    public float seatScreenY;
    /**
     * horizontal range of bench seats on screen
     */
    public FloatRange screenXRange;
    public ExitHandler exitHandler;
    /**
     * lowest temperature at which bench is used
     */
    public float goodTemperature = -15;
    /**
     * if true, bench should be used only when weather is good
     */
    public boolean goodWeatherOnly = true;
    /**
     * World depth of the bench; sitting men get this as world z, and it is used to unscale
     * seatScreenY into world Y.
     */
    public float z;

    /**
     * Seats are all created up front with no man, so every seat starts unreserved; count should be
     * 1 or 2 for reserveSeat to work.
     */
    public BenchPart(String name, float factor, int count) {
        super(name, factor);
        this.seats = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            this.seats.add(i, new BenchSeat(this));
        }
    }

    /**
     * Counts seats with a man assigned, whether or not he has actually sat down yet.
     */
    private int findReservedSeatCount() {
        int k = this.seats.size();
        int count = 0;
        for (int i = 0; i < k; i++) {
            BenchSeat seat = this.seats.get(i);
            if (seat.isReserved()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Identity search that returns the first seat held by the man, or null if he holds none.
     */
    private BenchSeat findSeatForMan(Man man) {
        int k = this.seats.size();
        for (int i = 0; i < k; i++) {
            BenchSeat seat = this.seats.get(i);
            if (seat.man == man) {
                return seat;
            }
        }
        return null;
    }

    @Override
    protected void doDispose() {
        // Reserved seats are released before the list is cleared so each man's dispose listener is
        // removed and later disposals do not reach this bench.
        int k = this.seats.size();
        for (int i = 0; i < k; i++) {
            BenchSeat seat = this.seats.get(i);
            if (seat.isReserved()) {
                releaseSeat(seat);
            }
        }
        this.seats.clear();
    }

    /**
     * The seat must already be reserved, because the script is built for and run on seat.man.
     */
    public void enter(BenchSeat seat) {
        ManBenchScript script = new ManBenchScript(this, seat);
        seat.man.runScript(script);
    }

    public int getSeatCount() {
        return this.seats.size();
    }

    public boolean haveVacantSeat() {
        int reserved = findReservedSeatCount();
        // Example: with two seats and one reserved, 2 != 1 gives true; with both reserved it gives
        // false.
        return this.seats.size() != reserved;
    }

    /**
     * tells if conditions are good to use a bench
     */
    public boolean isGoodCondition() {
        // With goodWeatherOnly false the weather is not consulted at all.
        return !isEmpty() && (!goodWeatherOnly || isGoodWeather());
    }

    public boolean isGoodWeather() {
        CurrentWeather weatherModel = getStageModel().getWeather();
        float temperature = weatherModel.temperature.getValue();
        Precipitation forecast = weatherModel.sky.precipitation;
        // A temperature equal to goodTemperature still passes; with the default -15, a reading of
        // -15 is good and -15.5 is not.
        return !forecast.isRain() && !forecast.isSnow() && !(temperature < goodTemperature);
    }

    /**
     * seat.man must be set when this is called; clearing man makes isReserved false again.
     */
    public void releaseSeat(BenchSeat seat) {
        seat.man.onDisposed.removeListener(this.onManDisposed);
        seat.occupied = false;
        seat.man = null;
    }

    /**
     * reserves seat for the given man.
     * returns the reserved seat, or null if no seat could be reserved
     */
    public BenchSeat reserveSeat(Man man) {
        if (this.seats.size() == 1) {
            return reserveSeatForIndex(man, 0);
        }
        else if (this.seats.size() == 2) {
            // With two free seats one is picked at random. Otherwise the free one is taken: if
            // seat 0 is reserved, index 1 is tried, and if seat 1 is also reserved
            // reserveSeatForIndex returns null.
            int count = findReservedSeatCount();
            if (count == 0) {
                int index = Math.random() < 0.5 ? 0 : 1;
                return reserveSeatForIndex(man, index);
            }

            BenchSeat reservedSeat = this.seats.get(0);
            int index = reservedSeat.isReserved() ? 1 : 0;
            return reserveSeatForIndex(man, index);
        }
        else {
            // Any other seat count is logged and no seat is reserved.
            DebugLog.logSevere("Unexpected seat count, value=" + this.seats.size());
        }
        return null;
    }

    /**
     * An already reserved seat is left untouched and null is returned; otherwise the man is bound
     * and subscribed to before the seat is positioned.
     */
    public BenchSeat reserveSeatForIndex(Man man, int index) {
        BenchSeat seat = this.seats.get(index);
        if (seat.isReserved()) {
            return null;
        }
        seat.man = man;
        man.onDisposed.addListener(this.onManDisposed);
        // Screen x is assigned on each reservation: one seat sits at the range center; of two, seat
        // 0 sits at the end and seat 1 at the start.
        if (this.seats.size() == 1) {
            seat.setX(this.screenXRange.getCenter());
        }
        if (this.seats.size() == 2) {
            if (index == 0) {
                seat.setX(this.screenXRange.getEnd());
            }
            else {
                seat.setX(this.screenXRange.getStart());
            }
        }

        return seat;
    }
}
