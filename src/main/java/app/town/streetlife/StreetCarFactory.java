/*
 * Supplies random vehicles for the town street. randomise() picks one of ten weighted builders,
 * each creating a car bound to the factory's street life, then calls randomise on that car. Some
 * builders set fixed traits, such as the taxi flag or the police beacon and speed. Others flip a
 * coin for a trait (double-decker, hippie), and two delegate to inherited ambulance and rover
 * builders.
 */
package app.town.streetlife;

import java.util.Arrays;
import java.util.List;

import rs.lib.util.RandomUtil;
import rs.lib.util.WeightedItem;

import yo.lib.gl.town.car.Bus;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.Fiat500;
import yo.lib.gl.town.car.Hippobus;
import yo.lib.gl.town.car.Kopeika;
import yo.lib.gl.town.car.Lorry;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.car.WvBug;
import yo.lib.gl.town.street.CarFactory;
import yo.lib.gl.town.street.StreetLife;

public class StreetCarFactory extends CarFactory {

    /**
     * Each entry pairs a weight with a lambda that builds one vehicle. A Lorry, at 0.2, carries
     * twenty times the weight of a Hippobus at 0.01.
     */
    private List<WeightedItem> carChances = Arrays.asList(
            new WeightedItem(0.2f, () -> newWvBug()),
            new WeightedItem(0.2f, () -> newFiat500()),
            new WeightedItem(0.1f, () -> newKopeika()),
            new WeightedItem(0.1f, () -> newTaxi()),
            new WeightedItem(0.2f, () -> newLorry()),
            new WeightedItem(0.05f, () -> newBus()),
            new WeightedItem(0.01f, () -> newHippobus()),
            new WeightedItem(0.01f, () -> newPoliceFiat()),
            new WeightedItem(0.01f, () -> newAmbulance()),
            new WeightedItem(0.02f, () -> newRover())
    );

    public StreetCarFactory(StreetLife streetLife) {
        super(streetLife);
    }

    @Override
    public Car randomise() {
        // The picked item is cast to Car, so every builder in carChances must produce a Car
        // subclass.
        Car item = (Car) RandomUtil.pickWeightedUnseeded(carChances);
        item.randomise();

        return item;
    }

    private Object newWvBug() {
        return new WvBug(myStreetLife);
    }

    private Object newFiat500() {
        return new Fiat500(myStreetLife);
    }

    private Object newKopeika() {
        return new Kopeika(myStreetLife);
    }

    private Object newTaxi() {
        Taxi bus = new Taxi(myStreetLife);
        bus.taxi = true;
        return bus;
    }

    private Object newLorry() {
        return new Lorry(myStreetLife);
    }

    private Object newBus() {
        Bus bus = new Bus(myStreetLife);
        // Math.random is below 0.5 about half the time, so roughly one bus in two is a
        // double-decker.
        if (Math.random() < 0.5) bus.doubleDecker = true;
        return bus;
    }

    private Object newHippobus() {
        Hippobus bus = new Hippobus(myStreetLife);
        if (Math.random() < 0.5) bus.hippie = true;
        return bus;
    }

    private Object newPoliceFiat() {
        Fiat500 fiat = new Fiat500(myStreetLife);
        fiat.police = true;
        fiat.setBeaconOn(true);
        // The police Fiat also gets its own speed range of 0.15 to 0.2.
        fiat.getSpeedRange().setRange(0.15f, 0.2f);
        return fiat;
    }

    private Object newAmbulance() {
        return createAmbulance();
    }

    private Object newRover() {
        return createRover();
    }
}
