/*
 * Stores a polygon as a flat array of interleaved x,y vertex coordinates and answers two queries
 * on it. getBounds builds an axis-aligned float rectangle on its first call and keeps it in a
 * field. Every later call returns that same object without rereading coords. contains hands the
 * array to PolygonUtil's ray-casting test.
 */
package app.geometry;

import rs.lib.mp.display.Rect2;

public class Polygon {
   /**
    * Null until getBounds runs, and still null after it when coords holds fewer than two values.
    */
   private Rect2 bounds = null;
   public double[] coords;

   public Polygon(double[] coords) {
      this.coords = coords;
   }

   public Rect2 getBounds() {
      if (this.bounds == null) {
         // Vertex count; an odd trailing value is ignored, so a length of 7 gives 3 points.
         int pointCount = (int)((float)this.coords.length / 2.0F);

         for(int i = 0; i < pointCount; ++i) {
            double x = this.coords[i * 2];
            double y = this.coords[i * 2 + 1];
            if (this.bounds == null) {
               // The first vertex seeds a zero-size rectangle that later vertices stretch.
               this.bounds = new Rect2((float)x, (float)y, 0.0F, 0.0F);
            } else {
               Rect2 rect;
               double edge;
               // Growing leftward keeps the right edge fixed: with x=2 and width=3 (right edge 5),
               // a point at x=1 makes width 4 and x 1.
               if (x < (double) this.bounds.getX()) {
                  rect = this.bounds;
                  edge = rect.getWidth() + this.bounds.getX();
                  rect.setWidth((float)(edge - x));
                  rect = this.bounds;
                  rect.setX((float)x);
               }

               if (y < (double) this.bounds.getY()) {
                  rect = this.bounds;
                  edge = rect.getHeight() + this.bounds.getY();
                  rect.setHeight((float)(edge - y));
                  rect = this.bounds;
                  rect.setY((float)y);
               }

               // Compared against the edges after any leftward or upward move, so growing
               // rightward or downward only changes the size.
               if (x > (double)(this.bounds.getX() + this.bounds.getWidth())) {
                  rect = this.bounds;
                  edge = (double) rect.getX();
                  rect.setWidth((float)(x - edge));
               }

               if (y > (double)(this.bounds.getY() + this.bounds.getHeight())) {
                  rect = this.bounds;
                  edge = (double) rect.getY();
                  rect.setHeight((float)(y - edge));
               }
            }
         }
      }

      // Returns null for an empty array; otherwise the cached rectangle itself, so changes made to
      // it show up in later calls.
      return this.bounds;
   }

   public boolean contains(double x, double y) {
      return PolygonUtil.containsPoint(x, y, this.coords);
   }
}
