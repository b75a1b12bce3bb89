package yo.lib.gl.stage.landscape.parts;

import app.gl.TextureFrame;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.effects.smoke.Smoke;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Chimney smoke of a house, rising while it is cold outside, drifting with the wind, lit and
 * veiled by the air for its distance.
 */
public class HouseSmokePart extends LandscapePart {
	/**
	 * Smoke rises below this temperature, degrees Celsius.
	 */
	public static final float MAX_TEMPERATURE = 15;

	private Smoke mySmoke;

	public HouseSmokePart(float distance) {
		// a path no drawing has, so the part creates its smoke (doCreateDob) at its location
		super("houseSmoke");
		name = "houseSmoke";
		setDistance(distance);
	}

	/**
	 * The chimney, in vector units inside the parent's content.
	 */
	public void setLocation(float x, float y) {
		vectorX = x;
		vectorY = y;
	}

	@Override
	protected DisplayObject doCreateDob() {
		TextureFrame[] puffs = getYostage().getTextureController().landscapeShareTask.getAtlas().collectRegions("Puff", null);
		mySmoke = new Smoke(puffs, null) {};
		float scale = getVectorScale();
		mySmoke.setScaleX(scale);
		mySmoke.setScaleY(scale);
		return mySmoke;
	}

	@Override
	protected void doAttach() {
		update();
		mySmoke.saturate();
		mySmoke.setPlay(isPlay());
	}

	@Override
	protected void doDetach() {
		mySmoke.setPlay(false);
	}

	@Override
	protected void doPlay(boolean play) {
		if (mySmoke != null && isAttached) mySmoke.setPlay(play);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather || delta.light) update();
	}

	private void update() {
		float t = getStageModel().getWeather().temperature.getValue();
		boolean cold = Float.isNaN(t) || t < MAX_TEMPERATURE;
		mySmoke.setGenerating(cold);
		if (!Float.isNaN(t)) mySmoke.setTemperature(t);
		float wind = getStageModel().getWindSpeed2d();
		if (!Float.isNaN(wind)) mySmoke.setWindSpeed(wind);
		setDistanceColorTransform(mySmoke, getDistance(), "light");
	}

	@Override
	protected void doDispose() {
		if (mySmoke != null) mySmoke.dispose();
		mySmoke = null;
	}
}
