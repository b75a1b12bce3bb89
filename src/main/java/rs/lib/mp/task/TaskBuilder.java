/*
 * Factory interface: build returns a Task2 to run.
 */
package rs.lib.mp.task;

public interface TaskBuilder {
    Task2 build();
}
