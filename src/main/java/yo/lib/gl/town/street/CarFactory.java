package yo.lib.gl.town.street;

import yo.lib.gl.town.car.Ambulance;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.Rover;

/**
 * Makes the cars of a street life; subclasses choose the mix.
 */
public abstract class CarFactory {
	protected final StreetLife myStreetLife;

	public CarFactory(StreetLife streetLife) {
		myStreetLife = streetLife;
	}

	public abstract Car randomise();

	protected Car createAmbulance() {
		return new Ambulance(myStreetLife);
	}

	protected Car createRover() {
		return new Rover(myStreetLife);
	}
}
