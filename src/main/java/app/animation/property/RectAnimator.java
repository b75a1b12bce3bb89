/*
 * Animates a target's x, y, width and height with four float tweens, each starting from the
 * target's current value and all driven by one interpolated fraction per frame.
 */
package app.animation.property;

public class RectAnimator extends FractionAnimator {

    private FloatPropertyTween xAnimator;
    private FloatPropertyTween yAnimator;
    private FloatPropertyTween widthAnimator;
    private FloatPropertyTween heightAnimator;

    public RectAnimator(Object target) {
        this.xAnimator = new FloatPropertyTween(target, "x");
        this.yAnimator = new FloatPropertyTween(target, "y");
        this.widthAnimator = new FloatPropertyTween(target, "width");
        this.heightAnimator = new FloatPropertyTween(target, "height");
    }

    @Override
    protected void applyFraction(float fraction) {
        this.xAnimator.animate(fraction);
        this.yAnimator.animate(fraction);
        this.widthAnimator.animate(fraction);
        this.heightAnimator.animate(fraction);
    }

    /**
     * The third and fourth arguments, r and b, become the width and height ends as given, with
     * nothing subtracted from them.
     */
    public void setEnd(float x, float y, float r, float b) {
        this.xAnimator.setEnd(x);
        this.yAnimator.setEnd(y);
        this.widthAnimator.setEnd(r);
        this.heightAnimator.setEnd(b);
    }

    /**
     * Same mapping as setEnd: r feeds width and b feeds height.
     */
    public void setStart(float x, float y, float r, float b) {
        this.xAnimator.setStart(x);
        this.yAnimator.setStart(y);
        this.widthAnimator.setStart(r);
        this.heightAnimator.setStart(b);
    }
}
