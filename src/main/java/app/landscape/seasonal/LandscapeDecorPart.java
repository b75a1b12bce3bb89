/*
 * Shows the "valentine" clip of the decor art, with a ValentineHeart attached to it, only while
 * the day is notable date 2 and haveFun() is true. update() runs on attach and on each stage-model
 * change that touches the day or everything, and it creates or detaches the heart only when that
 * state changes, so a heart is never attached twice.
 */
package app.landscape.seasonal;

import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.valentine.ValentineHeart;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Decorations of the landscape art that show on their days only: the Valentine heart, lit at
 * night, around Valentine's day.
 */
public class LandscapeDecorPart extends LandscapePart {
	private static final float DISTANCE = 800f;

	private ValentineHeart myHeart;

	public LandscapeDecorPart() {
		super("decor_mc");
	}

	private void update() {
		// Assumes the decor object is a container; the cast fails otherwise.
		DisplayObjectContainer decor = (DisplayObjectContainer) dob;
		DisplayObjectContainer heart = (DisplayObjectContainer) decor.getChildByNameOrNull("valentine");
		if (heart == null) return;
		boolean isValentine = getStageModel().getDay().isNotableDate(2) && getStageModel().haveFun();
		heart.setVisible(isValentine);
		if (isValentine && myHeart == null) {
			myHeart = new ValentineHeart(getStageModel(), DISTANCE);
			myHeart.attach(heart);
		} else if (!isValentine && myHeart != null) {
			myHeart.detach();
			myHeart = null;
		}
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doDetach() {
		// Detaches the heart whatever the date, so a later attach builds a new one.
		if (myHeart != null) {
			myHeart.detach();
			myHeart = null;
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) update();
	}
}
