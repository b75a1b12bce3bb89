package rs.lib.animator;

import android.animation.TimeInterpolator;

import java.util.ArrayList;

import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * Runs an animation frame by frame (about 60 frames a second) on the thread that starts it,
 * telling listeners of start, end and cancel as android.animation does: a cancel is followed by
 * an end.
 */
public abstract class Animator {
    public interface AnimatorListener {
        void onAnimationStart(Animator animation);

        void onAnimationEnd(Animator animation);

        void onAnimationCancel(Animator animation);

        void onAnimationRepeat(Animator animation);
    }

    private final ArrayList<AnimatorListener> listeners = new ArrayList<>();
    private final MinuteTimer frames = new MinuteTimer(16L);
    private final EventListener<Event> onFrame = e -> frame();
    private long duration = 300L;
    private long startMs;
    private TimeInterpolator interpolator;
    private boolean isRunning;

    protected Animator() {
        this.frames.onTick.addListener(this.onFrame);
    }

    /**
     * Called once when the animation starts, to read where it starts from.
     */
    protected abstract void doStart();

    /**
     * Applies the animated value at fraction (0 at the start, 1 at the end, after the interpolator).
     */
    protected abstract void apply(float fraction);

    public void addListener(AnimatorListener listener) {
        this.listeners.add(listener);
    }

    public void removeAllListeners() {
        this.listeners.clear();
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public boolean isRunning() {
        return this.isRunning;
    }

    public void start() {
        if (this.isRunning) cancel();
        doStart();
        this.isRunning = true;
        this.startMs = System.currentTimeMillis();
        for (AnimatorListener l : new ArrayList<>(this.listeners)) l.onAnimationStart(this);
        if (this.duration <= 0) {
            end();
            return;
        }
        this.frames.start();
    }

    private void frame() {
        float t = Math.min(1f, (System.currentTimeMillis() - this.startMs) / (float) this.duration);
        if (t >= 1f) {
            end();
            return;
        }
        apply(this.interpolator != null ? this.interpolator.getInterpolation(t) : t);
    }

    /**
     * Stops where the animation is.
     */
    public void cancel() {
        if (!this.isRunning) return;
        this.frames.stop();
        for (AnimatorListener l : new ArrayList<>(this.listeners)) l.onAnimationCancel(this);
        finish();
    }

    /**
     * Jumps to the end value.
     */
    public void end() {
        if (!this.isRunning) return;
        this.frames.stop();
        apply(1f);
        finish();
    }

    private void finish() {
        this.isRunning = false;
        for (AnimatorListener l : new ArrayList<>(this.listeners)) l.onAnimationEnd(this);
    }
}
