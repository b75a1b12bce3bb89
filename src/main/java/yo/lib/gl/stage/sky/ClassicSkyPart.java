/*
 * Wraps a ClassicSky as a landscape part. doStart creates and initializes the view, and
 * doCreateDob hands that view out as the display object, so doStart must run first. Attaching
 * turns play on and detaching turns it off. Disposal disposes the view and clears it. Two special
 * event names, "amelie" and "debugSpawnPlane", are routed to the clouds and plane boxes.
 */
package yo.lib.gl.stage.sky;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.Crashlytics;
import rs.lib.util.CommonUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.sky.clouds.AmelieController;
import yo.lib.gl.stage.sky.clouds.CloudsBox;

public class ClassicSkyPart extends LandscapePart {
	public ClassicSkyPart (String name) {
		this(name, null);
	}

	public ClassicSkyPart (String name, String layout) {
		super(name, layout);
	}

	@Override
	protected void doAttach () {
		myView.setPlay(true);
        // reflectParallax runs only when a parallax distance is set, meaning it is not NaN.
        if (!Float.isNaN(getParallaxDistance())) {
            reflectParallax();
        }
	}

	@Override
	protected void doReflectParallax() {
	}

	@Override
	protected DisplayObject doCreateDob() {
		DisplayObjectContainer result = myView;
		if (result == null) {
			// Reached when doStart has not created the view yet. The problem is reported, and an
			// empty container is returned so the caller still gets a display object.
			Crashlytics.recordException(new IllegalStateException("Sky view missing"));
			result = new DisplayObjectContainer();
		}
		return result;
	}

	@Override
	protected void doDetach() {
		super.doDetach();
		myView.setPlay(false);
	}

	@Override
	protected void doDispose() {
		if (myView != null) {
			myView.dispose();
			myView = null;
		}
		super.doDispose();
	}

	@Override
	protected boolean doSpecialEvent(String name) {
		// Both recognized names return true, even when there are no clouds or amelie controller to
		// act on. Returning false tells the caller that the name was not handled.
		if (CommonUtils.safeEquals(name, "amelie")) {
			CloudsBox clouds = getSkyView().cloudsBox;
			if (clouds == null) {
				return true;
			}

			AmelieController amelie = clouds.cumulusClouds.getAmelieController();

			if (amelie != null) {
				amelie.spawnInAll();
			}

			return true;
		}
		else if (CommonUtils.safeEquals(name, "debugSpawnPlane")) {
			getSkyView().planeBox.debugSpawnPlane();
			return true;
		}
		return false;
	}

	public ClassicSky getSkyView() {
		return myView;
	}

	@Override
	protected void doStart() {
		YoStage stage = getYostage();
		// Both texture load tasks come from the stage's texture controller, so the view can read
		// the atlas and overcast texture from them later.
		ClassicSky view = new ClassicSky(stage, stage.getTextureController().skyAtlasTask, stage.getTextureController().overcastTextureTask);
		myView = view;
		view.init();
	}


	private ClassicSky myView;
}
