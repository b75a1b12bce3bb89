/*
 * Shows the New Year snowman, built from the shared snowman sprite tree, only while doNeedContent
 * holds: the DEBUG flag or the New Year monitor's answer. Attaching subscribes to the monitor's
 * visibility event before super.doAttach runs the first updateContent, so both the state at attach
 * and later changes add or remove the snowman; detaching unsubscribes. Its colour is set with the
 * "snow" material each time content is added and on every light change.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.gl.atlas.SpriteTree;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The New Year snowman, standing in the snow while the New Year monitor shows it.
 */
public class SnowmanPart extends SpriteTreePart {
	/**
	 * Shows the snowman whatever the date.
	 */
	public static boolean DEBUG = false;

	/**
	 * Kept in a final field so the same listener instance is both added on attach and removed on
	 * detach.
	 */
	private final EventListener<Event> onSnowmanVisibleChange = e -> updateContent();

	public SnowmanPart(String path) {
		super("landscape/share/snowman", path, null);
	}

	@Override
	protected boolean doNeedContent() {
		return DEBUG || getStageModel().newYearMonitor.getShowSnoman();
	}

	@Override
	protected DisplayObjectContainer doCreateContent(SpriteTree tree) {
		// A tree without a "Snowman" node gives null, so SpriteTreePart adds nothing and tries
		// again at the next updateContent.
		DisplayObjectContainer content = (DisplayObjectContainer) tree.buildDob("Snowman");
		if (content == null) return null;
		// The part's scale multiplies the vector scale, e.g. vector scale 0.5 and scale 2 draw the
		// snowman at 1.
		content.setScaleX(getVectorScale() * scale);
		content.setScaleY(getVectorScale() * scale);
		return content;
	}

	@Override
	protected void doAfterAddContent() {
		updateLight();
	}

	@Override
	protected void doBeforeRemoveContent() {
	}

	@Override
	protected void doAttach() {
		getStageModel().newYearMonitor.onSnowmanVisibleChange.addListener(onSnowmanVisibleChange);
		super.doAttach();
	}

	@Override
	protected void doDetach() {
		getStageModel().newYearMonitor.onSnowmanVisibleChange.removeListener(onSnowmanVisibleChange);
		super.doDetach();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		DisplayObjectContainer content = getContent();
		if (content == null) return;
		// An unset distance (NaN) is lit as if 500 away.
		float distance = Float.isNaN(getDistance()) ? 500 : getDistance();
		setDistanceColorTransform(content, distance, "snow");
	}
}
