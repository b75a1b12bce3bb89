/*
 * Base lifecycle for tasks. start runs doStart, and the task later ends through done, errorFinish
 * or cancel, which all converge on finish; finish fires the finish callback and the finish signal.
 * The flags isRunning, isFinished, isCancelled and isInsideStart decide which events fire, and a
 * finish during start emits the start event first. If retry is allowed and error listeners exist,
 * an error can leave the task running until a listener answers through the event callback. Tasks
 * form a tree through addChild and parent.
 */
package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.Log2;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.RsError;
import rs.lib.mp.deferred.ThreadController;
import rs.lib.mp.x.Event;
import app.event.Signal;

public abstract class Task2 {
    /**
     * Shared by error and finish events. onResult(true, x) calls retry(x) when an error is stored
     * and only logs otherwise. onResult(false, _) finishes the task unless it has already
     * finished.
     */
    private final TaskEvent.Callback2 errorRetryCallback;
    /**
     * Created in the constructor so its stack trace records where the task was built; it is not
     * thrown here.
     */
    private Exception constructionStack;
    private boolean progressable;
    private final List<Task2> children;
    private int units;
    private int totalUnits;
    private boolean isFinished;
    private boolean isCancelled;
    private boolean isRunning;
    private RsError error;
    /**
     * Value of getNeed cached by start. When it is false, doStart and doFinish are skipped and
     * start finishes the task itself.
     */
    private boolean isNeed;
    private boolean isDisposed;
    /**
     * True only while start runs its body. finish uses it to emit the start event early, and
     * dispose uses it to defer disposal.
     */
    private boolean isInsideStart;
    private boolean isDisposePending;
    private TaskEvent errorEvent;
    private String name;
    private String label;
    private boolean userCanCancel;
    private boolean userCanRetryAfterError;
    private boolean isLogEnabled;
    private Function1<? super TaskEvent, Unit> onFinishCallbackFun;
    public Task2.FinishCallback onFinishCallback;
    private ThreadController threadController;
    private Task2 parent;
    private long startMs;
    private int uniqueId;
    public Signal<Event> onErrorSignal;
    public Signal<Event> onStartSignal;
    public Signal<Event> onProgressSignal;
    public Signal<Event> onLabelChangeSignal;
    public Signal<Event> onFinishSignal;
    /**
     * When true, start logs the task and finish logs the time since startMs; a start at 1000 ms
     * and a finish at 1250 ms logs time=250.
     */
    public static boolean BENCH_ALL_TASKS_TIME;
    public static final String PARALLEL = "parallel";
    public static final String SUCCESSIVE = "successive";
    public static final Task2.Companion Companion = new Task2.Companion(null);

    protected abstract void doStart();

    protected void doCancel() {
    }

    protected void doDispose() {
    }

    protected void doFinish(TaskEvent e) {
    }

    protected void doRetry(boolean afterError) {
    }

    protected boolean doNeed() {
        return true;
    }

    protected final void doProgress(float units, float totalUnits) {
    }

    /**
     * With Flags.extraFlag set, a second dispose throws; without it, doDispose runs again.
     * Children are dropped from the list, but their parent fields are left unchanged.
     */
    private final void disposeImpl() {
        if(isDisposed && Flags.extraFlag) throw new RuntimeException("task is already disposed, this="+this);
        isDisposed = true;
        doDispose();
        children.clear();
        parent = null;
    }

    /**
     * Without retry permission the task finishes at once with its error kept, so isSuccess is
     * false. Otherwise an error event carrying errorRetryCallback is stored as errorEvent, so
     * listeners can later retry or finish through it.
     */
    private final void processError(Exception error) {
        if(!userCanRetryAfterError)
        {
            finish();
            return;
        }
        // With no error listeners nobody can answer the event, so the task finishes here; the
        // event is still built and dispatched.
        if(!onErrorSignal.hasListeners()) finish();
        TaskEvent e = new TaskEvent(TaskEvent.Companion.getErrorName());
        // Fallback attached to the event: if no listener marked it dispatched and the task is
        // still running, the task finishes rather than staying in the running state.
        e.setDispatchRunnable( new rs.lib.mp.Task2() {
            @Override
            public void run() {
                if(!e.isDispatched() && isRunning()) finish();
            }
        });
        e.setTarget(this);
        e.setCallback(errorRetryCallback);
        errorEvent = e;
        onErrorSignal.dispatch(e);
    }

