/*
 * Replaces a "stub" sprite inside the content's "container" child with one of ten randomly chosen
 * poster sprites, at distance 205. The poster is scaled to cover the stub and clipped to the
 * stub's size. doAttach picks and places a poster, and doDetach puts the stub back, so a new
 * poster is drawn on each attach. The light pass tints three children: "snow" with the snow key,
 * "body" with the plain transform, and "container", poster included, with the "light" key. It runs
 * on attach and on full or light deltas.
 */
package app.landscape.parts;

import app.core.DebugLog;
import app.gl.TextureSprite;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rect2;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PosterPart extends LandscapePart {
	private TextureSprite posterSprite;
	private TextureSprite stubSprite;
	private float stubHeight;
	private Rect2 clipRect = new Rect2();

	public PosterPart(String landscapePartManifest) {
		super(landscapePartManifest);
	}

	@Override
	protected void doInit() {
		setDistance(205);
	}

	@Override
	protected void doAttach() {
		// Math.random()*10 lies in [0,10), so n ranges over 1..10. For example, 0.57 gives 5 + 1 =
		// 6.
		int n = (int)(Math.random()*10) + 1;
		// the flag forces a fixed poster
		if (DebugLog.verbose) n = 6;
		String id = "Poster" + n;
		DisplayObjectContainer container = (DisplayObjectContainer)getContentContainer().getChildByNameOrNull("container");
		TextureSprite stub = (TextureSprite)container.getChildByNameOrNull("stub");
		stubSprite = stub;
		posterSprite = (TextureSprite)buildDobForKey(id);
		// If the poster cannot be built, the stub stays in place and no light pass runs on this
		// attach.
		if (posterSprite == null) return;
		// scale the poster to cover the stub, then place it at a random horizontal offset
		stubHeight = stub.getHeight();
		// The larger of the height and width ratios is used, so both stub dimensions are covered.
		// For example, a 100x50 stub with a 200x200 poster gives 50/200 = 0.25, but 200*0.25 = 50
		// < 100, so the scale becomes 100/200 = 0.5.
		float scale = stubHeight/posterSprite.getHeight();
		if (stub.getWidth() > posterSprite.getWidth() * scale) {
			scale = stub.getWidth()/posterSprite.getWidth();
		}
		posterSprite.setScaleX(scale);
		posterSprite.setScaleY(scale);
		// X is a random shift between minus the width difference and zero, and Y centers the
		// poster on the stub's height.
		posterSprite.setX((float)(-Math.random()*(posterSprite.getWidth() - stub.getWidth())));
		posterSprite.setY((stub.getHeight()/2) - (posterSprite.getHeight()/2));
		// The clip rectangle starts at the container's origin and takes the stub's size, so poster
		// overflow outside that area is cut off.
		container.setClipRect(clipRect);
		clipRect.setX(0);
		clipRect.setY(0);
		clipRect.setWidth(stub.getWidth());
		clipRect.setHeight(stub.getHeight());
		// Index 0 puts the poster beneath the container's other children, where the stub was
		// drawn.
		container.addChildAt(posterSprite, 0);
		if (stub.parent != null) {
			container.removeChild(stub);
		}
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta deltas) {
		if (deltas.all) {
			update();
			return;
		}
		if (deltas.light) {
			updateLight();
		}
	}

	private void update() {
		updateLight();
	}

	private void updateLight() {
		DisplayObject snow = getContentContainer().getChildByNameOrNull("snow");
		if (snow != null) {
			float[] ct = snow.requestColorTransform();
			stageModel.findColorTransform(ct, 205, "snow");
			snow.applyColorTransform();
		}
		DisplayObject body = getContentContainer().getChildByNameOrNull("body");
		float[] ct = body.requestColorTransform();
		stageModel.findColorTransform(ct, 205);
		body.applyColorTransform();
		DisplayObject container = getContentContainer().getChildByNameOrNull("container");
		ct = container.requestColorTransform();
		stageModel.findColorTransform(ct, 205, "light");
		container.applyColorTransform();
	}

	@Override
	protected void doDetach() {
		// There is nothing to undo if no poster was built or it is already detached.
		if (posterSprite == null || posterSprite.parent == null) return;
		DisplayObjectContainer container = (DisplayObjectContainer)getContentContainer().getChildByNameOrNull("container");
		container.removeChild(posterSprite);
		// The stub is re-added only if it is not already in a parent, so repeated detaches do not
		// insert it twice.
		if (stubSprite != null && stubSprite.parent == null) {
			container.addChildAt(stubSprite, 0);
		}
	}

}
