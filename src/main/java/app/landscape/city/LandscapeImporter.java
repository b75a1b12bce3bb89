package app.landscape.city;

/**
 * The far district the city looks out to, its windows lit in the dark.
 */
public class LandscapeImporter extends NightWindowsPart {
	public LandscapeImporter() {
		super("kupchino_mc", 2500);
	}
}
