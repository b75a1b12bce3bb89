/*
 * Turns a drag into decaying motion along one axis. onDragStart and onDragMove record each move's
 * position change and elapsed time. release averages the moves from the last 150 ms into a
 * velocity, clamps it and starts a ticker. Each tick replays the elapsed time as whole frames,
 * shrinking velocity by 5% per frame and dispatching each frame's displacement through
 * velocityEvent until the speed drops below the stop threshold.
 */
package app.input.inertia;

import java.util.ArrayList;

import app.core.DeviceProfile;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.math.MathKt;
import rs.lib.gl.button.TouchPoint;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import app.event.Signal;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.util.CommonUtils;

public final class InertiaTracker {
  private long lastTime;
  private float velocity;
  private final float stopThreshold = 0.0001f;
  private final float maxVelocity = 0.1f;
  private Signal<InertiaEvent> velocityEvent = new Signal<>(false, 1, null);
  private ArrayList<TouchPoint> dragQueue;
  private boolean horizontal = true;
  private String direction;
  private MinuteTimer ticker;
  private final EventListener<Event> tickListener = event -> bind(this, event);

  public InertiaTracker() {
    lastTime = -1L;
    direction = "horizontal";
    ticker = new MinuteTimer(16L);
    ticker.onTick.addListener(tickListener);
  }

  public static final void bind(InertiaTracker tracker, Event event) {
    tracker.advance(event);
  }

  private final void advance(Event event) {
    long now = System.currentTimeMillis();
    long deltaTime = now - lastTime;
    lastTime = now;
    // Catches up on missed frames: 33 ms since the last tick, at 16.67 ms a frame, rounds to 2
    // steps; under 8 ms rounds to 0 and dispatches nothing.
    float frameDuration = 1000 / 60.0f;
    int steps = MathKt.roundToInt(deltaTime / frameDuration);

    for (int l = 0; l < steps; l++) {
      // velocity was divided by dpi in computeVelocity, so multiplying by dpi and the frame length
      // turns it back into a position change for this frame.
      float d = velocity * DeviceProfile.dpi * frameDuration;

      velocity = velocity * 0.95f;

      // From the 0.1 cap, decay by 0.95 per frame falls under 0.0001 after 135 frames; the
      // displacement computed on that frame is not dispatched.
      if (Math.abs(velocity) < stopThreshold) {
        ticker.stop();
        return;
      }

      InertiaEvent e = new InertiaEvent(d);
      velocityEvent.dispatch(e);
    }

  }

  public final void dispose() {
    ticker.onTick.removeListener(tickListener);
    ticker.stop();
  }

  public final float computeVelocity() {
    long now = System.currentTimeMillis();

    // Discards moves older than 150 ms from the front; times rise along the queue, so the first
    // recent point ends the trimming.
    while (dragQueue.size() != 0 && (now - dragQueue.get(0).getTime()) >= 150L) {
      dragQueue.remove(0);
    }

    if (dragQueue.size() == 0) {
      return 0;
    }

    long sumDeltaTime = 0;
    long sumDelta = 0;
    int queueSize = dragQueue.size();

    for (int i = 0; i < queueSize; ++i) {
      TouchPoint point = dragQueue.get(i);
      // Each moved point holds its position change in x and elapsed milliseconds in y, as
      // onDragMove stored them; both are truncated to whole numbers.
      sumDelta += (long) point.getX();
      sumDeltaTime += (long) point.getY();
    }

    // Less than 20 ms of recent movement counts as no fling.
    if (sumDeltaTime < 20) {
      return 0;
    }


    return (((float) sumDelta / DeviceProfile.dpi)) / sumDeltaTime;
  }

  public final Signal<InertiaEvent> getVelocityEvent() {
    return this.velocityEvent;
  }

  public final void setDirection(String value) {
    if (CommonUtils.safeEquals(direction, value)) {
      return;
    }
    direction = value;
    // Any direction other than "vertical" tracks the x axis.
    horizontal = !CommonUtils.safeEquals(value, "vertical");
  }

  public final void release() {
    if (dragQueue == null) {
      return;
    }
    velocity = this.computeVelocity();
    // Velocity is capped to maxVelocity in both directions.
    if (velocity > maxVelocity) {
      velocity = maxVelocity;
    } else if (velocity < -maxVelocity) {
      velocity = -maxVelocity;
    }
    // Resetting lastTime here makes the first tick measure from release, not from an earlier run.
    lastTime = System.currentTimeMillis();
    ticker.start();
  }

  public final void stop() {
    velocity = 0;
    ticker.stop();
  }

  public final void onDragStart(RsEvent e) {
    // In vertical mode the coordinates are swapped, so x always holds the tracked axis.
    Point2 point = new Point2(horizontal ? e.getLocalX() : e.getLocalY(), horizontal ? e.getLocalY() : e.getLocalX());
    long time = System.currentTimeMillis();
    ArrayList<TouchPoint> queue = new ArrayList<>();
    queue.add(new TouchPoint(time, point));
    dragQueue = queue;
  }

  public final void onDragMove(RsEvent e) {
    ArrayList<TouchPoint> queue = this.dragQueue;
    if (queue == null) {
      return;
    }
    long time = System.currentTimeMillis();
    Point2 point = new Point2(horizontal ? e.getLocalX() : e.getLocalY(), horizontal ? e.getLocalY() : e.getLocalX());
    TouchPoint tpoint = new TouchPoint(time, point);
    // onDragStart adds one point, so a previous point exists whenever the queue is set.
    TouchPoint lastPoint = queue.get(queue.size() - 1);
    tpoint.setX(point.x - lastPoint.getPoint().x);
    tpoint.setY(time - lastPoint.getTime());
    queue.add(tpoint);
  }

  public final void onPause() {
  }

  public final void onResume() {
  }

  // Function reference to tick; instances compare equal, so a new one removes the listener added earlier
  private static final class TickReference extends FunctionReferenceImpl implements Function1 {
    TickReference(InertiaTracker tracker) {
      super(1, tracker, InertiaTracker.class, "tick", "tick(Lrs/lib/mp/event/Event;)V", 0);
    }

    @Override
    public Object invoke(Object event) {
      bind((InertiaTracker) receiver, (Event) event);
      return Unit.INSTANCE;
    }
  }

  public static final class InertiaEvent extends Event {
    private float velocity;

    public InertiaEvent(float velocity) {
      super("inertia");
      this.velocity = velocity;
    }

    public final float getChange() {
      return velocity;
    }
  }
}
