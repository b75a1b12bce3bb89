/*
 * Mutable grid position with layout hints; the constructor takes y before x and marks the position
 * vertical, leaving middle and reversed false.
 */
package yo.host.ui.landscape.state.model;

public final class ItemPosition {
    public boolean middle;
    public boolean reversed;
    public boolean vertical;
    public int x;
    public int y;

    public ItemPosition(int y, int x) {
        this.y = y;
        this.x = x;
        this.vertical = true;
    }

    @Override
    public String toString() {
        return "y=" + y + ", x=" + x + ", vertical=" + vertical + ", middle=" + middle;
    }
}
