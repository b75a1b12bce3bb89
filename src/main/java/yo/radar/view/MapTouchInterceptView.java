/*
 * Turns a touch that starts on a spot accepted by hitTest, and ends without moving past the system
 * touch slop, into a dispatch on clickSignal. A down event asks hitTest and records the start
 * point, a move that strays too far clears that state, and an up event fires the signal while the
 * state is still set. onInterceptTouchEvent returns false on every path, so the children under the
 * overlay still receive the whole gesture.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function1;

import app.event.Signal;
import app.radar.log.RadarLog;

import rs.lib.mp.display.Point2;

/**
 * Transparent overlay that watches touches on their way to the map below and reports tile clicks.
 * It never intercepts the touches itself.
 */
public final class MapTouchInterceptView extends FrameLayout {

    public static final Companion Companion = new Companion();

    private static final String TAG = "YoRadar::MapTouchInterceptView";

    /**
     * Scaled distance in pixels, read once in the constructor, that the pointer may travel from
     * downPoint on either axis before a pending click is dropped.
     */
    private int touchSlop;
    /**
     * Set only on a down event that hitTest accepted; the move branch requires it to be non-null
     * whenever intercepting is true.
     */
    private Point2 downPoint;
    private boolean intercepting;

    /**
     * Asked on each down event whether the touch starts on a tile; while it is null, down events
     * leave the state untouched.
     */
    public Function1<? super MotionEvent, Boolean> hitTest;
    public Signal<MotionEvent> clickSignal = new Signal<>();


    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTouchSlop();
    }

    private void initTouchSlop() {
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
    }

    private void resetInterception() {
        RadarLog.debug(TAG, "resetInterceptionStatus");

        intercepting = false;
        downPoint = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clears the click handlers when the view leaves the window.
        clickSignal.removeAll();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (hitTest != null) {
                    Boolean hit = hitTest.invoke(event);
                    // A non-null answer replaces the interception state, a null one leaves it as it was
                    if (hit != null && (intercepting = hit)) {
                        downPoint = new Point2(event.getX(), event.getY());
                        RadarLog.debug(TAG, "onInterceptTouchEvent: tile hit");
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!intercepting) {
                    break;
                }

                if (downPoint == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                float dx = Math.abs(event.getX() - downPoint.x);
                float dy = Math.abs(event.getY() - downPoint.y);

                // With a slop of 16 px and a down at (100, 100), a move to (110, 117) gives dx 10
                // and dy 17; dy reaches the slop, so the pending click is cancelled and the up
                // event dispatches nothing.
                if (dx >= touchSlop || dy >= touchSlop) {
                    RadarLog.debug(TAG, "onTouch: tile touch cancel");
                    resetInterception();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!intercepting) {
                    break;
                }
                RadarLog.debug(TAG, "onTouch: tile click performed");
                // The up event is only reported here; the return below still passes it on to the
                // map like every other event.
                clickSignal.dispatch(event);
        }

        return false;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
