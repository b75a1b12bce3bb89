package app.landscape.city;

/**
 * The city park, with its lamps lit in the dark.
 */
public class ParkPart extends NightWindowsPart {
	public ParkPart() {
		super("park_mc", 800);
	}
}
