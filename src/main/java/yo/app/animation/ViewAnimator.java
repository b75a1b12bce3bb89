/*
 * Runs show, hide and attention animations on a single view held through a weak reference, and
 * reports their ends through hiddenSignal and shownSignal. The boolean active is shared by all of
 * them. fadeIn, fadeOutHide and startPulse set it, only stop clears it, and the listeners check it
 * so that after a stop the pending visibility changes and pulse repeats do nothing. stop also
 * clears the view's running animation and then stops each child. Apart from startPulse and stop,
 * the instance methods use the view without a null check, so the view must still be alive when
 * they are called.
 */
package yo.app.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.core.DebugLog;
import app.event.Signal;
import yo.app.R;

/**
 * Collapses, slides in, fades and pulses a view.
 */
public class ViewAnimator {
	private ValueAnimator pulseAnimator;
	/**
	 * Milliseconds, used by fadeIn and fadeOutHide, while the static fadeOut uses its own 500.
	 */
	private long fadeDuration = 200;

    /**
     * Milliseconds for the slide in expand, changed through setExpandDuration.
     */
    private long expandDuration = 300;
    /**
     * Weak, so this helper never keeps a detached view alive, and get() returns null once the view
     * is collected.
     */
    private WeakReference<View> viewRef;
	public Signal hiddenSignal = new Signal();
	public Signal shownSignal = new Signal();
    private List<ViewAnimator> children = new ArrayList<ViewAnimator>();
    private boolean active;

    public ViewAnimator(View view) {
        viewRef = new WeakReference<View>(view);
    }


    /**
     * Static, so it touches neither active nor any signal. After 500 ms of linear fade the view
     * becomes GONE and drops out of layout.
     */
    public static void fadeOut(final View view) {
        Animation a = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
        a.setDuration(500);
        a.setInterpolator(new LinearInterpolator());
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        view.startAnimation(a);
    }

    private void expandView(final View view) {
        // Reads the laid-out height, which is 0 before the first layout pass; then the method
        // logs, returns early and dispatches no signal.
        final int targetHeight = view.getHeight();

        if (targetHeight == 0) {
            DebugLog.logFormattedTagged("AnimationHelper::", "expandView. Nothing to expand. Height is zero for %s", view);

            return;
        }

        // The view starts shifted up by its full height and moves to its own place; for example, a
        // 120-pixel view slides down 120 pixels. Only drawing moves and layout is untouched.
        TranslateAnimation a = new TranslateAnimation(0, 0, -targetHeight, 0);
        a.setDuration(expandDuration);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hiddenSignal.dispatch(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(a);
    }

    /**
     * Animates the real layout height from its current value to 0 over 200 ms, so neighbouring
     * views reflow as it shrinks.
     */
    public void collapse() {
        final View v = viewRef.get();
        final int initialHeight = v.getHeight();

        ValueAnimator va = ValueAnimator.ofInt(initialHeight, 0);
        va.addUpdateListener(animation -> {
            int newHeight = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams lp = v.getLayoutParams();

            lp.height = newHeight;
            v.setLayoutParams(lp);
        });

        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hides the view first, then restores the original height, so it is gone from
                // layout but has its full size when shown again. hiddenSignal fires last.
                v.setVisibility(View.GONE);
                ViewGroup.LayoutParams lp = v.getLayoutParams();

                lp.height = initialHeight;
                v.setLayoutParams(lp);
                hiddenSignal.dispatch(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        va.setDuration(200);
        va.start();
    }

    public void expand() {
        View view = viewRef.get();

        expandView(view);
    }

    public void fadeIn() {
        final View view = viewRef.get();

        Animation a = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);

        a.setDuration(fadeDuration);
        a.setInterpolator(new LinearInterpolator());
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                hiddenSignal.dispatch(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                // If stop() runs before the animation starts, the view stays invisible and no
                // shownSignal is sent.
                if (!active) return;
                view.setVisibility(View.VISIBLE);
                shownSignal.dispatch(null);
            }
        });
        // INVISIBLE rather than GONE keeps the view's space while the fade is pending, and the
        // start listener makes it visible again.
        view.setVisibility(View.INVISIBLE);
        active = true;
        view.startAnimation(a);
    }

    public void fadeOutHide() {
        final View view = viewRef.get();

        Animation a = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
        a.setDuration(fadeDuration);
        a.setInterpolator(new LinearInterpolator());
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // If stop() ran during the fade, the view stays visible and no hiddenSignal is
                // sent.
                if (!active) return;
                view.setVisibility(View.INVISIBLE);
                hiddenSignal.dispatch(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        active = true;
        view.startAnimation(a);
    }

    public void setExpandDuration(long expandDuration) {
        this.expandDuration = expandDuration;
    }

    public void startPulse() {
        final View view = viewRef.get();

        if (view == null) {
            return;
        }

        // Because only stop clears active, this also refuses to pulse after a fade until stop has
        // been called.
        if (active) {

            return;
        }

        Context context = view.getContext();
        final Animation scaleUp = AnimationUtils.loadAnimation(context, R.anim.scale_up);
        scaleUp.setInterpolator(new AccelerateInterpolator());

        final Animation scaleDown = AnimationUtils.loadAnimation(context, R.anim.scale_down);
        scaleUp.setInterpolator(new DecelerateInterpolator());

        // scaleUp and scaleDown start each other when they end, forming a loop that lasts while
        // active is true.
        scaleUp.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setAnimation(scaleDown);
                scaleDown.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        scaleDown.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // The loop's exit: when a scale-down ends with active false, hiddenSignal is sent
                // instead of a restart.
                if (!active) {

                    hiddenSignal.dispatch(null);
                    return;
                }
                view.setAnimation(scaleUp);
                scaleUp.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        view.setAnimation(scaleUp);
        active = true;
        scaleUp.start();
    }

    public void stop() {
        debug("stop");
        active = false;

        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }

        View view = viewRef.get();
        if (view != null) {
            // Drops whatever animation is attached, whether a pulse step or a fade.
            view.clearAnimation();
        }

        // Children are stopped after this view, and each clears its own flag and animation.
        for (ViewAnimator child : children) {
            child.stop();
        }

    }

    private void debug(String text, Object... args) {
    }
}
