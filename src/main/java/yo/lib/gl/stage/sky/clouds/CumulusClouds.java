package yo.lib.gl.stage.sky.clouds;

import java.util.ArrayList;

import app.gl.TextureFrame;
import app.gl.TextureSprite;

import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.mp.display.DisplayObjectContainer;

/**
 * Cumulus cloud sprites over the sky. Their number follows the cloud cover, and they drift with
 * the wind, coming back in on the other side.
 */
public class CumulusClouds extends DisplayObjectContainer {
	public static final int MAX_CLOUDS = 8;
	/**
	 * Drift speed, pixels per second for a wind of 1 m/s.
	 */
	private static final float PIXELS_PER_MS_WIND = 2f;

	private final SpriteAtlas myAtlas;
	private final TextureFrame[] myFrames;
	private final ArrayList<TextureSprite> myClouds = new ArrayList<>();
	private final AmelieController myAmelieController;
	private float myWidth = 0;
	private float myHeight = 0;
	private float myWindSpeed = 0;

	public CumulusClouds(SpriteAtlas atlas) {
		name = "cumulusClouds";
		myAtlas = atlas;
		myFrames = atlas.collectRegions("cloud", null);
		myAmelieController = new AmelieController(this);
	}

	public AmelieController getAmelieController() {
		return myAmelieController;
	}

	public SpriteAtlas getAtlas() {
		return myAtlas;
	}

	public float getAreaWidth() {
		return myWidth;
	}

	public void setArea(float width, float height) {
		if (myWidth == width && myHeight == height) return;
		myWidth = width;
		myHeight = height;
		for (TextureSprite cloud : myClouds) placeRandomly(cloud);
	}

	public void setWindSpeed(float metersPerSecond) {
		myWindSpeed = Float.isNaN(metersPerSecond) ? 0 : metersPerSecond;
	}

	/**
	 * Keeps as many clouds as the cover asks for, from none at 0 to MAX_CLOUDS at 1.
	 */
	public void setCover(float cover) {
		if (Float.isNaN(cover) || myFrames.length == 0) cover = 0;
		int count = Math.round(Math.max(0, Math.min(1, cover)) * MAX_CLOUDS);
		while (myClouds.size() > count) {
			TextureSprite cloud = myClouds.remove(myClouds.size() - 1);
			removeChild(cloud);
			cloud.dispose();
		}
		while (myClouds.size() < count) {
			TextureSprite cloud = new TextureSprite(myFrames[myClouds.size() % myFrames.length]);
			placeRandomly(cloud);
			myClouds.add(cloud);
			addChild(cloud);
		}
	}

	void placeRandomly(TextureSprite cloud) {
		cloud.setX((float) Math.random() * myWidth - cloud.getWidth() / 2);
		// Clouds keep to the upper part of the sky, above the horizon haze.
		cloud.setY((float) Math.random() * myHeight * 0.5f);
	}

	/**
	 * Moves every cloud, own and amelie ones, by the wind over deltaMs.
	 */
	public void tick(long deltaMs) {
		float dx = myWindSpeed * PIXELS_PER_MS_WIND * deltaMs / 1000f;
		if (dx == 0) return;
		for (int i = 0; i < getChildren().size(); i++) {
			TextureSprite cloud = (TextureSprite) getChildAt(i);
			float x = cloud.getX() + dx;
			if (dx > 0 && x > myWidth) x = -cloud.getWidth();
			else if (dx < 0 && x < -cloud.getWidth()) x = myWidth;
			cloud.setX(x);
		}
		myAmelieController.tick();
	}
}
