/*
 * Loads a landscape from a registered id by instantiating its Java class, which comes from the
 * info in LandscapeInfoCollection. A missing info finishes the task with an error. The sky
 * landscape is built directly from the stage, with no init call and no preload. Any other class is
 * created through its no-argument constructor, initialised with the stage and info, and its
 * preload task is added as a child.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.RsError;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.YoStage;

public class LandscapeClassLoadTask extends LandscapeLoadTask {
    private String myLandscapeId;

    public LandscapeClassLoadTask(YoStage stage, String landscapeId) {
        super(stage, landscapeId);

        this.myLandscapeId = landscapeId;
        this.setName("LandscapeClassLoadTask, landscapeId=" + landscapeId);
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        // A cancel after start disposes the partly loaded landscape and clears the field, so no
        // caller receives it.
        if (isCancelled() && isStarted()) {
            this.landscape.dispose();
            this.landscape = null;
        }
    }

    @Override
    protected void doInit() {
        super.doInit();
        LandscapeInfo info = LandscapeInfoCollection.get(this.myLandscapeId);
        if (info == null) {
            this.errorFinish(new RsError("error", "LandscapeClassLoadTask.doInit(), LandscapeInfo not found, id=" + this.myLandscapeId));
            return;
        }
        Class<Landscape> clazz = info.getLandscapeClass();
        Landscape landscape = null;
        if (clazz == (Class) SkyLandscape.class) {
            this.landscape = new SkyLandscape(this.yostage);
            return;
        }
        try {
            landscape = clazz.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        this.landscape = landscape;
        this.landscape.init(this.yostage, info);

        this.add(landscape.createPreloadTask(this.yostage), false);
    }
}
