/*
 * Holds a mutable start and end pair with value equality; neither the constructor nor setRange
 * orders them, so end may be below start.
 */
package rs.lib.mp;

/**
 * Mutable. Holds float range: start, end
 */
public final class FloatRange {
    private float start;
    private float end;

    public FloatRange(float start, float end) {
        setRange(start, end);
    }

    public final float getCenter() {
        float start = this.start;
        // Computes the midpoint as start plus half the span, so 2 and 6 give 2 + 2 = 4.
        return start + ((this.end - start) / 2);
    }

    public final float getEnd() {
        return this.end;
    }

    public final float getStart() {
        return this.start;
    }

    public final float randomValue() {
        // Kotlin's nextFloat lies in [0, 1), so the result runs from start up to but not including
        // end; an inverted range yields values in (end, start].
        return this.start + (kotlin.random.Random.Default.nextFloat() * (this.end - this.start));
    }

    public final void setRange(float start, float end) {
        this.start = start;
        // A NaN end collapses the range to the single point start, while a NaN start is stored as
        // given.
        if (Float.isNaN(end)) {
            this.end = start;
        } else {
            this.end = end;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof FloatRange) || this.start != ((FloatRange) obj).start || this.end != ((FloatRange) obj).end) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (Float.valueOf(this.start).hashCode() * 31) + Float.valueOf(this.end).hashCode();
    }

    @Override
    public String toString() {
        return "start=" + this.start + ", end=" + this.end;
    }
}
