/*
 * Supplies one float value on each call to run.
 */
package app.sound;

public interface FloatProvider {
    float run();
}
