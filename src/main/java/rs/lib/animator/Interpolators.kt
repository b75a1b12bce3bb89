package rs.lib.animator

import android.animation.TimeInterpolator
import android.view.animation.AccelerateDecelerateInterpolator

object Interpolators {
    /**
     * Eases in and out.
     */
    @JvmStatic
    fun createDefault(): TimeInterpolator = AccelerateDecelerateInterpolator()
}
