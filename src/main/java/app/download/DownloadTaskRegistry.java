/*
 * Tracks downloads in progress by the string form of their URL, so a caller can find a master task
 * already running for a URL. onDownloadStarted adds the task, onDownloadFinished drops it and
 * findPendingTask looks it up; each locks the registry and calls prepare on the system controller
 * before touching the map.
 */
package app.download;

import java.util.HashMap;
import java.util.Map;

import app.core.SystemContext;

public class DownloadTaskRegistry {
    private static DownloadTaskRegistry instance;

    /**
     * Holds at most one task per URL key; a second start for the same URL replaces the first.
     */
    private Map<String, FileDownloadMasterTask> pendingTasks = new HashMap<>();

    public static DownloadTaskRegistry getInstance() {
        if (DownloadTaskRegistry.instance == null) {
            DownloadTaskRegistry.instance = new DownloadTaskRegistry();
        }
        return DownloadTaskRegistry.instance;
    }

    public synchronized FileDownloadMasterTask findPendingTask(String cacheKey) {
        SystemContext ctx = SystemContext.requireInstance();
        ctx.controller.prepare();
        FileDownloadMasterTask result = pendingTasks.get(cacheKey);
        log("findPendingMasterTask: %s, pending=%b", cacheKey, result != null);
        return result;
    }

    public synchronized void onDownloadFinished(FileDownloadMasterTask task) {
        SystemContext ctx = SystemContext.requireInstance();
        ctx.controller.prepare();
        String cacheKey = task.getUrl().toString();
        log("onDownloadTaskFinish: %s, success=%b", cacheKey, task.isSuccess());
        // Removal is by key and happens whether or not the download succeeded.
        pendingTasks.remove(cacheKey);
    }

    public synchronized void onDownloadStarted(FileDownloadMasterTask task) {
        SystemContext ctx = SystemContext.requireInstance();
        ctx.controller.prepare();
        String cacheKey = task.getUrl().toString();
        log("onDownloadTaskStarted: %s", cacheKey);
        pendingTasks.put(cacheKey, task);
    }

    private void log(String format, Object...args) {
    }
}
