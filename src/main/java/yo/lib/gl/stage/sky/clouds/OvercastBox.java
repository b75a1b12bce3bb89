package yo.lib.gl.stage.sky.clouds;

import app.color.ColorUtil;

import rs.lib.mp.x.DeltaEvent;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

/**
 * The overcast sheet of the classic sky: two layers of the overcast texture drifting over the
 * whole sky, as opaque as the sky is overcast, lit by the overcast sheet light.
 */
public class OvercastBox extends SkyPartBox {
	private DoubleBitmapCloudSheet mySheet;

	public OvercastBox(ClassicSky sky) {
		super(sky);
		name = "OvercastBox";
	}

	private void update() {
		YoStageModel m = getStageModel();
		float level = m.getWeather().sky.getOvercastLevel();
		if (Float.isNaN(level)) level = 0;
		boolean visible = level > 0;
		mySheet.setVisible(visible);
		mySheet.setEnabled(visible && isContentVisible());
		if (!visible) return;
		SkyModel skyModel = getSkyModel();
		int light = m.light.getOvercastSheetLightColor();
		mySheet.setForeground(ColorUtil.multiply(skyModel.getOvercastForeground(), light), level);
		mySheet.setBackground(ColorUtil.multiply(skyModel.getOvercastBackground(), light), level);
	}

	@Override
	protected void doContentVisible(boolean value) {
		if (!value) {
			if (mySheet != null) mySheet.setEnabled(false);
			return;
		}
		// The sheet is built on the first show, when the sky textures are loaded.
		if (mySheet == null) {
			mySheet = new DoubleBitmapCloudSheet();
			mySheet.setTexture(((ClassicSky) sky).getOvercastTexture());
			mySheet.setPlay(isContentPlay());
			addChild(mySheet);
			invalidate();
		}
		update();
	}

	@Override
	protected void doContentPlay(boolean play) {
		if (mySheet != null) mySheet.setPlay(play);
	}

	@Override
	protected void doLayout() {
		if (mySheet != null) mySheet.setSize((int) getWidth(), (int) getHeight());
	}

	@Override
	protected void doSkyChange(DeltaEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.delta;
		if (mySheet != null && (delta.all || delta.stageDelta != null)) update();
	}

	@Override
	protected void doDispose() {
		if (mySheet != null && !mySheet.isDisposed()) mySheet.dispose();
		mySheet = null;
		super.doDispose();
	}
}
