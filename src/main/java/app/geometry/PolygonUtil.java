/*
 * Provides a stateless point-in-polygon test over interleaved coordinates, which Polygon.contains
 * delegates to.
 */
package app.geometry;

public class PolygonUtil {
   // Ray casting test; coords holds interleaved x,y pairs of the polygon vertices.
   public static boolean containsPoint(double x, double y, double[] coords) {
      boolean initial = false;
      int pointCount = (int)((float)coords.length / 2.0F);
      // Starting previous at the last vertex makes the first edge tested the closing one, from the
      // last vertex back to the first.
      int previous = pointCount - 1;
      int current = 0;

      boolean inside;
      int next;
      for(inside = initial; current < pointCount; previous = next) {
         int xIndex = current * 2;
         int yIndex = xIndex + 1;
         // An edge counts only when one end lies strictly below y and the other at or above it, so
         // a vertex on the ray is counted once and horizontal edges are skipped; edges wholly
         // right of x are skipped too.
         if ((coords[yIndex] < y && coords[previous * 2 + 1] >= y || coords[previous * 2 + 1] < y && coords[yIndex] >= y) && (coords[xIndex] <= x || coords[previous * 2] <= x)) {
            double currentX = coords[xIndex];
            double dy = y - coords[yIndex];
            int previousXIndex = previous * 2;
            double previousX = coords[previousXIndex];
            double edgeDy = coords[previousXIndex + 1] - coords[yIndex];
            // x where the edge meets the horizontal line through y; edgeDy cannot be zero because
            // the edge straddles y. For edge (0,0)-(0,10) and point (5,5) the crossing is at 0,
            // left of 5, so inside flips.
            if (currentX + dy / edgeDy * (previousX - currentX) < x) {
               inside = inside ^ true;
            }
         }

         // next takes the pre-increment index, so previous becomes the vertex just handled.
         next = current++;
      }

      return inside;
   }
}
