package app.landscape.city;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * A part of the city art, lit for its distance and snowed in winter, whose "lights_mc" (windows,
 * lamps) glow in the dark.
 */
class NightWindowsPart extends StaticObjectPart {
	NightWindowsPart(String path, float distance) {
		super(path, distance);
		snowInWinter = true;
	}

	@Override
	protected void doUpdate() {
		super.doUpdate();
		DisplayObject lights = getContentContainer().getChildByNameOrNull("lights_mc");
		if (lights == null) return;
		boolean dark = getStageModel().light.isDarkForHuman();
		lights.setVisible(dark);
		if (dark) setDistanceColorTransform(lights, getDistance(), "light");
	}
}
