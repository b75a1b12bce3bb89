package app.landscape.seasonal;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The lone tree of the village, lit for its distance and snowed in winter.
 */
public class SingleTreeContainerPart extends StaticObjectPart {
	public SingleTreeContainerPart(String path) {
		super(path, 500f);
		snowInWinter = true;
	}
}
