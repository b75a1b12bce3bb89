package app.main.stage.landscape.windsock.night;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * What happens on the airfield at night: the night plane.
 */
public class NightParts extends LandscapePart {
	private final NightScene myScene;

	public NightParts() {
		super("night_mc");
		add(new Umbrella("elParaguas"));
		myScene = new NightScene(this);
	}

	public NightScene getScene() {
		return myScene;
	}
}
