/*
 * Keeps one process-wide JSON options document and writes it to disk. instantiate() creates the
 * instance and sets its path, and getRead/getWrite then work only after setLoaded() has been
 * called. Writers call invalidate() or apply(), which hand off to myValidateAction, built around
 * onValidate; that dispatches onBeforeSave, saves, then dispatches onChange. save() keeps at most
 * one SaveTask running and folds every save requested in the meantime into a single follow-up run
 * after the current task finishes. The save path throws unless SystemContext reports the main
 * thread as running.
 */
package yo.lib.model.repository;

import app.core.DebugLog;
import app.core.SystemContext;
import app.event.Signal;
import app.json.JsonDiskSaveTask;
import app.json.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Task2;
import rs.lib.mp.deferred.ScheduledTask;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.TaskEvent;

public class Options {
    public static boolean LOAD_TEST_FILE;
    private static Options ourInstance;
    /**
     * When true, setJson calls the SystemContext controller's prepare() before it replaces the
     * data.
     */
    private boolean myMainThreadProtectionEnabled;
    /**
     * Gate for invalidate(). It starts false, so invalidate() throws until enableModifications()
     * is called.
     */
    private boolean myIsModificationsEnabled;
    private final Task2 onValidate;
    /**
     * Set when save() is called while a task is running, and consumed by onSaveTaskFinish to start
     * one more save; several calls in that window still produce a single follow-up.
     */
    private boolean myIsSavePending;
    private EventListener onSaveTaskFinish;
    /**
     * Non-null while a save is in flight; save() and onSaveTaskFinish both use it as the busy
     * marker.
     */
    private JsonDiskSaveTask myRunningSaveTask;
    /**
     * Dispatched from SaveTask.doStart, before writing begins, with a launch TaskEvent whose
     * target is the task.
     */
    public Signal onSaveTaskLaunch;

    public String testAssetsPath = null;

    /**
     * Dispatched before the options are saved
     */
    public Signal<Event> onBeforeSave;

    /**
     * Dispatched after save() was called
     */
    public Signal<Event> onChange;
    private String myPath = null;
    private boolean myIsLoaded = false;
    /**
     * The document to be saved; it starts as an empty JSONObject and is replaced only by setJson.
     */
    private JSONObject myData;
    private final ScheduledTask myValidateAction;

