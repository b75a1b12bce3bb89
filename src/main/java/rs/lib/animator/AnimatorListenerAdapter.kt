package rs.lib.animator

/**
 * A listener that hears nothing until a subclass overrides what it wants.
 */
abstract class AnimatorListenerAdapter : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
