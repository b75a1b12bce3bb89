package yo.lib.gl.stage.landscape.parts;

import app.gl.TextureFrame;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.effects.birds.BirdHost;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A flock of birds flying over the landscape, across the band from the top of the view down to
 * the vector height. They fly by day, and not in rain, snow or storm.
 */
public class BirdsPart extends LandscapePart {
	public String birdType = "crow";
	private float myVectorHeight = 300;
	private BirdHost myHost;

	public BirdsPart(float distance, String path, String anchor) {
		super(path, anchor);
		setDistance(distance);
	}

	public void setVectorHeight(float value) {
		myVectorHeight = value;
	}

	@Override
	protected DisplayObject doCreateDob() {
		TextureFrame[] frames = getYostage().getTextureController().landscapeShareTask.getAtlas().collectRegions(birdType + "/", null);
		myHost = new BirdHost(frames, getStageModel().soundManager);
		myHost.setBirdType(birdType);
		myHost.birdsScale = getVectorScale();
		// the view is sized at its first layout, after the parts attach; doLayout gives the real width
		float width = getView().getWidth();
		myHost.init(Float.isNaN(width) ? 1 : Math.max(1, width), myVectorHeight * getVectorScale(), myHost.skyZdepth);
		return myHost;
	}

	@Override
	protected void doLayout() {
		if (myHost != null && getView().getWidth() > 0) myHost.setSize(getView().getWidth(), myVectorHeight * getVectorScale());
	}

	@Override
	protected void doAttach() {
		update();
		updateLight();
		myHost.setPlay(isPlay());
	}

	@Override
	protected void doDetach() {
		myHost.setPlay(false);
	}

	@Override
	protected void doPlay(boolean play) {
		if (isAttached) myHost.setPlay(play);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather || delta.light) {
			update();
			updateLight();
		}
	}

	private void update() {
		YoStageModel m = getStageModel();
		boolean fly = !m.light.isDarkForHuman() && !m.getWeather().sky.precipitation.isActive()
				&& !m.getWeather().sky.thunder.isActive();
		// The birds that are out finish their flight; none come while they don't fly.
		myHost.setBirdsMaxNumber(fly ? 6 : 0);
	}

	private void updateLight() {
		getStageModel().findColorTransform(myHost.ctv, getDistance(), "ground");
		myHost.ctvUpdated();
	}

	@Override
	protected void doDispose() {
		if (myHost != null) myHost.dispose();
		myHost = null;
	}
}
