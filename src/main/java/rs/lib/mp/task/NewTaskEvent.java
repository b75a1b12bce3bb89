/*
 * Task event named "newTask" that carries a task, exposed through the overridden getTask.
 */
package rs.lib.mp.task;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NewTaskEvent extends TaskEvent {
    /**
     * Empty holder with no members here.
     */
    public static final NewTaskEvent.Companion Companion = new NewTaskEvent.Companion(null);
    private static final String NAME = "newTask";
    private final Task2 myTask;

    @Override
    public Task2 getTask() {
        return this.myTask;
    }

    public NewTaskEvent(Task2 task) {
        super(NAME);
        this.myTask = task;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
