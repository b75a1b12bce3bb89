/*
 * Tints a distant scene part to match the current light. The "body" child and an optional "snow"
 * child get distance color transforms. The "lights" child is shown, and tinted, only while it is
 * dark for a human. The same update runs on attach and on every full or light change of the stage
 * model.
 */
package app.landscape.parts;

import app.gl.ColorTransformUtil;
import app.gl.GlStage;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class NightLightsPart extends LandscapePart {
	public NightLightsPart(String name) {
		super(name);
		this.setDistance(1500f);
	}
	
	private void update() {
		boolean darkForHuman = this.stageModel.light.isDarkForHuman();
		
		GlStage c = GlStage.getInstance();
		
		float[] matrix = c.getV();
		// 1500 matches the distance set in the constructor, so the body is tinted for that depth.
		stageModel.findColorTransform(matrix, 1500f);
		
		float[] lightMatrix = c.getLightV();
		stageModel.findColorTransform(lightMatrix, 1500f, "light");
		
		DisplayObject lights = this.getContentContainer().getChildByNameOrNull("lights");
		
		DisplayObject body = this.getContentContainer().getChildByNameOrNull("body");
		ColorTransformUtil.applyColorTransform(body, matrix);
		
		DisplayObject snow = this.getContentContainer().getChildByNameOrNull("snow");
		if (snow != null) {
			float[] m = c.getSnowV();
			stageModel.findColorTransform(m, 1500f, "snow");
			ColorTransformUtil.applyColorTransform(snow, m);
		}
		
		// Visibility is set before the early return, so the lights are hidden in daylight; their
		// tint is applied only when they show.
		lights.setVisible(darkForHuman);
		if (!darkForHuman) return;
		
		
		ColorTransformUtil.applyColorTransform(lights, lightMatrix);
	}
	
	@Override
	protected void doAttach() {
		this.update();
	}
	
	@Override
	protected void doDetach() {
		
	}
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			this.update();
		}
	}

	
}
