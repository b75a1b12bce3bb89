/*
 * Pairs a millisecond timestamp with a point, one entry of the touch tracker's history.
 */
package yo.app.football;

import rs.lib.mp.display.Point2;

public class TimedPoint {
	public long time;
	public Point2 point;
	
	public TimedPoint(long t, Point2 p) {
		time = t;
		point = p;
	}
}
