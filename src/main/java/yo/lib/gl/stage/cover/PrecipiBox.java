/*
 * Holds a landscape's precipitation: the snow box from the start, and a rain sheet made on the
 * first show and put beneath the snow. The rain sheet shows while the weather says rain, with
 * density and alpha from the rain style of the current intensity and with the wind. Play,
 * visibility, layout and weather changes go to both, and the rain sheet is skipped wherever it is
 * not yet made.
 */
package yo.lib.gl.stage.cover;

import app.core.DebugLog;

import rs.lib.mp.x.DeltaEvent;

import yo.lib.gl.stage.StagePartBox;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.cover.rain.RainSheet;
import yo.lib.gl.stage.cover.snow.SnowBox;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.YoStyles;

/**
 * The precipitation cover over a landscape: a rain sheet shown while it rains, and the snow box.
 */
public class PrecipiBox extends StagePartBox {
	private RainSheet myRainSheet;
	private final SnowBox mySnowBox;

	public PrecipiBox(YoStage stage) {
		super(stage);
		name = "precipiBox";
		mySnowBox = new SnowBox(stage);
		addChild(mySnowBox);
	}

	/**
	 * Runs only once the sheet exists.
	 */
	private void updateRain() {
		boolean visible = getModel().getWeather().sky.precipitation.isRain();
		myRainSheet.setVisible(visible);
		if (!visible) return;
		String intensity = getModel().getWeather().sky.precipitation.intensity;
		YoStyles.RainStyle style = intensity == null ? null : YoStyles.RAIN.get(intensity);
		// An unknown or missing intensity is logged and falls back to the regular style.
		if (style == null) {
			DebugLog.logSevere("PrecipiBox, unexpected rain intensity=" + intensity);
			style = YoStyles.RAIN.get("regular");
		}
		myRainSheet.setDensity(style.density);
		myRainSheet.setAlpha(style.alpha);
		// An unknown wind (NaN) is passed as calm.
		float windSpeed = getModel().getWindSpeed2d();
		myRainSheet.setWindSpeedMs(Float.isNaN(windSpeed) ? 0 : windSpeed);
	}

	@Override
	protected void doContentPlay(boolean play) {
		mySnowBox.setPlay(play);
		if (myRainSheet != null) myRainSheet.setPlay(play);
	}

	@Override
	protected void doContentVisible(boolean visible) {
		// Hiding disables the sheet but keeps it for the next show.
		if (!visible) {
			if (myRainSheet != null) myRainSheet.setEnabled(false);
			return;
		}
		// The rain sheet is created on the first show, hidden until updateRain finds rain.
		if (myRainSheet == null) {
			myRainSheet = new RainSheet(yostage.getTextureController().rainTextureTask.texture);
			myRainSheet.setVisible(false);
			myRainSheet.setPlay(isContentPlay());
			// Index 0 draws the rain behind the snow box; invalidate gets the new sheet laid out.
			addChildAt(myRainSheet, 0);
			invalidate();
		}
		updateRain();
		myRainSheet.setEnabled(true);
	}

	@Override
	protected void doLayout() {
		mySnowBox.setSize(getWidth(), getHeight());
		if (myRainSheet == null) return;
		myRainSheet.setSize((int) getWidth(), (int) getHeight());
		myRainSheet.setX(getWidth() / 2);
		myRainSheet.setY(getHeight() / 2);
	}

	@Override
	protected void doStageChange(DeltaEvent e) {
		YoStageModelDelta delta = (YoStageModelDelta) e.delta;
		// Weather changes wait until the sheet exists; doContentVisible runs updateRain itself
		// when it makes the sheet.
		if (myRainSheet != null && (delta.all || delta.weather)) updateRain();
	}

	@Override
	protected void doDispose() {
		if (myRainSheet != null && !myRainSheet.isDisposed()) myRainSheet.dispose();
		myRainSheet = null;
		super.doDispose();
	}
}