    public Task2() {

        this.errorRetryCallback = new TaskEvent.Callback2() {
            public void onResult(boolean cancel, boolean retryAfterError) {
                if (cancel) {
                    if (Task2.this.getError() == null) {
                        Log2.info("Task.retry() skipped, task=" + Task2.this);
                    } else {
                        Task2.this.retry(retryAfterError);
                    }
                } else if (!Task2.this.isFinished()) {
                    Task2.this.finish();
                }

            }
        };
        this.constructionStack = new Exception();
        this.progressable = true;
        this.isNeed = true;
        this.children = new ArrayList<>();
        // Uses the default thread controller when one exists, otherwise the shared one.
        ThreadController threadFactory = PlatformUtils.getDefaultFactory();

        if (threadFactory == null) {
            threadFactory = PlatformUtils.getSharedFactory();
        }
        this.threadController=threadFactory;
        this.uniqueId=this.hashCode();
        this.onErrorSignal = new Signal<Event>(false, 1, null);
        this.onStartSignal=new Signal<Event>(false, 1, null);
        this.onProgressSignal=new Signal<Event>(false, 1, null);
        this.onLabelChangeSignal=new Signal<Event>(false, 1, null);
        this.onFinishSignal=new Signal<Event>(false, 1, null);
    }

    /**
     * Appends with no duplicate check. A child taken from another parent also stays in that
     * parent's list.
     */
    public final void addChild(Task2 task) {
        this.children.add(task);
        task.parent=this;
    }

    /**
     * Cancelling a task that is not running only sets the flag, and a later start clears it again.
     * A running task gets doCancel and then finish, so its finish event fires with isCancelled
     * true. A repeated cancel returns early.
     */
    public final void cancel() {
        this.threadController.prepare();
        if(isCancelled) return;
        isCancelled=true;
        if(!isRunning) return;
        this.doCancel();
        this.finish();
    }

    /**
     * A running task is cancelled first. A call made inside start only marks disposal as pending,
     * so doDispose does not run while start is in progress.
     */
    public final void dispose() {
        if(isRunning) cancel();
        if(isInsideStart) {
            this.isDisposePending = true;
        } else {
            this.disposeImpl();
        }
    }

    /**
     * Success path. A call on a finished task is recorded and ignored; a call on a cancelled task
     * is recorded but still goes on to finish.
     */
    public final void done() {
        if(isFinished) {
            Crashlytics.Companion.recordException(new IllegalStateException("Task.done() skipped because of isFinished==true, task=" + this));
            return;
        }
        // Clears any stored error before finishing, so a done() after an error reports success;
        // a task already finished keeps its error.
        error=null;

        if(isCancelled) {
            Crashlytics.Companion.recordException(new IllegalStateException("Task.done(), unexpected call, the task is already cancelled, task: " + this.toString()));
        }

        this.finish();
    }

    public void errorFinish(RsError error) {
        this.log("errorFinish: " + error);
        this.error = error;
        this.processError(error);
    }

    /**
     * Wraps errorFinish in a Function0 and hands it to the thread controller's postAsync instead
     * of calling it directly.
     */
    public final void errorFinishThreadSafe(RsError error) {
        final class ErrorFinish extends Lambda implements Function0 {
            public Object invoke() {
                this.invokeErrorFinish();
                return Unit.INSTANCE;
            }

            private   final void invokeErrorFinish() {
                Task2.this.errorFinish(error);
            }

            public ErrorFinish() {
                super(0);
            }
        }

        this.threadController.postAsync(new ErrorFinish());
    }

    /**
     * Single exit point. A second call is ignored. The task is then marked finished even if it
     * never started, but doFinish, the callback and the signal fire only for a task that is
     * running or cancelled.
     */
    protected final void finish() {
        if(isFinished) {
            Crashlytics.Companion.recordException(new IllegalStateException("Task.finish(), already finished, name=" + this.name));
            return;
        }

        // When doStart finishes the task synchronously, start skips its own start event because
        // isRunning is already false, so the start event is emitted here, before the finish event.
        if(this.isInsideStart) {
            TaskEvent startEvent = new TaskEvent(TaskEvent.Companion.getStartName());
            startEvent.setTarget(this);
            this.onStartSignal.dispatch(startEvent);
        }

        this.isFinished=true;
        if(!this.isRunning && !this.isCancelled) {
            Crashlytics.Companion.recordException(new IllegalStateException("Task.finish(), Task has not been started or started for the second time, name=" + this.name));
        } else {
            this.isRunning=false;
            TaskEvent e = new TaskEvent(TaskEvent.Companion.getFinishName());
            e.setTarget(this);
            e.setCallback(this.errorRetryCallback);
            // Runs only for a needed task. An exception from doFinish is recorded and rethrown,
            // which skips the callback and the finish signal.
            if(this.isNeed) {
                try {
                    this.doFinish(e);
                } catch (Exception ex) {
                    Crashlytics.Companion.recordException(ex);
                    throw ex;
                }
            }

            if(BENCH_ALL_TASKS_TIME) {
                StringBuilder sb = new StringBuilder();
                sb.append("Task.finish() ");
                sb.append(this);
                sb.append(", time=");
                sb.append(PlatformUtils.currentTimeMillis() - this.startMs);
                Log2.info(sb.toString());
            }

            FinishCallback cb = this.onFinishCallback;
            if(cb != null) {
                cb.onFinish(e);
            }

            // The callback fires once and is then cleared; onFinishSignal listeners remain.
            this.onFinishCallback=null;
            this.onFinishSignal.dispatch(e);
        }
    }

