package app.landscape.seasonal;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The village house: lit and snowed like the land, its windows glow in the dark, and its chimney
 * smokes while it is cold.
 */
public class HousePart extends StaticObjectPart {
	/**
	 * Distance of the house; the trees, fence, garland and New Year tree stand at it too.
	 */
	public static float parallaxDistance = 800f;

	public HousePart(String path) {
		super(path, parallaxDistance);
		snowInWinter = true;
		// The chimney, in vector units inside the house.
		Landscape.addHouseSmokePart(this, 60, 4, parallaxDistance);
	}

	@Override
	protected void doUpdate() {
		super.doUpdate();
		DisplayObject windows = getContentContainer().getChildByNameOrNull("windowLight");
		if (windows == null) return;
		boolean dark = getStageModel().light.isDarkForHuman();
		windows.setVisible(dark);
		if (dark) setDistanceColorTransform(windows, getDistance(), "light");
	}
}
