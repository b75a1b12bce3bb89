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
    private Thread thread;
    private final Deferrer deferrer;
    private boolean isDisposed;
    /**
     * Raised by clear(): the callbacks posted before it are dropped when their turn comes.
     */
    private volatile int callbackGeneration;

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

    /**
     * The calling thread takes the controller over, once the controller's own thread has ended.
     */
    protected final void takeOver() {
        this.thread = Thread.currentThread();
    }

    public final boolean isCurrentThread() {
        return Thread.currentThread() == this.thread;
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

    /**
     * A call from another thread is reported, not thrown, so a wrong-thread call is seen in the
     * crash log while the app goes on.
     */
    public final void prepare() {
        if (!isCurrentThread()) {
            Crashlytics.recordException(new IllegalStateException("Thread mismatch, expected " + this.thread.getName() + ", current " + Thread.currentThread().getName()));
        }
    }

    public final void post(Function0<?> function) {
        this.deferrer.post(function);
    }

    public final void post(Task2 runnable) {
        this.deferrer.post(wrap(runnable));
    }

    /**
     * Queues the function as post() does, as a callback that clear() drops while it waits.
     */
    public final void postCallback(Function0<?> function) {
        int generation = this.callbackGeneration;
        post(() -> generation == this.callbackGeneration ? function.invoke() : null);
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

    public final void flush() {
        this.deferrer.flush();
    }

    /**
     * Drops the callbacks (postCallback) still waiting; the rest of the queue stays.
     */
    public final void clear() {
        this.callbackGeneration++;
    }

    private static Function0<Unit> wrap(Task2 runnable) {
        return () -> {
            runnable.run();
            return Unit.INSTANCE;
        };
    }
}
