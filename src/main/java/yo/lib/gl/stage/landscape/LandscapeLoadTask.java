/*
 * Base composite task for loading one landscape for a stage and id. The landscape field holds the
 * result once a subclass has created it.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.task.CompositeTask;

import yo.lib.gl.stage.YoStage;

public class LandscapeLoadTask extends CompositeTask {
    public Landscape landscape;
    public String landscapeId;
    protected YoStage yostage;

    public LandscapeLoadTask(YoStage yostage, String landscapeId) {
        super();

        this.yostage = yostage;
        this.landscapeId = landscapeId;
    }
}
