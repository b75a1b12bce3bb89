/*
 * Moves a target's x and y together with two float tweens, each starting from the target's current
 * value.
 */
package app.animation.property;

public class PointAnimator extends FractionAnimator {

    private FloatPropertyTween xAnimator;
    private FloatPropertyTween yAnimator;

    public PointAnimator(Object target) {
        this.xAnimator = new FloatPropertyTween(target, "x");
        this.yAnimator = new FloatPropertyTween(target, "y");
    }

    @Override
    protected void applyFraction(float fraction) {
        // Both tweens get the same fraction, so x and y reach their ends together.
        xAnimator.animate(fraction);
        yAnimator.animate(fraction);
    }

    public void setEnd(float x, float y) {
        this.xAnimator.setEnd(x);
        this.yAnimator.setEnd(y);
    }

    public void setStart(float x, float y) {
        this.xAnimator.setStart(x);
        this.yAnimator.setStart(y);
    }
}
