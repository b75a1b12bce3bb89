/*
 * Each call returns a new Android accelerate-then-decelerate time interpolator that can be passed
 * to an animator.
 */
package rs.lib.animator;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

public final class Interpolators {
    private Interpolators() {
    }

    /**
     * Slow at both ends.
     */
    public static TimeInterpolator createDefault() {
        return new AccelerateDecelerateInterpolator();
    }
}
