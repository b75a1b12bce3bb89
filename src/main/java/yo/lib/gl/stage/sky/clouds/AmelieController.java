package yo.lib.gl.stage.sky.clouds;

import java.util.ArrayList;

import app.gl.TextureFrame;
import app.gl.TextureSprite;

/**
 * Shaped "amelie" clouds: spawned on request, they drift with the others and are dropped once
 * they have crossed the sky.
 */
public class AmelieController {
	private final CumulusClouds myClouds;
	private final ArrayList<TextureSprite> myAmelies = new ArrayList<>();

	public AmelieController(CumulusClouds clouds) {
		myClouds = clouds;
	}

	/**
	 * Spawns one cloud of every amelie shape the atlas holds.
	 */
	public void spawnInAll() {
		TextureFrame[] frames = myClouds.getAtlas().collectRegions("amelie", null);
		for (TextureFrame frame : frames) {
			TextureSprite cloud = new TextureSprite(frame);
			myClouds.placeRandomly(cloud);
			myAmelies.add(cloud);
			myClouds.addChild(cloud);
		}
	}

	void tick() {
		for (int i = myAmelies.size() - 1; i >= 0; i--) {
			TextureSprite cloud = myAmelies.get(i);
			// A cloud that wrapped around has left the sky once, so it goes.
			boolean wrapped = cloud.getX() == myClouds.getAreaWidth() || cloud.getX() == -cloud.getWidth();
			if (wrapped) {
				myAmelies.remove(i);
				myClouds.removeChild(cloud);
				cloud.dispose();
			}
		}
	}
}
