/*
 * Holds one bench position: the man it is reserved for (reserved while non-null), whether he has
 * sat down, the owning bench and its screen x.
 */
package yo.lib.gl.town.bench;

import yo.lib.gl.town.man.Man;

public class BenchSeat {
    public Man man;
    public boolean occupied = false;
    public BenchPart bench;

    public BenchSeat(BenchPart bench) {
        this.bench = bench;
    }

    private float myX;

    public float getX() {
        return this.myX;
    }

    public boolean isReserved() {
        return man != null;
    }

    public void setX(float value) {
        if (this.myX == value) return;
        this.myX = value;
    }
}
