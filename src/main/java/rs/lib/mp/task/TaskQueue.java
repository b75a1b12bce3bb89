package rs.lib.mp.task;

import java.util.ArrayList;

/**
 * Runs at most maxConcurrent child tasks at once.
 * If adding a task that exceeds maxConcurrent limit then the task is added to the queue
 * and started when a running child finishes.
 */
public final class TaskQueue extends CompositeTask {
    private int maxConcurrent;
    private final ArrayList<Task2> queue;


    /**
     * maxConcurrent is the number of children that may be attached at once; with zero or less,
     * every submitted task waits in the queue.
     */
    public TaskQueue(int maxConcurrent) {
        super();
        this.maxConcurrent = maxConcurrent;
        queue = new ArrayList<>();
    }

    public final void submit(Task2 task) {
        getThreadController().prepare();
        // The limit is checked against the attached children, so a finished child counts until it
        // is removed from the list.
        if (getChildren().size() < maxConcurrent) {
            this.add(task, false);
        }
        else {
            queue.add(task);
        }
    }

    @Override
    public void doChildFinish() {
        if (queue.isEmpty()) {
            return;
        }
        // Waiting tasks start in submission order, one per finished child.
        Task2 task = queue.remove(0);
        this.add(task, false);
    }
}
