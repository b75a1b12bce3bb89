/*
 * Single-method callback that AutoRepeater runs when its retry timer ticks.
 */
package rs.lib.mp;

public interface Task2 {
    void run();
}
