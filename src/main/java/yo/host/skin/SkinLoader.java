package yo.host.skin;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.deferred.Deferrer;
import rs.lib.mp.task.Task2;

/**
 * Loads skin parts through tasks: a Runner starts each task, the loader counts the tasks in work and
 * the deferrers that hold changes back, and update() flushes the held deferrers once nothing is
 * loading.
 */
public class SkinLoader {
    private final List<Task2> loading = new ArrayList<>();
    private final List<Deferrer> deferrers = new ArrayList<>();

    public class Runner {
        public void processTask(Task2 task) {
            loading.add(task);
            startIfNotStarted(task);
        }
    }

    static void startIfNotStarted(Task2 task) {
        if (!task.isStarted()) {
            task.start();
        }
    }

    public void onTaskDone(Task2 task) {
        loading.remove(task);
        update();
    }

    public void startDeferred(Deferrer deferrer) {
        if (!deferrers.contains(deferrer)) {
            deferrers.add(deferrer);
        }
    }

    public void finishDeferred(Deferrer deferrer) {
        if (deferrers.remove(deferrer)) {
            deferrer.flush();
        }
    }

    public void update() {
        if (!loading.isEmpty()) return;
        List<Deferrer> held = new ArrayList<>(deferrers);
        deferrers.clear();
        for (Deferrer deferrer : held) {
            deferrer.flush();
        }
    }
}
