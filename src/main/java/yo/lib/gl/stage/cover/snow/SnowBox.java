/*
 * Drives a snow particle layer from the stage's weather model. The sheet is created lazily the
 * first time the content becomes visible. After that, update() pushes visibility, density, mode,
 * wind speed and light colour into it. A stage change re-runs either the full update or only the
 * light step. Hiding the content disables the sheet rather than removing it.
 */
package yo.lib.gl.stage.cover.snow;

import java.util.HashMap;

import app.core.DebugLog;
import app.gl.Texture;

import lib.core.weather.model.entity.sky.Precipitation;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.util.CommonUtils;

import yo.lib.gl.stage.StagePartBox;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.YoStyles;

public class SnowBox extends StagePartBox {
	/**
	 * Null until the content first becomes visible, and null again after dispose.
	 */
	private SnowSheet mySheet;
	/**
	 * Reused buffer that findColorTransform fills; only its first three entries are copied into
	 * the sheet.
	 */
	private float[] lightColor;

	public SnowBox(YoStage stage) {
		super(stage);
		lightColor = ColorMatrix.INSTANCE.identity();
	}

	/**
	 * Falls back to 5 when the model's 2D wind speed is NaN, so the sheet always receives a
	 * number.
	 */
	private float findSnowWindSpeed() {
		float windSpeed = getModel().getWindSpeed2d();
		if (Float.isNaN(windSpeed)) {
			DebugLog.logSevere("SnowView.findSnowWindSpeed(), wind speed is unknown.");
			windSpeed = 5;
		}
		return windSpeed;
	}

	private void reflectLight() {
		// getColorVector returns the array the sheet renders from, so writing into it changes the
		// next frame directly; the alpha entry is left as it is.
		getModel().findColorTransform(this.lightColor, 0, "air_snow");
		float[] colorVector = this.mySheet.getColorVector();
		colorVector[0] = this.lightColor[0];
		colorVector[1] = this.lightColor[1];
		colorVector[2] = this.lightColor[2];
	}

	private void update() {
		Precipitation info = getModel().momentModel.weather.sky.precipitation;
		// Hail falls on the snow sheet too, in its own mode.
		boolean visible = (info.isSnow() || info.isHail());
		this.mySheet.setVisible(visible);
		if (!visible) {
			return;
		}

		// Missing or "unknown" intensity becomes "regular". A name absent from SNOW_DENSITIES also
		// uses the regular density and is reported, and a NaN density becomes 0.5.
		String intensity = "regular";
		String requestedIntensity = info.intensity;
		if (requestedIntensity == null) {
			DebugLog.logSevere("Snow intensity is missing");
		} else {
			intensity = requestedIntensity;
		}

		if (CommonUtils.safeEquals(intensity, "unknown")) {
			intensity = "regular";
		}
		Float density = YoStyles.SNOW_DENSITIES.get(intensity);
		if (density == null) {
			density = YoStyles.SNOW_DENSITIES.get("regular");
			Crashlytics: {
			}
			Crashlytics.recordException(new IllegalStateException("Unexpected intensity, intensity=" + intensity));
			requestedIntensity = "regular";
		} else {
			requestedIntensity = intensity;
		}
		if (Float.isNaN(density)) {
			DebugLog.logSevere("SnowBox.update(), invalid intensity. intensity = \"" + requestedIntensity + "\"");
			density = 0.5f;
		}
		this.mySheet.setDensity(density);
		this.mySheet.setMode(info.mode);
		float windSpeed = findSnowWindSpeed();
		this.mySheet.setWindSpeedMs(windSpeed);
		reflectLight();
	}

	@Override
	protected void doContentPlay(boolean play) {
		this.mySheet.setPlay(play);
	}

	@Override
	protected void doContentVisible(boolean visible) {
		if (!visible) {
			if (this.mySheet == null) {
				Crashlytics.setBool("myIsDisposed", isDisposed());
				Crashlytics.recordException(new NullPointerException("mySheet is null"));
				return;
			}
			// Disabling makes the sheet drop its vertex buffers, so they are rebuilt when it is
			// shown again.
			this.mySheet.setEnabled(false);
			return;
		}
		// Created hidden so nothing draws before update() decides visibility from the weather; its
		// enabled and play state copy the box's current state.
		if (this.mySheet == null) {
			Texture texture = this.yostage.getTextureController().snowTextureTask.texture;
			this.mySheet = new SnowSheet(texture);
			this.mySheet.setVisible(false);
			this.mySheet.setEnabled(isContentVisible());
			this.mySheet.setPlay(isContentPlay());
			addChild(this.mySheet);
		}
		update();
		this.mySheet.setEnabled(true);
	}

	@Override
	protected void doDispose() {
		if (this.mySheet != null) {
			if (!this.mySheet.isDisposed()) {
				this.mySheet.dispose();
			}
			this.mySheet = null;
		}
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		this.mySheet.setSize((int) getWidth(), (int) getHeight());
		// The sheet's particles are laid out around its own origin, so placing it at half the
		// width and height centres it in the box.
		this.mySheet.setX(getWidth() / 2);
		this.mySheet.setY(getHeight() / 2);
	}

	@Override
	protected void doStageChange(DeltaEvent e) {
		YoStageModelDelta delta = (YoStageModelDelta) e.delta;
		// update() already ends with reflectLight(), so the light branch is needed only when the
		// weather is unchanged.
		if (delta.all || delta.weather) {
			update();
		} else if (delta.light) {
			reflectLight();
		}
	}
}
