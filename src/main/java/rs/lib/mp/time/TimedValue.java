package rs.lib.mp.time;

/**
 * A value with the time it belongs to.
 */
public final class TimedValue {
    public long time;
    public float value;

    public TimedValue(long time, float value) {
        this.time = time;
        this.value = value;
    }

    public float getValue() {
        return this.value;
    }
}
