/*
 * Collects the flags that mark which parts of the stage model changed, which AirModel and
 * LightModel raise through requestDelta. Each instance takes a serial uin from a static counter.
 */
package yo.lib.gl.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

public final class YoStageModelDelta {
	private static float ourUin;
	public float uin = 0;

	public YoStageModel model;
	
	public boolean all = false;
	/**
	 * Light changed
	 */
	public boolean light = false;
    /**
     * Weather changed
     */
    public boolean weather = false;
	/**
	 * Air color or mist density changed
	 */
	public boolean air = false;
    /**
     * Day changed
     */
    public boolean day = false;
    /**
     * Landscape changed
     */
    public boolean landscape = false;
    /**
     * Photo landscape should be animated
     */
    public boolean animatePhotoLandscapes;

    public MomentModelDelta momentModelDelta;

	public YoStageModelDelta() {
		// Pre-increment makes the first delta's uin 1, so each new instance gets the next number.
		uin = ++ourUin;
	}
	
	// Public --------------------------------
	
	@Override
	public String toString() {
		// Lists each set flag on its own line, and returns an empty string when none is set.
		String s = "";
		if (all) s += "\nall";
		if (momentModelDelta != null) s += "\nmomentModelDelta..." + "\n" + momentModelDelta;
		if (weather) s += "\nweather";
		if (air) s += "\nair";
		if (day) s += "\nday";
        if (light) s += "\nlight";
		return s;
	}
}
