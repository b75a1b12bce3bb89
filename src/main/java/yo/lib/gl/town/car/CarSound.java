package yo.lib.gl.town.car;

/**
 * Horn sounds of the cars.
 */
public final class CarSound {
	public static final String[] CUTE = {"car_honk-01", "car_honk-02", "car_honk-03"};

	private CarSound() {
	}
}
