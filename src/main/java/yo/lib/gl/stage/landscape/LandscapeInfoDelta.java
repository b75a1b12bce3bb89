/*
 * Describes one change to a landscape info: whether everything changed or only the horizon level.
 */
package yo.lib.gl.stage.landscape;

public class LandscapeInfoDelta {
    public boolean all = false;
    public boolean horizonLevel = false;
    public final LandscapeInfo info;

    public LandscapeInfoDelta(LandscapeInfo info) {
        this.info = info;
    }
}
