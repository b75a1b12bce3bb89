/*
 * An axis-aligned rectangle with a top-left x and y, a width and height, and pivot values.
 * Containment tests include the edges. Intersection builds the overlap from a found top-left
 * corner and a found bottom-right corner. Width and height go through overridable getters and
 * setters, so every method here, including the constructors, uses a subclass's versions.
 */
package rs.lib.mp.display;

public class Rect2 {
    private float pivotX;
    private float pivotY;
    private float width;
    private float height;
    private float x = 0.0F;
    private float y = 0.0F;

    /**
     * Starts as an empty rectangle at the origin.
     */
    public Rect2() {
        this.x = 0.0F;
        this.y = 0.0F;
        this.setWidth(0.0F);
        this.setHeight(0.0F);
    }

    public final float getArea() {
        return getWidth() * this.getHeight();
    }

    /**
     * Also true when the rectangles are equal or share edges, since every comparison is inclusive.
     */
    public final boolean containsRect(Rect2 rect) {
        return this.x <= rect.x && this.y <= rect.y && rect.x + rect.getWidth() <= this.x + this.getWidth() && rect.y + rect.getHeight() <= this.y + this.getHeight();
    }

    public final boolean containsPoint(float px, float py) {
        return this.x <= px && this.y <= py && px <= this.x + this.getWidth() && py <= this.y + this.getHeight();
    }

    public final void copyFrom(Rect2 rect) {
        this.x = rect.x;
        this.y = rect.y;
        this.setWidth(rect.getWidth());
        this.setHeight(rect.getHeight());
    }

    /**
     * x, y, width and height must each differ from the other rectangle's by no more than about
     * 0.001.
     */
    public final boolean isSameAs(Rect2 rect) {
        boolean result = true;
        if (Math.abs(this.x - rect.x) > 0.001) {
            result = false;
        } else if (Math.abs(this.y - rect.y) > 0.001) {
            result = false;
        } else if (Math.abs(this.getWidth() - rect.getWidth()) > 0.001) {
            result = false;
        } else if (!(Math.abs(this.getHeight() - rect.getHeight()) < 0.001)) {
            result = false;
        }

        return result;
    }

    public final float getBottom() {
        return this.y + this.getHeight();
    }

    public float getHeight() {
        return this.height;
    }

    public final float getRight() {
        return this.x + this.getWidth();
    }

    public float getWidth() {
        return this.width;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    /**
     * Always allocates a fresh result; intersectInto can reuse one.
     */
    public final Rect2 intersect(Rect2 rect) {
        return intersectInto(rect, null);
    }

    /**
     * Returns into, or a new Rect2 when into is null, filled with the overlap, or returns null
     * when none is found; into may already hold a new x and y when null comes back.
     */
    public final Rect2 intersectInto(Rect2 rect, Rect2 into) {
        if (into == null) {
            into = new Rect2(0.0F, 0.0F, 0.0F, 0.0F);
        }

        // Full containment short-circuits by copying the inner rectangle.
        if (this.containsRect(rect)) {
            into.copyFrom(rect);
            return into;
        } else if (rect.containsRect(this)) {
            into.copyFrom(this);
            return into;
        } else {
            // Finds the overlap's top-left corner: one rectangle's origin inside the other, or the
            // point where one's left edge crosses the other's top edge. When none of the four
            // cases holds, there is no overlap.
            if (rect.containsPoint(this.x, this.y)) {
                into.x = this.x;
                into.y = this.y;
            } else if (this.containsPoint(rect.x, rect.y)) {
                into.x = rect.x;
                into.y = rect.y;
            } else if (this.x <= rect.x && rect.x <= this.x + this.getWidth() && rect.y <= this.y && this.y <= rect.y + rect.getHeight()) {
                into.x = rect.x;
                into.y = this.y;
            } else {
                if (!(this.y <= rect.y) || !(rect.y <= this.y + this.getHeight()) || !(rect.x <= this.x) || !(this.x <= rect.x + rect.getWidth())) {
                    return null;
                }

                into.x = this.x;
                into.y = rect.y;
            }

            // Finds the bottom-right corner the same way and derives width and height from it.
            // Example: this (0,0,10,10) and rect (5,5,10,10) give corner (5,5), and this's far
            // corner (10,10) lies in rect, so the result is (5,5,5,5).
            if (rect.containsPoint(this.x + this.getWidth(), this.y + this.getHeight())) {
                into.setWidth(this.x + this.getWidth() - into.x);
                into.setHeight(this.y + this.getHeight() - into.y);
                // A zero or negative size is raised to 1, so rectangles that only touch give a
                // one-unit sliver: this (0,0,10,10) with rect (10,0,10,10) gives (10,0,1,10).
                into.setWidth(into.getWidth() > 0.0F ? into.getWidth() : 1.0F);
                into.setHeight(into.getHeight() > 0.0F ? into.getHeight() : 1.0F);
                return into;
            } else if (this.containsPoint(rect.x + rect.getWidth(), rect.y + rect.getHeight())) {
                into.setWidth(rect.x + rect.getWidth() - into.x);
                into.setHeight(rect.y + rect.getHeight() - into.y);
                into.setWidth(into.getWidth() > 0.0F ? into.getWidth() : 1.0F);
                into.setHeight(into.getHeight() > 0.0F ? into.getHeight() : 1.0F);
                return into;
            } else if (this.x <= rect.x + rect.getWidth() && rect.x + rect.getWidth() <= this.x + this.getWidth() && rect.y <= this.y + this.getHeight() && this.y + this.getHeight() <= rect.y + rect.getHeight()) {
                into.setWidth(rect.x + rect.getWidth() - into.x);
                into.setHeight(this.y + this.getHeight() - into.y);
                into.setWidth(into.getWidth() > 0.0F ? into.getWidth() : 1.0F);
                into.setHeight(into.getHeight() > 0.0F ? into.getHeight() : 1.0F);
                return into;
            } else if (this.y <= rect.y + rect.getHeight() && rect.y + rect.getHeight() <= this.y + this.getHeight() && rect.x <= this.x + this.getWidth() && this.x + this.getWidth() <= rect.x + rect.getWidth()) {
                into.setWidth(this.x + this.getWidth() - into.x);
                into.setHeight(rect.y + rect.getHeight() - into.y);
                into.setWidth(into.getWidth() > 0.0F ? into.getWidth() : 1.0F);
                into.setHeight(into.getHeight() > 0.0F ? into.getHeight() : 1.0F);
                return into;
            } else {
                return null;
            }
        }
    }

    public final void setBounds(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.setWidth(width);
        this.setHeight(height);
    }

    public final void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public final void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public void setHeight(float v) {
        this.height = v;
    }

    public void setWidth(float v) {
        this.width = v;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final void setY(float y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "x=" + this.x + ", y=" + this.y + ", width=" + this.getWidth() + ", height=" + this.getHeight();
    }

    public Rect2(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.setWidth(width);
        this.setHeight(height);
    }
}
