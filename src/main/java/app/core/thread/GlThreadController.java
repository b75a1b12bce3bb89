package app.core.thread;

import android.os.SystemClock;

import java.util.ArrayList;

import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.deferred.ScheduledTask;
import rs.lib.mp.deferred.ThreadController;

/**
 * The thread controller of a GL thread. That thread has no Handler: work posted to it waits until
 * the renderer's next frame, which calls tick() on the GL thread and runs what is due.
 */
public class GlThreadController extends ThreadController implements GlThreadHandle {
    private final Thread glThread;
    private final ArrayList<Runnable> due = new ArrayList<>();
    private final ArrayList<Long> dueTimes = new ArrayList<>();
    /**
     * One pass over this thread's queue (flush()) on a later frame, once resume() asks for it;
     * nothing resumes it: AppController only cancels it (cancel() drops a pass not yet run) when a
     * location select finishes.
     */
    private final ScheduledTask pendingSelect = new ScheduledTask(this::flush, "GlThreadController.select", this);

    /**
     * Made on the GL thread, which it registers as that thread's controller.
     */
    public GlThreadController(Thread glThread) {
        super(glThread);
        this.glThread = glThread;
        ControllerRegistry.register(this, glThread);
    }

    @Override
    protected void doPost(Runnable runnable, long delayMs) {
        synchronized (due) {
            due.add(runnable);
            dueTimes.add(SystemClock.uptimeMillis() + delayMs);
        }
    }

    public ScheduledTask getPendingSelect() {
        return pendingSelect;
    }

    @Override
    public Thread getThread() {
        return glThread;
    }

    /**
     * Runs, in order, the posted work whose time has come. Work posted meanwhile waits for the
     * next frame.
     */
    public void tick() {
        long now = SystemClock.uptimeMillis();
        ArrayList<Runnable> ready = new ArrayList<>();
        synchronized (due) {
            for (int i = 0; i < due.size(); i++) {
                if (dueTimes.get(i) <= now) {
                    ready.add(due.remove(i));
                    dueTimes.remove(i);
                    i--;
                }
            }
        }
        for (Runnable runnable : ready) {
            if (isDisposed()) {
                return;
            }
            runnable.run();
        }
    }

    /**
     * Ends the controller when its GL surface goes; the work still queued is dropped. The thread
     * that finishes it (the GL thread draws no more) owns the stage left to dispose.
     */
    public void finish(boolean dropQueued) {
        takeOver();
        if (dropQueued) {
            synchronized (due) {
                due.clear();
                dueTimes.clear();
            }
        }
        dispose();
    }
}
