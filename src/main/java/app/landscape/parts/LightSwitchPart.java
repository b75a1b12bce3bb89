/*
 * Tints a landscape part as lit or unlit according to a LightPartModel's light state, at distance
 * 225. While attached, it listens to the model's light onSwitch event. Attach, switch events and
 * full stage deltas rerun update, while light-only deltas call updateLight directly. updateLight
 * fills a plain transform and a "light" transform from the stage model, then applies one of them
 * depending on whether the light is on. When the content has a "snow" child, the snow gets its own
 * transform and the "body" child takes the lit or unlit one.
 */
package app.landscape.parts;

import app.gl.GlStage;
import app.landscape.parts.model.LightPartModel;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class LightSwitchPart extends LandscapePart {
	/**
	 * The listener is kept in a field so that the same instance added in doAttach can be removed
	 * in doDetach.
	 */
	private EventListener onLightSwitch = (EventListener<Event>) event -> onLightSwitchChanged(event);
	private LightPartModel model;

	public LightSwitchPart (String manifest, LightPartModel model) {
		super(manifest);
		this.model = model;
	}

	@Override
	protected void doInit() {
		setDistance(225);
	}

	@Override
	protected void doAttach() {
		model.getState().light.onSwitch.addListener(onLightSwitch);
		// Applying the state right after subscribing shows the current light without waiting for
		// the first switch event.
		update();
	}

	@Override
	protected void doDetach() {
		model.getState().light.onSwitch.removeListener(onLightSwitch);
	}


	@Override
	protected void doStageModelChange(YoStageModelDelta deltas) {
		// A full delta returns after update so the light pass is not run twice.
		if (deltas.all) {
			update();
			return;
		}
		if (deltas.light) {
			updateLight();
		}
	}

	private void onLightSwitchChanged(Event event) {
		update();
	}

	private void update() {
		updateLight();
	}

	private void updateLight() {
		boolean lightOn = model.getState().light.on;
		GlStage.Companion colors = GlStage.Companion;
		float[] offFilter = colors.getInstance().getV();
		float[] onFilter = colors.getInstance().getLightV();
		stageModel.findColorTransform(offFilter, 225);
		stageModel.findColorTransform(onFilter, 225, "light");
		// with a snow layer, the lit/unlit color goes to the body child instead
		DisplayObject target = dob;
		if (dob instanceof DisplayObjectContainer) {
			DisplayObject snow = null;
			// Only a content container that has a "snow" child is split into snow and body;
			// otherwise the whole dob is tinted.
			snow = getContentContainer().getChildByNameOrNull("snow");
			if (snow != null) {
				// When the light is on, snow shares the lit transform with the body. When it is
				// off, snow gets its own "snow" transform instead of the plain one.
				if (lightOn) {
					snow.setColorTransform(onFilter);
				}
				else {
					float[] snowFilter = colors.getInstance().getSnowV();
					stageModel.findColorTransform(snowFilter, 225, "snow");
					snow.setColorTransform(snowFilter);
				}
				// The body child is held in a local, so later calls still start from the original
				// container.
				target = getContentContainer().getChildByNameOrNull("body");
			}
		}
		if (lightOn) {
			target.setColorTransform(onFilter);
		}
		else {
			target.setColorTransform(offFilter);
		}
	}
}