    public Options() {
        // Listeners on onBeforeSave run before save() builds the SaveTask from myData, so edits
        // they make are present when the task receives the data.
        onValidate = new Task2() {
            @Override
            public void run() {
                SystemContext systemContext = SystemContext.requireInstance();
                if (!systemContext.isRunning()) throw new RuntimeException("Not main thread");
                // Data can only be null after setJson(null); the condition is reported and no
                // events fire.
                if (myData == null) {
                    Crashlytics.recordException(
                            new IllegalStateException("Options.getData() is null, skipped")
                    );
                    return;
                }
                onBeforeSave.dispatch(null);
                save();
                onChange.dispatch(null);
            }
        };

        // Detaches itself from the finished task before clearing the field. If a save was
        // requested meanwhile, it starts a fresh SaveTask from the current path and data and
        // listens to that task the same way.
        onSaveTaskFinish = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                myRunningSaveTask.onFinishSignal.removeListener(onSaveTaskFinish);
                myRunningSaveTask = null;
                if (!myIsSavePending) {
                    return;
                }
                myIsSavePending = false;
                myRunningSaveTask = new SaveTask();
                myRunningSaveTask.onFinishSignal.addListener(onSaveTaskFinish);
                myRunningSaveTask.start();
                DebugLog.logDebug("Options, save finish");
            }
        };
        onSaveTaskLaunch = new Signal();
        onBeforeSave = new Signal();
        onChange = new Signal();
        this.myData = new JSONObject();
        // A second construction only logs; instantiate() still replaces ourInstance with the new
        // object.
        if (ourInstance != null) {
            DebugLog.logSevere("Options already created");
        }

        myValidateAction = new ScheduledTask(onValidate, "Options.validate");
    }

    /**
     * Throws IllegalStateException until setLoaded() has been called on the current instance.
     */
    public static Options getRead() {
        Options instance = ourInstance;
        if (!instance.myIsLoaded) {
            throw new IllegalStateException("Options are not loaded yet");
        }
        return instance;
    }

    /**
     * Unlike getRead, getToListen and getToLoad return the instance without checking the loaded
     * flag, so they also work while loading is still in progress.
     */
    public static Options getToListen() {
        return ourInstance;
    }

    public static Options getToLoad() {
        return ourInstance;
    }

    /**
     * Must be called on the main thread
     */
    public static Options getWrite() {
        // Checks the main thread first, then applies getRead's loaded check.
        if (!SystemContext.requireInstance().isRunning()) {
            throw new RuntimeException("Not main thread");
        }
        return getRead();
    }

    public static Options geti(boolean writeAccess) {
        return writeAccess ? getWrite() : getRead();
    }

    /**
     * The path is set before the instance is returned, so it is present by the time any save on
     * this instance runs.
     */
    public static Options instantiate(String path) {
        Options o = new Options();
        ourInstance = o;
        o.myPath = path;
        return o;
    }

    private void save() {
        DebugLog.logDebug("Options.save()");
        SystemContext systemContext = SystemContext.requireInstance();
        if (!systemContext.isRunning()) throw new RuntimeException("Not main thread");
        // Without a path nothing is written and the request is not recorded as pending.
        if (myPath == null) {
            DebugLog.logSevere("Options.save(), path missing, skipped");
            return;
        }

        // A save requested mid-write is deferred rather than run in parallel, so two SaveTasks of
        // this instance never write the file at the same time.
        if (myRunningSaveTask != null) {
            DebugLog.logDebug("Options.save(), Attempt to save while saving");
            myIsSavePending = true;
            return;
        }

        myRunningSaveTask = new SaveTask();
        myRunningSaveTask.onFinishSignal.addListener(onSaveTaskFinish);
        myRunningSaveTask.start();
    }

    /**
     * Calls run2() on myValidateAction, whereas invalidate() calls resume(). apply() also skips
     * the modifications check and returns this for chaining.
     */
    public Options apply() {
        myValidateAction.run2();
        return this;
    }

    /**
     * after call invalidate() fails by throwing IllegalStateException
     */
    public void disableModifications() {
        myIsModificationsEnabled = false;
    }

    /**
     * after call setJson() checks the calling thread
     */
    public void enableMainThreadProtection() {
        myMainThreadProtectionEnabled = true;
    }

    public void enableModifications() {
        myIsModificationsEnabled = true;
    }

    public JSONObject getJson() {
        return this.myData;
    }

    public String getPath() {
        return this.myPath;
    }

    public Options invalidate() {
        if (!myIsModificationsEnabled) {
            throw new IllegalStateException("Options modification is not allowed yet");
        }
        myValidateAction.resume();
        return this;
    }

    public synchronized boolean isLoaded() {
        return myIsLoaded;
    }

    /**
     * Only swaps the reference: a SaveTask that is already running was built with the previous
     * reference.
     */
    public void setJson(JSONObject json) {
        if (myMainThreadProtectionEnabled) {
            SystemContext systemContext = SystemContext.requireInstance();
            systemContext.controller.prepare();
        }
        this.myData = json;
    }

    public synchronized void setLoaded(boolean b) {
        myIsLoaded = true;
    }

    @Override
    public String toString() {
        return JsonUtil.toJsonString(myData);
    }

    /**
     * Receives the path and the myData reference that are current when it is constructed. doStart
     * announces the launch on onSaveTaskLaunch and then defers to JsonDiskSaveTask.
     */
    private class SaveTask extends JsonDiskSaveTask {
        public SaveTask() {
            super(Options.this.myPath, myData);
        }

        @Override
        protected void doStart() {
            TaskEvent event = new TaskEvent(TaskEvent.Companion.getLaunchType());
            event.setTarget(this);
            onSaveTaskLaunch.dispatch(event);
            super.doStart();
        }
    }
}
