/*
 * Lights the garland drawn in the part's art: on attach, when the drawing is a container, a
 * Garland is built over it with the stage ticker and New Year monitor, and on detach it is
 * disposed. The period, offPhase and frameFraction fields are copied in only at attach, while
 * setStyle also reaches a garland that already exists. Its light follows the stage's colour
 * transform for the part's distance and whether it is dark for humans.
 */
package yo.lib.gl.stage.landscape.parts.garland;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.w.ColorMatrix;

import yo.lib.gl.effects.garland.Garland;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A garland of the landscape art: its lamps blink and glow through the New Year days.
 */
public class GarlandPart extends LandscapePart {
	/**
	 * Read only in doAttach, so changes take effect at the next attach.
	 */
	public long period = 0;
	public float offPhase = 0.5f;
	public float frameFraction = 0.25f;
	private int myStyle = 1;
	private Garland myGarland;
	/**
	 * One buffer refilled by findColorTransform at each light update.
	 */
	private final float[] myLightTransform = ColorMatrix.identity();

	public GarlandPart(String path) {
		super(path);
	}

	public void setStyle(int style) {
		myStyle = style;
		if (myGarland != null) myGarland.setStyle(style);
	}

	@Override
	protected void doAttach() {
		// Without a container no garland exists, so every later call checks myGarland for null.
		if (!(dob instanceof DisplayObjectContainer)) return;
		myGarland = new Garland((DisplayObjectContainer) dob, getStageModel().ticker);
		myGarland.period = period;
		myGarland.offPhase = offPhase;
		myGarland.frameFraction = frameFraction;
		myGarland.setStyle(myStyle);
		myGarland.setNewYearMonitor(getStageModel().newYearMonitor);
		updateLight();
		myGarland.setPlay(isPlay());
	}

	@Override
	protected void doDetach() {
		if (myGarland == null) return;
		myGarland.dispose();
		myGarland = null;
	}

	@Override
	protected void doPlay(boolean play) {
		if (myGarland != null) myGarland.setPlay(play);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (myGarland != null && (delta.all || delta.light)) updateLight();
	}

	private void updateLight() {
		// An unset distance (NaN) is lit as if 300 away.
		float distance = Float.isNaN(getDistance()) ? 300 : getDistance();
		getStageModel().findColorTransform(myLightTransform, distance, "light");
		myGarland.updateLight(myLightTransform, getStageModel().light.isDarkForHuman());
	}
}
