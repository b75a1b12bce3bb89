package app.main.stage.landscape.windsock.night;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The cast of the airfield's night: its parts by name under a root part.
 */
public class NightScene {
	private final LandscapePart myRoot;

	public NightScene(LandscapePart root) {
		myRoot = root;
	}

	public LandscapePart getRoot() {
		return myRoot;
	}

	/**
	 * The child of parent with the given name; null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public <T extends LandscapePart> T getPart(LandscapePart parent, String name) {
		for (LandscapePart child : parent.children) {
			if (name.equals(child.name)) return (T) child;
		}
		return null;
	}

	/**
	 * Sends the night plane off at once, for a video.
	 */
	public void prepareVideoCapture() {
		Umbrella umbrella = getPart(myRoot, "elParaguas");
		if (umbrella != null) umbrella.fly();
	}
}
