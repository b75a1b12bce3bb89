/*
 * Shows the twinkling star sheet and the shooting-star box, and fades them with sun elevation and
 * mist. update() hides both under cloud cover. Otherwise it computes the alpha from sun altitude,
 * hides both at zero, and then applies mist through updateLight(). Sky changes trigger a full
 * update for broad or mist changes, and only the light step for light changes, while the content
 * is visible.
 */
package yo.lib.gl.stage.sky.star;

import app.color.ColorAlpha;
import app.core.DeviceProfile;

import rs.lib.mp.x.DeltaEvent;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

public class StarBox extends SkyPartBox {
	public ShootingStarBox shootingBox;
	/**
	 * Stars are invisible at a sun altitude of 1° and above, and fully visible at -15° and below.
	 */
	private static final float INVISIBLE_SUN_ELEVATION = 1;
	private static final float STRONG_VISIBLE_SUN_ELEVATION = -15;
	private StarSheet mySheet;
	private float myAlpha;
	private ColorAlpha myTempAlphaColor;

	public StarBox(Sky sky) {
		super(sky);
		myAlpha = 1;
		myTempAlphaColor = new ColorAlpha();
		mySheet = new StarSheet();
		mySheet.setTexture(sky.getYoStage().getTextureController().starTextureTask.texture);
		sky.getModel();
		if (DeviceProfile.isLeanback) {
			mySheet.setDensity(0.5f);
		}
		// The sheet stays hidden until the first update() decides visibility.
		mySheet.setVisible(false);
		mySheet.setEnabled(isContentVisible());
		mySheet.play = isPlay();
		addChild(mySheet);

		shootingBox = new ShootingStarBox(sky);
		addChild(shootingBox);
	}

	private float findAlpha() {
		float alpha;
		float sunElevation = (float)getSkyModel().stageModel.getAstro().sunMoonState.sunPosition.altitude;
		if (sunElevation >= INVISIBLE_SUN_ELEVATION) {
			alpha = 0;
		} else {
			if (sunElevation <= STRONG_VISIBLE_SUN_ELEVATION) {
				alpha = 1;
			} else {
				// Linear between the limits; for example, an altitude of -7 gives (1 + 7) / 16 =
				// 0.5.
				alpha = (INVISIBLE_SUN_ELEVATION - sunElevation) * 1 / (INVISIBLE_SUN_ELEVATION - STRONG_VISIBLE_SUN_ELEVATION);
			}
		}
		return alpha;
	}

	private void update() {
		boolean isVisible = true;
		if (getSkyModel().isCoveredWithClouds()) {
			isVisible = false;
		}
		// Under cloud cover the sheet and the shooting box are both hidden.
		if (!isVisible) {
			mySheet.setVisible(isVisible);
			shootingBox.setVisible(isVisible);
			return;
		}
		updateAlpha();
		isVisible = myAlpha > 0;
		mySheet.setVisible(isVisible);
		shootingBox.setVisible(isVisible);

		if (!isVisible)
			return;
		updateLight();
	}

	private void updateAlpha() {
		this.myAlpha = findAlpha();
	}

	private void updateLight() {
		float y = getHeight();
		// Before the box has a usable height, the sheet keeps its previous alpha.
		if (Float.isNaN(y))
			return;

		ColorAlpha alphaColor = getSkyModel().getMistCover().getAlphaColorForY(y, myTempAlphaColor);
		// For example, a sun alpha of 0.5 under mist alpha 0.2 gives 0.5 × 0.8 = 0.4.
		float alpha = myAlpha * (1 - alphaColor.alpha);
		mySheet.setAlpha(alpha);
	}

	@Override
	protected void doContentPlay(boolean value) {
		mySheet.play = value;
	}

	@Override
	protected void doContentVisible(boolean value) {
		if (isDisposed())
			return;

		mySheet.setEnabled(value);
		if (value)
			update();
	}

	@Override
	protected void doDispose() {
		super.doDispose();

		if (!mySheet.isDisposed())
			mySheet.dispose();

	}

	@Override
	protected void doLayout() {
		layoutExpandChildren();
		// Star rows are generated at negative y from 0 upward, so placing the sheet at the box
		// height makes them fill the box from the bottom.
		mySheet.setY(getHeight());
		mySheet.setSize((int)getWidth(), (int)getHeight());
	}

	@Override
	protected void doSkyChange(DeltaEvent e) {
		if (!isContentVisible())
			return;

		SkyModelDelta actualDelta = (SkyModelDelta)e.delta;
		if (actualDelta.all || actualDelta.mist) {
			update();
			return;
		}
		YoStageModelDelta lightDelta = actualDelta.stageDelta;
		if (lightDelta != null && lightDelta.light) {
			updateLight();
		}
	}
}
