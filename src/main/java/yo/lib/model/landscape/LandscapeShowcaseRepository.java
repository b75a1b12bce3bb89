/*
 * Owns the single in-memory ShowcaseModel and moves it to and from the local database.
 * requestLoadShowcaseTask keeps at most one LoadShowcaseTask alive and drops the reference when
 * that task finishes. ReadTask queries the showcase and group rows in a transaction, then posts to
 * the main controller to apply them to the model. WriteTask copies the model into entities when it
 * is constructed, then replaces both tables in one transaction on a background thread. update
 * writes a single group row directly from the calling thread.
 */
package yo.lib.model.landscape;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import app.core.DebugLog;
import app.core.timeout.TimeoutTask;
import app.landscape.LandscapeGroup;
import app.landscape.LandscapeGroupQueries;
import app.landscape.LandscapeShowcase;
import app.landscape.LandscapeShowcaseQueries;
import app.res.db.local.access.DatabaseHolder;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.support.BackgroundTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Clock;
import rs.lib.mp.util.SystemUtils;
import rs.lib.util.CommonUtils;

import yo.lib.model.landscape.api.showcase.model.GroupModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;

public final class LandscapeShowcaseRepository {
    private static final String LOG_TAG = "LandscapeShowcaseRepository";
    public static final Companion Companion = new Companion();
    private LoadShowcaseTask loadShowcaseTask;
    private ShowcaseModel showcaseModel = new ShowcaseModel();
    /**
     * Clearing the field on finish lets the next request create a fresh task instead of returning
     * a finished one.
     */
    private final Task2.FinishCallback onLoadTaskFinished = new Task2.FinishCallback() {
        @Override
        public void onFinish(TaskEvent taskEvent) {
            LandscapeShowcaseRepository.this.loadShowcaseTask = null;
        }
    };

    public final LoadShowcaseTask getLoadShowcaseTask() {
        return this.loadShowcaseTask;
    }

    public final ShowcaseModel getShowcaseModel() {
        return this.showcaseModel;
    }

    /**
     * The finish callback nulls the field, so a stored task should always be running; a stored
     * task that is not running is treated as a broken state and throws. The callback is assigned
     * before start() so it is in place for the task's finish.
     */
    public final LoadShowcaseTask requestLoadShowcaseTask() {
        SystemUtils.processQueue();
        DebugLog.logTagged(LOG_TAG, "requestShowcaseTask()");
        LoadShowcaseTask loadShowcaseTask2 = this.loadShowcaseTask;
        if (loadShowcaseTask2 != null) {
            if (loadShowcaseTask2.isRunning()) {
                return loadShowcaseTask2;
            }
            throw new IllegalStateException("RequestShowcaseTask is not running unexpectedly");
        } else {
            LoadShowcaseTask task = new LoadShowcaseTask(this);
            this.loadShowcaseTask = task;
            task.onFinishCallback = this.onLoadTaskFinished;
            task.start();
            return task;
        }
    }

    /**
     * Must not run on a worker thread because the insert runs synchronously on the caller. The row
     * is keyed by the group id and the current showcase id, and its local model is stored as Gson
     * JSON.
     */
    public final void update(GroupModel groupModel) {
        SystemUtils.checkNotWorkerThread();
        String localJsonString = new Gson().toJson(groupModel.getLocalModel());
        DatabaseHolder.INSTANCE.getDatabase().getLandscapeGroupQueries().insert(groupModel.getGroupId(), this.showcaseModel.getId(), "", localJsonString);
    }

    /**
     * An empty group list is checked twice: once through CommonUtils.throwIfTrue, and once as a
     * Crashlytics report if that call returns. The WriteTask is constructed here, so its copy of
     * the model reflects the model at this moment.
     */
    public final void writeAsync() {
        SystemUtils.processQueue();
        CommonUtils.throwIfTrue(this.showcaseModel.getGroups().isEmpty(), "Showcase with NO groups is going to be saved");
        if (this.showcaseModel.getGroups().isEmpty()) {
            Crashlytics.Companion.report(new IllegalStateException("Showcase with NO groups is going to be saved"));
        }
        new WriteTask().start();
    }

    /**
     * Static, so it reaches the model through host. The query runs on the task's worker, but the
     * result is set only after the main controller runs ApplyShowcaseResult.
     */
    public static final class ReadTask extends TimeoutTask<ShowcaseModel> {
        private final LandscapeShowcaseRepository host;

        public ReadTask(LandscapeShowcaseRepository landscapeShowcaseRepository) {
            super();
            this.host = landscapeShowcaseRepository;
        }

