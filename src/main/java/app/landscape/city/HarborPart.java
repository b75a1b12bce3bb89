package app.landscape.city;

/**
 * The harbour, its cranes and ships, with their lights on in the dark.
 */
public class HarborPart extends NightWindowsPart {
	public HarborPart() {
		super("harbor_mc", 1500);
	}
}
