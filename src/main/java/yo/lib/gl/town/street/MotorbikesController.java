package yo.lib.gl.town.street;

/**
 * Motorbikers ride along the streets, faster than cyclists.
 */
public class MotorbikesController extends BikesController {
	public MotorbikesController(StreetLife host) {
		super(host);
		mySpeedFactor = 5f;
	}
}
