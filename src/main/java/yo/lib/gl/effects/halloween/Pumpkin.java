/*
 * Draws a Halloween pumpkin from two atlas regions, the body and the glow, both pivoted at their
 * bottom middle inside one container. While on stage it listens to the stage model, and each light
 * change relights the body like the ground at the pumpkin's distance. The glow shows only when it
 * is dark for a human.
 */
package yo.lib.gl.effects.halloween;

import app.gl.TextureFrame;
import app.gl.TextureSprite;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A Halloween jack-o'-lantern: the pumpkin lit by the day for its distance, and its carved face
 * glowing in the dark.
 */
public class Pumpkin extends LandscapeActor {
	private final TextureSprite myBody;
	private final TextureSprite myGlow;

	private final EventListener<Event> onStageModelChange = e -> {
		// Only deltas that touch the light, or everything, call updateLight.
		YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) e).delta;
		if (delta.all || delta.light) updateLight();
	};

	public Pumpkin(LandscapeView view) {
		super(view, new DisplayObjectContainer());
		name = "pumpkin";
		DisplayObjectContainer c = getContainer();
		// A region missing from the atlas gives null; that sprite is left out, and every later use
		// checks for null.
		myBody = createSprite(view, "pumpkin");
		myGlow = createSprite(view, "pumpkinGlow");
		if (myBody != null) c.addChild(myBody);
		if (myGlow != null) c.addChild(myGlow);
	}

	private static TextureSprite createSprite(LandscapeView view, String region) {
		TextureFrame frame = view.getYostage().getTextureController().landscapeShareTask.getAtlas().createTextureRegion(region);
		if (frame == null) return null;
		TextureSprite sprite = new TextureSprite(frame);
		// The pumpkin stands on its bottom middle.
		sprite.setPivotX(sprite.getWidth() / 2);
		sprite.setPivotY(sprite.getHeight());
		return sprite;
	}

	private void updateLight() {
		// A distance that is not set (NaN) is lit as at 300.
		float d = Float.isNaN(distance) ? 300 : distance;
		if (myBody != null) {
			float[] t = myBody.requestColorTransform();
			getStageModel().findColorTransform(t, d, "ground");
			myBody.applyColorTransform();
		}
		if (myGlow != null) {
			boolean dark = getStageModel().light.isDarkForHuman();
			myGlow.setVisible(dark);
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Listening only while on stage; updateLight runs at once so the first frame is already
		// lit right.
		getStageModel().onChange.addListener(onStageModelChange);
		updateLight();
	}

	@Override
	protected void doStageRemoved() {
		getStageModel().onChange.removeListener(onStageModelChange);
		super.doStageRemoved();
	}
}
