/*
 * Tracks the shoe sprite and estimates its velocity from recent touch positions. Each setPosition
 * stores a timestamped point, moves the sprite and recomputes velocity from points newer than 150
 * ms, in the same units BallPhysics uses for the ball.
 */
package yo.app.football;

import app.gl.TextureSprite;
import java.util.ArrayList;
import rs.lib.mp.display.Point2;

public class TouchVelocityTracker {
	public float velocityX;
	public boolean active;
	private float lastX;
	private float lastY;
	private Point2 velocity;
	private ArrayList<TimedPoint> history;
	private TextureSprite image;
	private FootballGame game;
	
	public TouchVelocityTracker(FootballGame g, TextureSprite shoeImage) {
		velocityX = 0.0F;
		active = true;
		lastX = 0.0F;
		lastY = 0.0F;
		velocity = new Point2();
		history = new ArrayList();
		game = g;
		image = shoeImage;
	}
	
	public TextureSprite getImage() {
		return image;
	}
	
	public Point2 getVelocity() {
		return velocity;
	}
	
	public float getLastX() {
		return lastX;
	}
	
	public float getLastY() {
		return lastY;
	}
	
	public void setPosition(float x, float y) {
		lastX = x;
		lastY = y;
		long t = System.currentTimeMillis();
		TimedPoint point = new TimedPoint(t, new Point2(x, y));
		history.add(point);
		image.setX(x);
		image.setY(y);
		updateVelocity();
	}
	
	public void updateVelocity() {
		long deadline = System.currentTimeMillis();
		while ((history.size() != 0) && (deadline - history.get(0).time >= 150L)) {
			history.remove(0);
		}
		float vx = 0.0F;
		float vy = 0.0F;
		if (history.size() != 0) {
			float dx = 0.0F;
			float dy = 0.0F;
			long dt = 0L;
			TimedPoint p0 = null;
			for (int i = 0; i < history.size(); i++) {
				TimedPoint p = history.get(i);
				if (p0 != null) {
					dx += p.point.x - p0.point.x;
					dy += p.point.y - p0.point.y;
					dt += p.time - p0.time;
				}
				p0 = p;
			}
			// The consecutive deltas sum to the last point minus the first; spans under 20 ms,
			// including a single point, report zero velocity.
			if (dt < 20L) {
				velocity.x = 0.0F;
				velocity.y = 0.0F;
				return;
			}
			vx = dx / (float)dt;
			vy = dy / (float)dt;
		}
		// Converts pixels per millisecond into ball units: with game.scale 1, 100 px over 100 ms
		// gives 1 times 5 = 5.
		float speed = 1000.0F/(200.0F*game.scale);
		velocity.x = (vx * speed);
		velocity.y = (vy * speed);
	}
}
