/*
 * Integer pixel position on the map view, produced and consumed by Projection; equality compares
 * both coordinates.
 */
package rs.lib.mp.map;

public final class ScreenPoint {
    private int x;
    private int y;

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public ScreenPoint(int x, int y) {
        super();
        this.x = x;
        this.y = y;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ScreenPoint) {
                ScreenPoint other = (ScreenPoint)o;
                if (this.x == other.x && this.y == other.y) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        // Example: (1, 2) hashes to 1 * 31 + 2 = 33, and so does (0, 33); equals still tells them
        // apart.
        return this.x * 31 + this.y;
    }

    public String toString() {
        return "YoScreenPoint(x=" + this.x + ", y=" + this.y + ")";
    }
}
