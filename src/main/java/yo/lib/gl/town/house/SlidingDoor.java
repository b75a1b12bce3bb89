package yo.lib.gl.town.house;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * Opens and closes a door leaf by folding it toward its hinge: the leaf's width scale goes from 1
 * (closed) to the open scale (OPEN_SCALE, or the cosine of the largest swing angle) over
 * DURATION_MS while playing, at once otherwise. Pivot axis 1 hinges the leaf on its left edge, 2
 * on its right.
 */
public class SlidingDoor {
	private static final float OPEN_SCALE = 0.15f;
	private static final long DURATION_MS = 400;
	private static final long TICK_MS = 33;

	private DisplayObject myDob;
	private int myPivotAxis;
	private float myBaseX;
	private float myWidth;
	private float myOpenScale = OPEN_SCALE;
	private float myPhase = 0;
	private float myTargetPhase = 0;
	private boolean myIsPlay = false;
	private final MinuteTimer myTimer = new MinuteTimer(TICK_MS);
	private final EventListener<Event> onTick = e -> tick();

	public SlidingDoor(DisplayObject dob, int pivotAxis) {
		myPivotAxis = pivotAxis;
		myTimer.onTick.addListener(onTick);
		setDob(dob);
	}

	public int getPivotAxis() {
		return myPivotAxis;
	}

	/**
	 * How far the leaf swings open, in degrees: seen from the front, a leaf swung by angle a
	 * shows cos(a) of its width, so 90 folds it flat.
	 */
	public void setMaxAngle(float degrees) {
		myOpenScale = (float) Math.max(0, Math.cos(Math.toRadians(degrees)));
		apply();
	}

	public void setPivotAxis(int axis) {
		myPivotAxis = axis;
		apply();
	}

	public void setDob(DisplayObject dob) {
		if (myDob == dob) return;
		myDob = dob;
		if (dob != null) {
			myBaseX = dob.getX();
			myWidth = DisplayUtil.INSTANCE.getObjectWidth(dob) / Math.max(0.001f, dob.getScaleX());
		}
		apply();
	}

	public void open() {
		moveTo(1);
	}

	public void close() {
		moveTo(0);
	}

	private void moveTo(float phase) {
		myTargetPhase = phase;
		if (!myIsPlay) {
			myPhase = phase;
			apply();
		}
		validateTimer();
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
		if (!value) {
			myPhase = myTargetPhase;
			apply();
		}
		validateTimer();
	}

	private void validateTimer() {
		boolean run = myIsPlay && myPhase != myTargetPhase;
		if (run) myTimer.start();
		else myTimer.stop();
	}

	private void tick() {
		float step = (float) TICK_MS / DURATION_MS;
		if (myPhase < myTargetPhase) myPhase = Math.min(myTargetPhase, myPhase + step);
		else myPhase = Math.max(myTargetPhase, myPhase - step);
		apply();
		validateTimer();
	}

	private void apply() {
		if (myDob == null) return;
		float scale = 1 - (1 - myOpenScale) * myPhase;
		myDob.setScaleX(scale);
		// Hinged on the right, the leaf keeps its right edge in place.
		if (myPivotAxis == 2) myDob.setX(myBaseX + (1 - scale) * myWidth);
	}

	public void dispose() {
		myTimer.stop();
		myTimer.onTick.removeListener(onTick);
		myDob = null;
	}
}