    public final List<Task2> getChildren() {
        return this.children;
    }

    public final Exception getConstructionStack() {
        return this.constructionStack;
    }

    public final RsError getError() {
        return this.error;
    }

    public final TaskEvent getErrorEvent() {
        return this.errorEvent;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * While running, returns the value cached by start; otherwise asks doNeed afresh.
     */
    public final boolean getNeed() {
        return this.isRunning ? this.isNeed : this.doNeed();
    }

    public final Function1<TaskEvent, Unit> getOnFinishCallbackFun() {
        return (Function1)this.onFinishCallbackFun;
    }

    public final Task2 getParent() {
        return this.parent;
    }

    public final boolean getProgressable() {
        return this.progressable;
    }

    public final long getStartMs() {
        return this.startMs;
    }

    public final ThreadController getThreadController() {
        return this.threadController;
    }

    public final int getTotalUnits() {
        return this.totalUnits;
    }

    public final int getUin() {
        return this.uniqueId;
    }

    public final int getUnits() {
        return this.units;
    }

    public final boolean getUserCanCancel() {
        return this.userCanCancel;
    }

    public final boolean getUserCanRetryAfterError() {
        return this.userCanRetryAfterError;
    }

    public final boolean hasName() {
        return this.name != null;
    }

    public final boolean isCancelled() {
        return this.isCancelled;
    }

    protected final boolean isDisposed() {
        return this.isDisposed;
    }

    public final boolean isFinished() {
        return this.isFinished;
    }

    public final boolean isLogEnabled() {
        return this.isLogEnabled;
    }

    protected final boolean isNeed() {
        return this.isNeed;
    }

    public final boolean isRunning() {
        return this.isRunning;
    }

    public final boolean isStarted() {
        return !this.isRunning && !this.isFinished ? false : true;
    }

    /**
     * Requires a finished task with no stored error that was not cancelled.
     */
    public final boolean isSuccess() {
        return this.isFinished && this.error == null && !this.isCancelled;
    }

    protected void log(String message) {
        if(!this.isLogEnabled) return;

        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("::");
        sb.append(message);
        Log2.info(sb.toString());
    }

    /**
     * Stores the counts, then dispatches a progress event carrying them; progress(3, 10) gives
     * progress 3 and total 10.
     */
    public final void progress(int units, int totalUnits) {
        this.units=units;
        this.totalUnits=totalUnits;
        this.doProgress(units, totalUnits);
        TaskEvent e = new TaskEvent(TaskEvent.Companion.getProgressName());
        e.setTarget(this);
        e.setProgress(units);
        e.setTotal(totalUnits);
        this.onProgressSignal.dispatch(e);
    }

    /**
     * A null child is ignored. A child missing from the list is recorded as an error, yet its
     * parent is still cleared.
     */
    public final void removeChild(Task2 child) {
        if(child == null) return;
        if(!this.children.remove(child)) {
            Crashlytics.Companion.recordException(new IllegalStateException("child not found, parent=" + this + ", child=" + child));
        }

        child.parent=null;
    }

    /**
     * Re-raises a child's error on this task. The child event gets one more pending async
     * response, and this task adopts the child's error. A new error event is then dispatched. Its
     * callback forwards answers to the child event's callback. Its dispatch runnable marks the
     * child event dispatched if this event was, then releases that pending response.
     */
    protected final void retranslateOnError(TaskEvent childEvent) {
        childEvent.setPendingAsyncResponseCount(childEvent.getPendingAsyncResponseCount() + 1);
        TaskEvent retranslateEvent=new TaskEvent(TaskEvent.Companion.getErrorName());
        this.error = childEvent.getTask().error;
        this.errorEvent=retranslateEvent;
        retranslateEvent.setTarget(this);
        retranslateEvent.setCallback(new RetryCallbackForwarder(childEvent));
        retranslateEvent.setDispatchRunnable(new RetranslateFinishHandler(retranslateEvent, childEvent));
        this.onErrorSignal.dispatch(retranslateEvent);
    }

    /**
     * Puts the task back into the running state without going through start, so no start event
     * fires and startMs keeps its old value; the argument reaches doRetry as afterError.
     */
    public final void retry(boolean cancel) {
        this.error=null;
        this.errorEvent=null;
        this.isRunning=true;
        this.isFinished=false;
        this.doRetry(cancel);
    }

    protected final void setCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    public final void setConstructionStack(Exception constructionStack) {
        this.constructionStack = constructionStack;
    }

    protected final void setDisposed(boolean isDisposed) {
        this.isDisposed = isDisposed;
    }

    protected final void setError(RsError error) {
        this.error = error;
    }

    protected final void setErrorEvent(TaskEvent errorEvent) {
        this.errorEvent = errorEvent;
    }

    protected final void setFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    public final void setLabel(String label) {
        this.label=label;
        TaskEvent e = new TaskEvent(TaskEvent.Companion.getLabelChangeName());
        e.setTarget(this);
        this.onLabelChangeSignal.dispatch(e);
    }

    public final void setLogEnabled(boolean isLogEnabled) {
        this.isLogEnabled = isLogEnabled;
    }

    public final void setName(String name) {
        this.name = name;
    }

    protected final void setNeed(boolean isNeed) {
        this.isNeed = isNeed;
    }

    /**
     * Passing the function already set does nothing. Any other function replaces onFinishCallback
     * with an adapter, and null clears it.
     */
    public final void setOnFinishCallbackFun(Function1<? super TaskEvent, Unit> onFinishCallbackFun) {
        if(Intrinsics.areEqual(this.onFinishCallbackFun, onFinishCallbackFun)) {
            return;
        }
        this.onFinishCallbackFun = onFinishCallbackFun;
        if(onFinishCallbackFun != null) {
            OnFinishAdapter adapter = new OnFinishAdapter(onFinishCallbackFun);
            this.onFinishCallback = adapter;
        } else {
            this.onFinishCallback = null;
        }
    }

    public final void setProgressable(boolean progressable) {
        this.progressable = progressable;
    }

    protected final void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    protected final void setThreadController(ThreadController threadController) {
        this.threadController = threadController;
    }

    protected final void setTotalUnits(int totalUnits) {
        this.totalUnits = totalUnits;
    }

    protected final void setUin(int uin) {
        this.uniqueId = uin;
    }

    protected final void setUnits(int units) {
        this.units = units;
    }

    public final void setUserCanCancel(boolean userCanCancel) {
        this.userCanCancel=userCanCancel;
    }

    public final void setUserCanRetryAfterError(boolean userCanRetryAfterError) {
        this.userCanRetryAfterError=userCanRetryAfterError;
    }

    /**
     * Restarting is allowed: the error, cancelled and finished state are reset before doStart.
     */
    public final void start() {
        this.threadController.prepare();
        if(BENCH_ALL_TASKS_TIME) {
            StringBuilder sb = new StringBuilder();
            sb.append("Task.start(), ");
            sb.append(this);
            Log2.info(sb.toString());
        }

        this.startMs = PlatformUtils.currentTimeMillis();
        this.error=null;
        isCancelled=false;

        if(this.isFinished) {
            this.isFinished=false;
        }

        // getNeed runs before isRunning is set, so doNeed is consulted unless the task is already
        // running, in which case the cached value is kept.
        this.isNeed=this.getNeed();
        this.isRunning=true;
        this.isInsideStart =true;
        if(isNeed) {
            this.doStart();
        }

        // Skipped when doStart already finished the task, because finish then emitted the start
        // event itself.
        if(this.isRunning) {
            TaskEvent startEvent = new TaskEvent(TaskEvent.Companion.getStartName());
            startEvent.setTarget(this);
            this.onStartSignal.dispatch(startEvent);
        }

        this.isInsideStart=false;
        // An unneeded task finishes right after its start event, with doStart and doFinish
        // skipped.
        if(!this.isNeed) {
            this.finish();
        }
        // Carries out a dispose requested during doStart or the start handlers, now that start has
        // completed.
        if(this.isDisposePending) {
            this.disposeImpl();
        }
    }

    public String toString() {
        return this.hasName()? (this.name != null? this.name : "") : super.toString();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }


    public interface FinishCallback {
        void onFinish(TaskEvent event);
    }


}
