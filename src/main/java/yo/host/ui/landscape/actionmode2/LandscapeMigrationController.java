/*
 * Runs one StorageMigrationTask at a time, shows a progress state while it runs, and when it
 * finishes stores the task's map of migrated files and dispatches migrationSignal.
 * setProgressViewState must be called before startMigration, which dereferences the view state.
 * cancel removes the task's finish listeners and forgets the task, so its completion no longer
 * updates this controller.
 */
package yo.host.ui.landscape.actionmode2;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.event.Signal;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.util.SystemUtils;

import yo.host.storage.StorageMigrationTask;
import yo.host.ui.landscape.state.model.VisibilityState;

public final class LandscapeMigrationController {
    private MutableLiveData<VisibilityState> progressViewState;
    private StorageMigrationTask migrationTask;
    public final Signal<Object> migrationSignal = new Signal<>();
    /**
     * Empty until the first migration finishes; after that it is replaced as a whole by the map
     * the task reports.
     */
    private Map<String, ? extends StorageMigrationTask.MigratedFile> migratedFiles = new HashMap<>();

    public final void cancel() {
        Task2 task = this.migrationTask;
        if (task != null) {
            Signal<Event> onFinishSignal = task.onFinishSignal;
            if (onFinishSignal != null) {
                // removeAll clears every listener on the task's finish signal, not only the one
                // this controller added.
                onFinishSignal.removeAll();
            }

            this.migrationTask = null;
        }
    }

    public final Map<String, StorageMigrationTask.MigratedFile> getMigratedFiles() {
        return (Map<String, StorageMigrationTask.MigratedFile>) this.migratedFiles;
    }

    public final void startMigration() {
        DebugLog.logFormat("LandscapeMigrationController", "migrateToStorage");
        if (this.migrationTask == null) {
            SystemUtils.processQueue();
            this.progressViewState.setValue(VisibilityState.SHOWN);
            StorageMigrationTask task = new StorageMigrationTask();
            task.onFinishSignal.addListener(new EventListener<Event>() {
                @Override
                public void onEvent(Event e) {
                    // In order: hide the progress state, take the task's results, clear the task
                    // so a new migration may start, then notify listeners.
                    progressViewState.setValue(VisibilityState.HIDDEN);
                    Map<String, StorageMigrationTask.MigratedFile> files = task.getMigratedFiles();
                    setMigratedFiles(files);
                    migrationTask = null;
                    Signal.dispatchDefault(migrationSignal, null, 1, null);
                }
            });
            this.migrationTask = task;
            task.start();
        } else {
            // Calling startMigration while a migration is still running throws instead of starting
            // a second one.
            throw new IllegalStateException("myTask is NOT null");
        }
    }

    public final void setMigratedFiles(Map<String, ? extends StorageMigrationTask.MigratedFile> files) {
        this.migratedFiles = files;
    }

    public final void setProgressViewState(MutableLiveData<VisibilityState> viewState) {
        this.progressViewState = viewState;
    }
}
