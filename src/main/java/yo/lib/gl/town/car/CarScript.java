/*
 * Base for per-car behaviour components, giving them the actor as a typed Car reference cast once
 * at construction.
 */
package yo.lib.gl.town.car;

import rs.lib.gl.actor.ActorComponent;

public class CarScript extends ActorComponent {
    protected Car myCar;

    public CarScript(Car car) {
        super(car);
        myCar = (Car)getActor();
    }

    public Car getCar() {
        return myCar;
    }
}
