package rs.lib.mp.deferred;

import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Task2;

/**
 * Runs work on one thread. Posted work goes to the controller's queue (a Deferrer) and is run on a
 * later pass of the thread's handler; flush() runs what is queued at once.
 * Subclasses for threads without a Handler (the GL thread) override doPost.
 */
public class ThreadController {
    /**
     * The controller of the main thread, once the system context made it.
     */
    public static ThreadController main;

    private final Handler handler;
    private final Thread thread;
    private final Deferrer deferrer;
    private boolean isDisposed;

    public ThreadController(Handler handler) {
        this.handler = handler;
        this.thread = handler.getLooper().getThread();
        this.deferrer = new Deferrer(this);
    }

    protected ThreadController(Thread thread) {
        this.handler = null;
        this.thread = thread;
        this.deferrer = new Deferrer(this);
    }

    /**
     * Hands a runnable to the thread; delayMs 0 means as soon as possible.
     */
    protected void doPost(Runnable runnable, long delayMs) {
        if (this.handler == null) {
            throw new IllegalStateException("ThreadController has no handler, override doPost()");
        }
        this.handler.postDelayed(runnable, delayMs);
    }

    public final boolean isCurrentThread() {
        return Thread.currentThread() == this.thread;
    }

    /**
     * True while the calling code runs on this controller's thread, so no thread switch is needed.
     */
    public final boolean isBusy() {
        return isCurrentThread();
    }

    public final boolean isDisposed() {
        return this.isDisposed;
    }

    public void dispose() {
        this.isDisposed = true;
        this.deferrer.clear();
    }

    public final Deferrer getDeferrer() {
        return this.deferrer;
    }

    public final Deferrer getQueue() {
        return this.deferrer;
    }

    /**
     * A call from another thread is reported, not thrown, so a wrong-thread call is seen in the
     * crash log while the app goes on.
     */
    public final void checkThread() {
        if (!isCurrentThread()) {
            Crashlytics.recordException(new IllegalStateException("Thread mismatch, expected " + this.thread.getName() + ", current " + Thread.currentThread().getName()));
        }
    }

    public final void prepare() {
        checkThread();
    }

    public final void assertThread() {
        checkThread();
    }

    public final void requireCurrent() {
        checkThread();
    }

    public final void check() {
        checkThread();
    }

    public final void verify() {
        checkThread();
    }

    public final void post(Function0<?> function) {
        this.deferrer.post(function);
    }

    public final void post(Task2 runnable) {
        this.deferrer.post(wrap(runnable));
    }

    /**
     * Runs the function at once when called on this thread, else queues it for the thread; so
     * work added before a task starts is in place when it starts.
     */
    public final void postAsync(Function0<?> function) {
        if (isCurrentThread() && !this.isDisposed) {
            function.invoke();
        } else {
            post(function);
        }
    }

    public final void postAsync(Task2 runnable) {
        postAsync(wrap(runnable));
    }

    // The same queueing under the other names that callers use.
    public final void execute(Function0<?> function) { post(function); }
    public final void execute(Task2 runnable) { post(runnable); }
    public final void runFunction(Function0<?> function) { post(function); }
    public final void runFunction(Task2 runnable) { post(runnable); }
    public final void submit(Function0<?> function) { post(function); }
    public final void submit(Task2 runnable) { post(runnable); }
    public final void enqueue(Function0<?> function) { post(function); }
    public final void enqueue(Task2 runnable) { post(runnable); }
    public final void runLater(Function0<?> function) { post(function); }
    public final void runLater(Task2 runnable) { post(runnable); }
    public final void invokeLater(Function0<?> function) { post(function); }
    public final void invokeLater(Task2 runnable) { post(runnable); }
    public final void postToUi(Function0<?> function) { post(function); }
    public final void postToUi(Task2 runnable) { post(runnable); }
    public final void postAction(Function0<?> function) { post(function); }
    public final void postAction(Task2 runnable) { post(runnable); }
    public final void queueEvent(Function0<?> function) { post(function); }
    public final void queueEvent(Task2 runnable) { post(runnable); }
    public final void add(Function0<?> function) { post(function); }
    public final void add(Task2 runnable) { post(runnable); }
    public final void postCallback(Function0<?> function) { post(function); }
    public final void postCallback(Task2 runnable) { post(runnable); }
    public final void postNow(Function0<?> function) { post(function); }
    public final void postNow(Task2 runnable) { post(runnable); }
    public final void attachStage(Function0<?> function) { post(function); }
    public final void attachStage(Task2 runnable) { post(runnable); }

    /**
     * Runs the function on this thread after delayMs, outside the queue, so flush() does not hurry it.
     */
    public final void schedule(Function0<?> function, long delayMs) {
        doPost(() -> {
            if (!this.isDisposed) function.invoke();
        }, delayMs);
    }

    public final void schedule(Task2 runnable, long delayMs) {
        schedule(wrap(runnable), delayMs);
    }

    public final void postDelayed(Function0<?> function, long delayMs) {
        schedule(function, delayMs);
    }

    public final void postDelayed(Task2 runnable, long delayMs) {
        schedule(wrap(runnable), delayMs);
    }

    public final void flush() {
        this.deferrer.flush();
    }

    public final void clear() {
        this.deferrer.clear();
    }

    private static Function0<Unit> wrap(Task2 runnable) {
        return () -> {
            runnable.run();
            return Unit.INSTANCE;
        };
    }
}
