package yo.lib.gl.stage.landscape.parts;

import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Plants in the very front of a landscape: a season book of its own files (assetsDir), laid over
 * the land, lit for its nearness.
 */
public class FlowerForegroundPart extends SpriteTreeSeasonBook {
	private static final float DISTANCE = 30;

	public FlowerForegroundPart(String path) {
		super(path);
		// The foreground does not stand for the land, so no sky stub covers it while loading.
		myIsLandRole = false;
	}

	@Override
	protected void doAfterAttachSeason() {
		updateLight();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		super.doStageModelChange(delta);
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		if (!seasonAttached) return;
		String material = "winter".equals(getStageModel().getDay().getSeasonId()) ? "snow" : "ground";
		setDistanceColorTransform(getContentContainer(), DISTANCE, material);
	}
}
