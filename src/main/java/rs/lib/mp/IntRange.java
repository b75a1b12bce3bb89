/*
 * Holds a mutable pair of ints with value equality and no check that start is at most end.
 */
package rs.lib.mp;

/**
 * Mutable
 */
public final class IntRange {
    private int start;
    private int end;

    public IntRange(int start, int end) {
        setRange(start, end);
    }

    public final int getEnd() {
        return this.end;
    }

    public final int getStart() {
        return this.start;
    }

    public final void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof IntRange) || this.start != ((IntRange) obj).start || this.end != ((IntRange) obj).end) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For start 1 and end 2 the hash is 1*31+2 = 33; large starts overflow and wrap, and equal
        // ranges still get equal hashes.
        return (this.start * 31) + this.end;
    }

    @Override
    public String toString() {
        return "start=" + this.start + ", end=" + this.end;
    }
}
