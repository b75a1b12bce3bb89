/*
 * Flags that mark which parts of the sky model changed, plus a stage model delta that defaults to
 * null; toString prints every field except location.
 */
package yo.lib.gl.stage.sky.model;

import yo.lib.gl.stage.model.YoStageModelDelta;

public class SkyModelDelta {

    @Override
    public String toString() {
        return "all=" + all + "\nsize=" + size + "\nmist=" + mist + "\nstageModelDelta...\n" + stageDelta;
    }

    public boolean all = false;
    public YoStageModelDelta stageDelta = null;
    public boolean location = false;
    public boolean size = false;
    public boolean mist = false;
}
