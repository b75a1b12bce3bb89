/*
 * One interpolation point: a float time and any value, read by Interpolator2.setInput.
 */
package app.core;

/**
 * For use in Interpolator
 *
 */
public class Keyframe {
    public float time;
    public Object value;

    public Keyframe(float time, Object value) {
        this.time = time;
        this.value = value;
    }
}
