/*
 * An abstract timer that exposes only whether it is active and one listener task.
 */
package rs.lib.mp;

public abstract class Timer {
    public abstract boolean isActive();

    public abstract void setListener(Task2 task);
}
