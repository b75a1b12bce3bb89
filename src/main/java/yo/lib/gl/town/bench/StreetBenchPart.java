/*
 * A bench tied to one street. randomizeEntranceLocation reserves a seat and returns a location at
 * it, or null when no seat is free. The exit handler set in the constructor routes a man leaving
 * his seat to a random destination on the street network.
 */
package yo.lib.gl.town.bench;

import java.util.ArrayList;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

/**
 * extends bench control with man exit to random street
 */
public final class StreetBenchPart extends BenchPart {
    private final StreetLife streetLife;
    private final Street street;

    public StreetBenchPart(StreetLife streetLife, Street street, String id, float pivotY, int seatCount) {
        super(id, pivotY, seatCount);
        this.streetLife = streetLife;
        this.street = street;
        this.exitHandler = (seat, man) -> exit(seat, man);
    }

    /**
     * The man is grounded first. The route begins with the bench location itself, then follows a
     * router-built path from his current x, at a random depth on the street, to a finish chosen by
     * the men controller.
     */
    private final void exit(BenchSeat seat, Man man) {
        MenController menController = streetLife.getMenController();
        man.setWorldY(0);
        BenchLocation streetStart = new BenchLocation(street, seat);
        StreetLocation finish = menController.randomiseRouteFinish(man, streetStart);
        StreetLocation start = new StreetLocation();
        start.road = street;
        start.x = man.getX();
        start.z = street.randomiseZ();
        ArrayList<StreetLocation> route = menController.getRouter().buildRoute(start, finish);
        route.add(0, streetStart);
        man.runScript(new ManRouteScript(man, route));
    }

    public final BenchLocation randomizeEntranceLocation(Man man) {
        BenchSeat seat = reserveSeat(man);
        if (seat == null) {
            return null;
        }
        return new BenchLocation(street, seat);
    }
}
