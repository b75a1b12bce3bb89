/*
 * Copies every row of the appdata files table into a list while the task runs. Callers read
 * getEntities once the task has finished.
 */
package yo.lib.model.appdata;

import java.util.ArrayList;
import java.util.List;

import app.core.timeout.TimeoutTask;
import app.landscape.AppdataFiles;
import app.res.db.local.access.DatabaseHolder;

/**
 * Load appdata file entities from the database.
 */
public final class LoadAppdataFileEntities extends TimeoutTask<Object> {
    private final List<AppdataFiles> entities = new ArrayList<>();

    @Override
    protected void doRun() {
        for (AppdataFiles entity : DatabaseHolder.INSTANCE.getDatabase().getAppdataFilesQueries().selectAll().executeAsList()) {
            this.entities.add(entity);
        }
    }

    /**
     * Returns the task's own list, not a copy. It stays empty until doRun has run.
     */
    public final List<AppdataFiles> getEntities() {
        return this.entities;
    }
}
