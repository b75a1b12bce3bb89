/*
 * Models a line segment between two mutable Point2 endpoints and derives its dx, dy, length and
 * angle from them on each call. Moving an endpoint therefore changes every derived value. The
 * constructor replaces NaN coordinates with 0, while setStart and setEnd write values straight
 * into the existing points without that check.
 */
package app.geometry;

import rs.lib.mp.display.Point2;

public class Segment {
   public Point2 end;
   public Point2 start;

   public Segment(float startX, float startY, float endX, float endY) {
      float safeStartX = startX;
      if (Float.isNaN(startX)) {
         safeStartX = 0.0F;
      }

      float safeStartY = startY;
      if (Float.isNaN(startY)) {
         safeStartY = 0.0F;
      }

      float safeEndX = endX;
      if (Float.isNaN(endX)) {
         safeEndX = 0.0F;
      }

      float safeEndY = endY;
      if (Float.isNaN(endY)) {
         safeEndY = 0.0F;
      }

      this.start = new Point2(safeStartX, safeStartY);
      this.end = new Point2(safeEndX, safeEndY);
   }

   // Angle in degrees.
   public float getAngle() {
      float dx = this.getDx();
      float dy = this.getDy();
      float length = this.getLength();
      // Scaling both arguments by length leaves atan2 unchanged for a nonzero length, e.g. dx=1,
      // dy=1 gives 45; a zero-length segment gives NaN because 0/0 is NaN.
      return (float)(Math.atan2(dy / length, dx / length) * 180.0D / Math.PI);
   }

   public float getDx() {
      return this.end.x - this.start.x;
   }

   public float getDy() {
      return this.end.y - this.start.y;
   }

   public float getLength() {
      float dx = this.getDx();
      float dy = this.getDy();
      return (float)Math.sqrt(dx * dx + dy * dy);
   }

   public void setEnd(float x, float y) {
      // Writes into the current Point2 rather than replacing it, so any code holding a reference
      // to end sees the new values.
      Point2 point = this.end;
      point.x = x;
      point.y = y;
   }

   public void setStart(float x, float y) {
      Point2 point = this.start;
      point.x = x;
      point.y = y;
   }

   public String toString() {
      return "start=" + this.start + ", end=" + this.end;
   }
}
