/*
 * Holds a landscape's scale and 2D pan offset, starting at scale 1 and pan (0, 0). The copy
 * constructor and assign copy the pan coordinates into this object's own point.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.display.Point2;

public final class LandscapeTransform {
    public float scale;
    private Point2 pan;

    public LandscapeTransform() {
        this.scale = 1.0f;
        this.pan = new Point2(0.0f, 0.0f);
    }

    public LandscapeTransform(LandscapeTransform source) {
        this.scale = 1.0f;
        this.pan = new Point2(0.0f, 0.0f);
        assign(source);
    }

    public final void assign(LandscapeTransform t) {
        this.pan.x = t.pan.x;
        this.pan.y = t.pan.y;
        this.scale = t.scale;
    }

    public final Point2 getPan() {
        return this.pan;
    }

    /**
     * Stores the given point itself rather than its coordinates, so later edits to that point show
     * through getPan and toString.
     */
    public final void setPan(Point2 pan) {
        this.pan = pan;
    }

    @Override  // java.lang.Object
    public String toString() {
        return "scale=" + this.scale + ", pan=" + this.pan.x + ", " + this.pan.y;
    }
}
