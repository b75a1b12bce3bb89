/*
 * Flies one fading white streak along a random straight route across its owning ShootingStarBox.
 * The constructor shapes the quad with half-alpha head vertices and transparent tail vertices,
 * picks the route, rotates the quad along it, and registers with the owner. start() places the
 * star and subscribes to a 33 ms timer. Each tick moves the star by elapsed time, and finish()
 * unhooks it from the timer and the owner once it passes the route end.
 */
package yo.lib.gl.stage.sky.star;

import app.color.ColorUtil;
import app.gl.ColoredQuad;
import app.geometry.Segment;

import rs.lib.mp.FloatRange;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.RandomUtil;

public class ShootingStar extends ColoredQuad {

	private EventListener<Event> tick;
	private float myLength;
	private float mySpeed;
	private Segment myRouteSegment;
	private float myPhase;
	private ShootingStarBox myBox;
	private MinuteTimer myTimer;


	public ShootingStar(ShootingStarBox owner) {
		myLength = 150;
		mySpeed = 2000;
		myPhase = 0;

		tick = new EventListener<Event>() {

			@Override
			public void onEvent(Event event) {
				// Elapsed milliseconds times speed per second; for example, 10 ticks of 33 ms at
				// 2000 gives 0.33 s × 2000 = 660 units along the route.
				float distance = myTimer.getCurrentCount() * myTimer.getDelay() / 1000f * mySpeed;
				myPhase = distance / myRouteSegment.getLength();
				setX(myRouteSegment.start.x + myRouteSegment.getDx() * myPhase);
				setY(myRouteSegment.start.y + myRouteSegment.getDy() * myPhase);
				// The position is set before this check, so the last frame can overshoot the end
				// by up to one tick's distance.
				if (myPhase > 1)
					finish();
			}
		};

		setVertexPosition(0, -0.4f, -myLength / 2);
		setVertexPosition(1, 0.4f, -myLength / 2);
		setVertexPosition(2, -0.5f, myLength / 2);
		setVertexPosition(3, 0.5f, myLength / 2);
		int color = 0xFFffff;
		int alpha = ColorUtil.withAlpha(color, 0.5f);
		int zeroAlpha = ColorUtil.withAlpha(color, 0);
		setVertexColor24(0, alpha);
		setVertexColor24(1, alpha);
		setVertexColor24(2, zeroAlpha);
		setVertexColor24(3, zeroAlpha);

		myBox = owner;
		myTimer = new MinuteTimer(33);
		myRouteSegment = randomiseRouteSegment();
		// Converts degrees to radians; the extra 90 degrees turns the quad's long y axis onto the
		// route direction.
		float angle = (float)(myRouteSegment.getAngle()  + 90) / 180;
		setRotation((float)(angle * Math.PI));
		owner.addChild(this);
		owner.starAdded(this);
	}

	private Segment randomiseRouteSegment () {

		float startAngle = RandomUtil.randomFloatInRangeUnseeded(new FloatRange(20f, 70f));
		float x0 = (float)(Math.random() * myBox.getWidth());
		float x1;
		if (x0 > myBox.getWidth() / 2) {
			// mirror the angle so that the star flies towards the left edge
			startAngle = startAngle + (90 - startAngle) * 2;
			x1 = 0;
		} else
			x1 = myBox.getWidth();

		float tan = (float)Math.tan(startAngle * Math.PI / 180);
		float y0 = 0;
		float y1 = myBox.getHeight();
		float dy = (x1 - x0) * tan;
		// the route ends at the side edge when it is reached above the bottom, otherwise at the bottom
		if (tan == 0 || Math.abs(dy) < myBox.getHeight()) {
			y1 = y0 + dy;
		} else {
			// The bottom edge comes first, so x is recomputed where y reaches the box height.
			x1 = x0 + (y1 - y0) * (1 / tan);
		}

		Segment seg = new Segment(x0, y0, x1, y1);

		return seg;
	}

	public void finish() {
		// The timer stops and the listener is removed before detaching, so no later tick moves a
		// removed star.
		myTimer.stop();
		myTimer.onTick.removeListener(tick);
		myBox.removeChild(this);
		myBox.starRemoved(this);
	}

	public void start() {
		// Positions the star from the timer's current count before the first tick, so it does not
		// draw at its default position.
		tick.onEvent(null);
		myTimer.onTick.addListener(tick);
		myTimer.start();
	}

}
