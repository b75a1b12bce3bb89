/*
 * Scales a view between 1 and a given amount as a progress value moves between 0 and 1, and when
 * fadeEnabled also moves its alpha between restAlpha and 1. animate() picks 1 for selected and 0
 * otherwise. It either jumps straight there or runs a TimeAnimator that moves from the current
 * progress over durationMs along an accelerate-decelerate curve. Each call ends the previous tick
 * animation and cancels any alpha animation, so a reversal starts from wherever the last one
 * stopped.
 */
package yo.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class ScaleAnimator implements TimeAnimator.TimeListener {
	public boolean fadeEnabled = false;
	public float restAlpha = 0.8f;
	private final int durationMs;
	private final View view;
	private float startProgress;
	private float progressDelta;
	private final float scaleAmount;
	private float currentProgress = 0f;
	private final TimeAnimator timeAnimator = new TimeAnimator();
	private ViewPropertyAnimator animator;
	private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

	public ScaleAnimator(View v, float amount, int durationMs) {
		view = v;
		this.durationMs = durationMs;
		// Stored as the extra scale above 1. Example: amount 1.2 gives 0.2, so progress 0.5 yields
		// scale 1.1.
		scaleAmount = amount - 1;
		timeAnimator.setTimeListener(this);
	}

	private void cancelAnimation() {
		timeAnimator.end();
	}

	public void animate(boolean isSelected, boolean immediate) {

		cancelAnimation();

		float targetProgress = isSelected ? 1f : 0f;
		// Example: with restAlpha 0.8, selected gives 1.0 and unselected gives 0.8.
		float targetAlpha = restAlpha + (1f - restAlpha) * targetProgress;
		if (animator != null) animator.cancel();
		if (immediate) {
			setProgress(targetProgress);
			if (fadeEnabled) view.setAlpha(targetAlpha);
		} else {
			// Nothing runs when progress is already at the target.
			if (currentProgress != targetProgress) {
				startProgress = currentProgress;
				// Example: going from 0.3 to 0 gives a delta of -0.3, yet the run still takes the
				// full durationMs.
				progressDelta = targetProgress - currentProgress;
				timeAnimator.start();
				if (fadeEnabled) {
					animator = view.animate();
					animator.alpha(targetAlpha);
					animator.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							animator = null;
						}
					});
				}
			}
		}
	}

	public void setProgress(float progress) {
		currentProgress = progress;
		float scale;
		scale = 1f + progress * scaleAmount;
		view.setScaleX(scale);
		view.setScaleY(scale);
		if (fadeEnabled) view.setAlpha(restAlpha + progress * (1f - restAlpha));

	}

	@Override
	public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
		float fraction;
		// totalTime counts from start(); at or past durationMs the fraction is clamped to 1 and
		// ticking stops, so the last frame lands exactly on the target.
		if (totalTime >= durationMs) {
			fraction = 1f;
			timeAnimator.end();
		} else {
			// Example: durationMs 200 and totalTime 50 give 0.25 before the curve is applied.
			fraction = (float) (totalTime / (double) durationMs);
		}
		if (interpolator != null) {
			fraction = interpolator.getInterpolation(fraction);
		}
		float progress = startProgress + fraction * progressDelta;
		setProgress(progress);
	}
}
