/*
 * Composite task that loads a landscape by id and installs it on a YoStage. The constructor
 * rejects ids that start with "#" and records the id for crash reports. doInit builds a
 * LandscapeLoadTask from the factory and adds it as a child. When that load finishes, onLoadFinish
 * hands the loaded landscape to setLandscapeOrNull and asks the renderer to redraw. A cancelled
 * load only drops the task reference and leaves the stage untouched.
 */
package yo.lib.gl.stage;

import kotlin.text.StringsKt;

import app.core.DebugLog;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

public final class YoStageLandscapeSelectTask extends CompositeTask {
    private final YoStage yostage;
    private final String landscapeId;
    private LandscapeLoadTask landscapeLoadTask;
    /**
     * Set by the caller before the load finishes; it only takes effect together with a successful
     * load.
     */
    public boolean preview;
    private final Task2.FinishCallback onLoadFinish;

    public final String getLandscapeId() {
        return this.landscapeId;
    }

    public YoStageLandscapeSelectTask(YoStage yostage, String landscapeId) {
        super();

        this.yostage = yostage;
        if (landscapeId != null && StringsKt.startsWith(landscapeId, "#", false)) {
            Crashlytics.Companion.setString("landscapeId", landscapeId);
            throw new IllegalArgumentException("unexpected landscape id");
        }

        this.landscapeId = landscapeId;
        this.setName("YoStageLandscapeSelectTask, landscapeId=" + landscapeId);
        this.onLoadFinish = new Task2.FinishCallback() {
            public void onFinish(TaskEvent it) {
                LandscapeLoadTask task = YoStageLandscapeSelectTask.this.landscapeLoadTask;
                if (task == null) {
                    // Reaching here without a load task is recorded as an exception rather than
                    // thrown.
                    Crashlytics.Companion.recordException(new IllegalStateException("landscapeLoadTask is null"));
                } else {
                    YoStageLandscapeSelectTask selectTask = YoStageLandscapeSelectTask.this;
                    if (task.isCancelled()) {
                        selectTask.landscapeLoadTask = null;
                    } else {
                        // The preview flag is set before the swap, so onLandscapeChange listeners,
                        // which fire inside setLandscapeOrNull, already see it.
                        selectTask.yostage.landscapePreview = selectTask.preview && task.isSuccess();
                        Landscape landscape = task.landscape;
                        // A null landscape from the load makes the stage show its stub landscape.
                        selectTask.yostage.setLandscapeOrNull(landscape);
                        selectTask.landscapeLoadTask = null;
                        selectTask.yostage.getRenderer().requestRedraw();
                    }
                }
            }
        };
    }

    protected void doInit() {
        // With a null id no child task is added, so nothing is loaded and the stage keeps its
        // current landscape.
        if (this.landscapeId == null) {
            DebugLog.logStackTrace("YoStageLandscapeSelectTask.doInit(), landscapeId=null, skipped");
        } else {
            LandscapeLoadTask task = LandscapeLoadTaskFactory.build(this.yostage, this.landscapeId);
            this.landscapeLoadTask = task;
            task.onFinishCallback = this.onLoadFinish;
            this.add(task);
        }
    }
}
