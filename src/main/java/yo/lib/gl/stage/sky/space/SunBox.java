/*
 * Places and tints the sun sprite in the sky. doContentVisible creates the Sun on first visibility
 * and invalidates, and doValidate then runs update. update positions and scales the sun, sizes the
 * crown by altitude and applies a colour blend with the mist in front of it. Sky changes that are
 * full, stage-wide or size-related trigger revalidation.
 */
package yo.lib.gl.stage.sky.space;

import app.core.DebugLog;
import app.color.ColorAlpha;
import app.color.ColorUtil;

import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.x.DeltaEvent;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.gl.stage.sky.model.SunCrownAlphaInterpolator;

public class SunBox extends SkyPartBox {
	/**
	 * Null until doContentVisible first receives true; update dereferences it, so validation must
	 * follow that call.
	 */
	private Sun mySun;
	private ColorAlpha myTempAlphaColor = new ColorAlpha();
	private Point2 myTempPoint = new Point2();

	public SunBox(Sky sky) {
		super(sky);
	}

	@Override
	protected void doValidate() {
		update();
	}

	private void update () {
		SkyModel m = getSkyModel();
		
		boolean visible = m.isSunObserved();
		mySun.setVisible(visible);
		if (!visible) return;
		
		Point2 p = m.getSunPointInsideSky(myTempPoint);
		// A missing sun point is reported to analytics and replaced by the fixed point (100, 10)
		// so the sun stays drawable.
		if (p == null) {
			String data = "skyModel.width=" + m.getWidth() + ", sunp=" + m.momentModel.astro.sunMoonState.sunPosition;
			DebugLog.analyticsAssert2("SunBox, skyModel.sunPoint not found", data);
			p = myTempPoint;
			p.x = 100;
			p.y = 10;
		}
		mySun.setX(p.x);
		mySun.setY(p.y);
		float s = m.getSunDiameter() / SkyModel.DEFAULT_SUN_DIAMETER;
		// Scale is relative to the default diameter and is only reset when it moves by more than
		// 0.01; for example, a ratio of 1.005 against a current scale of 1 is ignored.
		if (Math.abs(mySun.getScaleX() - s) > 0.01) {
			mySun.setScaleX(s);
			mySun.setScaleY(s);
		}
		updateCrownScale();
		updateLight();
	}

	private void updateCrownScale() {
		YoStageModel m = getStageModel();
		double altitude = m.momentModel.astro.sunMoonState.sunPosition.altitude;
		Sun sun = mySun;
		DisplayObject crown = sun.getCrown();
		float a = (Float) SunCrownAlphaInterpolator.instance.get((float) altitude);
		// Crown scale is the interpolated alpha times 1.2, so an alpha of 0.5 gives scale 0.6.
		float s = a * 0.6f * 2f;
		crown.setScaleX(s);
		crown.setScaleY(s);
	}
	
	private void updateLight() {
		int c = getSkyModel().getSunColor();
		Point2 p = getSkyModel().getSunPointInsideSky(myTempPoint);
		if (p == null) {
			DebugLog.logSevere("getModel().getSunPointInsideStage() is null");
			return;
		}
		if (this.getSkyModel() == null) {
			DebugLog.logSevere("SunBox, getModel() is null");
			return;
		}
		if (this.getSkyModel().getMistCover() == null) {
			DebugLog.logSevere("SunBox, getModel().getMistCover() is null");
			return;
		}
		ColorAlpha mc = getSkyModel().getMistCover().getAlphaColorForY(p.y, myTempAlphaColor);
		int mistCoverColor = 0;
		if (mc != null) {
			float a = mc.alpha;
			// Zero mist alpha leaves mistCoverColor at 0; otherwise the mist colour gets an alpha
			// remapped by getSunCoverAlpha.
			if (a != 0) {
				a = SkyModel.getSunCoverAlpha(a);
				mistCoverColor = mc.color;
				mistCoverColor = ColorUtil.withAlpha(mistCoverColor, a);
			}		
		}
		// The matrix array from the stage is filled by setBlend with the sun colour and mist
		// colour, then applied to both body and crown.
		float[] m = getStage().getV();
		ColorMatrix.setBlend(m, c, mistCoverColor);
		mySun.getBody().setColorTransform(m);
		mySun.getCrown().setColorTransform(m);
		// The body never fully vanishes: white alpha 0 gives 0.1 and white alpha 0.5 gives 0.5,
		// while the crown follows white alpha directly.
		mySun.getBody().setAlpha(0.1f + 0.8f * getSkyModel().getWhiteAlpha());
		mySun.getCrown().setAlpha(getSkyModel().getWhiteAlpha());
	}

	@Override
	protected void doContentVisible(boolean value) {

		if (!value) return;

		if (mySun == null) {
			name = "SunBox";
			SpriteAtlas atlas = ((ClassicSky)sky).getAtlas();
			mySun = new Sun(atlas);
			addChild(mySun);
		}
		
		invalidate();
	}
	
	@Override
	protected void doSkyChange(DeltaEvent e) {
		SkyModelDelta delta = (SkyModelDelta)e.delta;
		if (!delta.all && delta.stageDelta == null && !delta.size) return;
		
		invalidate();
	}
	
	public Sun getSun() {
		return mySun;
	}
}