        @Override
        protected void doRun() {
            // The Ref holders carry values out of the transaction lambda, which can only capture
            // effectively final locals.
            Ref.ObjectRef<LandscapeShowcase> showcaseRef = new Ref.ObjectRef<>();
            showcaseRef.element = null;
            Ref.ObjectRef<List<LandscapeGroup>> groupsRef = new Ref.ObjectRef<>();
            groupsRef.element = null;
            DatabaseHolder.INSTANCE.getDatabase().transaction(false, transaction -> {
                DatabaseHolder holder = DatabaseHolder.INSTANCE;
                List<LandscapeShowcase> list = holder.getDatabase().getLandscapeShowcaseQueries().getShowcase().executeAsList();
                // Only the first showcase row is used. With no rows, both refs stay null and the
                // group query is skipped.
                if (!list.isEmpty()) {
                    showcaseRef.element = list.get(0);
                    LandscapeGroupQueries groupQueries = holder.getDatabase().getLandscapeGroupQueries();
                    groupsRef.element = groupQueries.selectAll().executeAsList();
                }
                return Unit.INSTANCE;
            });
            // The read entities are applied to the model outside of the worker thread
            ControllerRegistry.instance.getMainController().post(new ApplyShowcaseResult(showcaseRef, groupsRef));
        }

        public final LandscapeShowcaseRepository getHost() {
            return this.host;
        }

        private final class ApplyShowcaseResult implements Function0<Unit> {
            final Ref.ObjectRef<LandscapeShowcase> showcaseRef;
            final Ref.ObjectRef<List<LandscapeGroup>> groupsRef;

            @Override
            public Unit invoke() {
                applyResult();
                return Unit.INSTANCE;
            }

            /**
             * Both refs are filled together inside the transaction, so a showcase without groups
             * is treated as an error. When no showcase row exists, the model is left as it was but
             * is still set as the result. This means an empty database still finishes with a
             * result.
             */
            public final void applyResult() {
                if (this.showcaseRef.element != null) {
                    ShowcaseModel showcaseModel = ReadTask.this.getHost().getShowcaseModel();
                    LandscapeShowcase showcase = this.showcaseRef.element;
                    if (showcase == null) {
                        throw new IllegalStateException("Required value was null.");
                    } else if (this.groupsRef.element != null) {
                        showcaseModel.read(showcase, this.groupsRef.element);
                    } else {
                        throw new IllegalStateException("Required value was null.");
                    }
                }
                ReadTask.this.setResult(ReadTask.this.getHost().getShowcaseModel());
            }

            ApplyShowcaseResult(Ref.ObjectRef<LandscapeShowcase> showcaseRef, Ref.ObjectRef<List<LandscapeGroup>> groupsRef) {
                this.showcaseRef = showcaseRef;
                this.groupsRef = groupsRef;
            }
        }
    }

    /**
     * An inner class, so the constructor reads the outer model on the creating thread. doRun uses
     * only these copied entities, so model changes made after construction do not reach this
     * write.
     */
    public final class WriteTask extends BackgroundTask<Object> {
        final List<LandscapeGroup> groupEntities;
        final LandscapeShowcase showcaseEntity;

        public WriteTask() {
            long id = LandscapeShowcaseRepository.this.getShowcaseModel().getId();
            String gmtString = Clock.formatGmt(LandscapeShowcaseRepository.this.getShowcaseModel().getTimestamp());
            if (gmtString == null) {
                throw new IllegalStateException("Required value was null.");
            }
            this.showcaseEntity = new LandscapeShowcase(id, gmtString, LandscapeShowcaseRepository.this.getShowcaseModel().getGroupCount(), 0, LandscapeShowcaseRepository.this.getShowcaseModel().getVersionCheckTimestamp(), LandscapeShowcaseRepository.this.getShowcaseModel().getServerJsonString());
            this.groupEntities = new ArrayList<>();
            Gson gson = new Gson();
            for (GroupModel groupModel : LandscapeShowcaseRepository.this.getShowcaseModel().getGroups()) {
                String localJsonString = gson.toJson(groupModel.getLocalModel());
                // The first argument, 0, is never read back: doRun inserts each group without its
                // id.
                this.groupEntities.add(new LandscapeGroup(0, groupModel.getGroupId(), LandscapeShowcaseRepository.this.getShowcaseModel().getId(), "", localJsonString));
            }
        }

        @Override
        protected void doRun() {
            DatabaseHolder.INSTANCE.getDatabase().transaction(false, transaction -> {
                DatabaseHolder holder = DatabaseHolder.INSTANCE;
                LandscapeShowcaseQueries showcaseQueries = holder.getDatabase().getLandscapeShowcaseQueries();
                LandscapeGroupQueries groupQueries = holder.getDatabase().getLandscapeGroupQueries();
                // Both tables are cleared before inserting, which makes each write a full
                // replacement. Groups removed from the model therefore disappear from the database
                // instead of building up.
                showcaseQueries.clear();
                groupQueries.clear();
                LandscapeShowcase landscapeShowcase = WriteTask.this.showcaseEntity;
                showcaseQueries.insert(landscapeShowcase.getId(), landscapeShowcase.getTimestamp(), landscapeShowcase.getGroupCount(), 0, landscapeShowcase.getVersionCheckTimestamp(), landscapeShowcase.getServerJson());
                for (LandscapeGroup landscapeGroup : WriteTask.this.groupEntities) {
                    groupQueries.insert(landscapeGroup.getGroupId(), landscapeGroup.getShowcaseId(), "", landscapeGroup.getLocalJson());
                }
                return Unit.INSTANCE;
            });
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
