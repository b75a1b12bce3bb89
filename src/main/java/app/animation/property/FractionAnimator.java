package app.animation.property;

import android.view.animation.Interpolator;

/**
 * Base for animators driven by a fraction; subclasses map the fraction onto a target, optionally
 * shaped by the interpolator first.
 */
public abstract class FractionAnimator {
    protected Interpolator interpolator;

    /**
     * @param fraction Raw fraction, passed through the interpolator if one is set
     */
    public void animate(float fraction) {
        // With no interpolator the raw fraction is applied unchanged.
        if (this.interpolator != null) {
            fraction = this.interpolator.getInterpolation(fraction);
        }
        applyFraction(fraction);
    }

    /**
     * @param fraction Interpolated (or not) fraction
     */
    protected abstract void applyFraction (float fraction);
}
