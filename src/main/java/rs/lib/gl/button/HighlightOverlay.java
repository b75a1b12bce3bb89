/*
 * Draws a colored, fading layer through one child image, a ColoredQuad by default. Color and alpha
 * are resolved in order from explicit values, then theme keys read through the stage's ViewHost,
 * then white and fully opaque. refresh applies them at once, while setPressed fades to the pressed
 * values through two lazily created animators. While highlighting, a timer calls pulse, which
 * overrides those values with a repeating alpha pulse in the theme's "highlightColor". Theme
 * listeners and the timer follow stage add and remove, and neither refresh nor setPressed resolves
 * anything without a stage.
 */
package rs.lib.gl.button;

import app.core.DebugLog;
import app.gl.ColoredQuad;

import rs.lib.animator.ColorEvaluator;
import rs.lib.animator.PropertyAnimator;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.Container;
import rs.lib.mp.deferred.ThreadController;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.theme.ViewHost;
import rs.lib.util.CommonUtils;

public class HighlightOverlay extends Container implements Pressable {
    private PropertyAnimator alphaAnimation;
    private String alphaKey;
    private float cachedAlpha;
    private int cachedColor;
    private PropertyAnimator colorAnimation;
    private String colorKey;
    private DisplayObject image;

    private boolean pressed = false;

    private boolean dense = false;
    private String denseAlphaKey;
    private String denseColorKey;
    /**
     * NaN means no explicit dense alpha, so findAlpha falls back to the theme.
     */
    private float denseAlpha = Float.NaN;
    private int denseColor = -1;

    /**
     * NaN for alpha and -1 for color mark the normal values as unset, the same way as the dense
     * fields.
     */
    private float alpha = Float.NaN;
    private int color = -1;
    /**
     * Last color passed to animateColor; a repeat of the same color is skipped, so a first call
     * with 0xffffff does not animate.
     */
    private int tintColor = 0xffffff;
    private float targetAlpha = 0;
    private int animationDuration = 250;
    /**
     * Counts theme keys set through the key setters; the refresh listener is attached to the
     * theme's events only while this is above zero.
     */
    private int listenerCount = 0;
    private boolean highlighting;
    private long startTime = 0;
    private long lastPulseTime = 0;
    private MinuteTimer pulseTimer;
    /**
     * Length of one pulse cycle in milliseconds, since pulse divides elapsed milliseconds by it.
     */
    private long pulsePeriod = 3000;

    private EventListener<Event> refreshListener = (EventListener<Event>) (e) -> {
        refresh();
    };

    private EventListener<Event> pulseListener = (EventListener<Event>) (Event e) -> {
        pulse();
    };

    public HighlightOverlay() {
        this(new ColoredQuad());
    }

    public HighlightOverlay(DisplayObject image) {
        this.image = image;
        addChild(image);
    }

    /**
     * When pressed: denseColor, then the denseColorKey value, then 0xffffff (white). Otherwise:
     * color, then the colorKey value, then white. A value of -1 counts as missing at each step,
     * and a stage is required.
     */
    private int resolveColor() {
        ViewHost vh = getStage().getDisplayController();
        if (pressed) {
            if (denseColor != -1) {
                return denseColor;
            }
            int color = vh.getInt(denseColorKey);
            if (color != -1) {
                return color;
            }
            return 0xffffff;
        } else if (this.color != -1) {
            return this.color;
        } else {
            int color2 = vh.getInt(colorKey);
            if (color2 != -1) {
                return color2;
            }
            return 0xffffff;
        }
    }

    /**
     * Same precedence for alpha with NaN as missing, except that a dense overlay reads the fixed
     * "denseBackgroundAlpha" entry instead of denseAlphaKey or alphaKey; the last fallback is 1.0.
     * Example: pressed, denseAlpha unset, dense true and "denseBackgroundAlpha" 0.4 gives 0.4.
     */
    private float findAlpha() {
        ViewHost vh = this.getStage().getDisplayController();
        if (this.pressed) {
            float alpha = this.denseAlpha;
            if (!Float.isNaN(alpha)) {
                return alpha;
            }
            if (this.dense) {
                float a = vh.getFloat("denseBackgroundAlpha");
                if (!Float.isNaN(a)) {
                    return a;
                }
            } else {
                float a2 = vh.getFloat(this.denseAlphaKey);
                if (!Float.isNaN(a2)) {
                    return a2;
                }
            }
            return 1.0f;
        }
        float size = this.alpha;
        if (!Float.isNaN(size)) {
            return size;
        }
        if (this.dense) {
            float a3 = vh.getFloat("denseBackgroundAlpha");
            if (!Float.isNaN(a3)) {
                return a3;
            }
        } else {
            float a4 = vh.getFloat(this.alphaKey);
            if (!Float.isNaN(a4)) {
                return a4;
            }
        }
        return 1.0f;
    }

    private void pulse() {
        int color = this.getStage().getDisplayController().getInt("highlightColor");
        long now = System.currentTimeMillis();
        long dur = now - this.startTime;
        // Fraction of the current cycle elapsed, from 0 up to just below 1.
        float p = (float) ((double) (((float) (dur % this.pulsePeriod)) / ((float) this.pulsePeriod)));
        // Ramps from 0.2 to 0.9 over the first and last 15% of the cycle and holds 0.9 in between.
        // With a 3000 ms period: p 0 gives 0.2, p 0.15 (450 ms) gives 0.9, p 0.925 gives
        // 2*|0.075/0.3-0.5| = 0.5 and so alpha 0.55, and p near 1 drops back to about 0.2.
        float alpha = 0.2f + (0.7f * ((p <= 0.15f || p >= 0.85f) ? 2.0f * Math.abs((((0.15f + p) % 1.0f) / 0.3f) - 0.5f) : 1.0f));
        this.image.setAlpha((float) alpha);
        // The pulse uses the theme's "highlightColor", not the resolved color.
        this.image.setColor(color);
    }

    /**
     * A null key counts as removing one key and any other key as adding one, so replacing one
     * non-null key with another raises the count again. The listener changes only on the steps to
     * 1 and to 0, and only with a stage; when off stage, doStageAdded attaches it if the count is
     * non-zero.
     */
    private void updateListeners(String key) {
        int i = this.listenerCount;
        this.listenerCount = key == null ? i - 1 : i + 1;
        if (this.getStage() == null) {
            return;
        }
        ViewHost vh = this.getStage().getDisplayController();
        if (this.listenerCount == 1) {
            vh.getEvents().addListener(this.refreshListener);
        } else if (this.listenerCount == 0) {
            vh.getEvents().removeListener(this.refreshListener);
        }
    }

    /**
     * Returns the explicit value, which is NaN when none was set, not the resolved alpha.
     */
    public float getHighlightAlpha() {
        return this.alpha;
    }

    public boolean isHighlighting() {
        return this.highlighting;
    }

    /**
     * The timer is stopped before the image is dropped, so no tick reaches pulse afterwards.
     */
    protected void doDispose() {
        if (this.pulseTimer != null) {
            this.pulseTimer.stop();
            this.pulseTimer = null;
        }
        this.image = null;
        super.doDispose();
    }

    protected void doLayout() {
        DisplayUtil displayUtil = DisplayUtil.INSTANCE;
        DisplayObject displayObject = this.image;
        displayUtil.setObjectSize(displayObject, this.getWidth(), this.getHeight());
        // a mirrored image is shifted right by its own width
        if (this.image.getScaleX() == -1.0f) {
            this.image.setX(DisplayUtil.INSTANCE.getObjectWidth(this.image));
        }
    }

    public void doStageAdded() {
        super.doStageAdded();
        ViewHost vh = this.getStage().getDisplayController();
        if (this.listenerCount != 0) {
            vh.getEvents().addListener(this.refreshListener);
        }
        // Resetting startTime restarts the pulse from its lowest alpha.
        if (this.highlighting) {
            this.pulseTimer.start();
            this.startTime = System.currentTimeMillis();
        }
        // Applies the values, which could not be resolved while off stage.
        this.refresh();
    }

    public void doStageRemoved() {
        ViewHost vh = this.getStage().getDisplayController();
        // Detaches the listener and stops the timer while off stage; doStageAdded reverses both.
        if (this.listenerCount != 0) {
            vh.getEvents().removeListener(this.refreshListener);
        }
        if (this.highlighting) {
            this.pulseTimer.stop();
        }
        super.doStageRemoved();
    }

    public void setAlphaKey(String alphaKey) {
        if (CommonUtils.safeEquals(this.alphaKey, alphaKey)) {
            return;
        }
        this.alphaKey = alphaKey;
        this.updateListeners(alphaKey);
    }

    public void setColorKey(String colorKey) {
        if (CommonUtils.safeEquals(this.colorKey, colorKey)) {
            return;
        }
        this.colorKey = colorKey;
        this.updateListeners(colorKey);
    }

    /**
     * This setter and the other explicit value setters do not refresh; the new value shows on the
     * next refresh or setPressed.
     */
    public void setHighlightAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setHighlightColor(int color) {
        this.color = color;
    }

    /**
     * Unlike the explicit value setters, a change here refreshes immediately.
     */
    public void setDense(boolean value) {
        if (this.dense == value) {
            return;
        }
        this.dense = value;
        this.refresh();
    }

    public void setDenseAlpha(float value) {
        this.denseAlpha = value;
    }

    public void setDenseAlphaKey(String key) {
        if (CommonUtils.safeEquals(this.denseAlphaKey, key)) {
            return;
        }
        this.denseAlphaKey = key;
        this.updateListeners(key);
    }

    public void setDenseColor(int value) {
        this.denseColor = value;
    }

    public void setDenseColorKey(String key) {
        if (CommonUtils.safeEquals(this.denseColorKey, key)) {
            return;
        }
        this.denseColorKey = key;
        this.updateListeners(key);
    }

    /**
     * Fades the image color through one reused animator, restarting it if it is already running.
     * Nothing happens when ThreadController.main is null or the color equals the last target.
     */
    public void animateColor(int color) {
        if (ThreadController.main == null) {
            return;
        }
        if (this.tintColor == color) {
            return;
        }
        this.tintColor = color;
        if (this.colorAnimation == null) {
            PropertyAnimator anim = PropertyAnimator.ofObject(image, "color", new ColorEvaluator());
            anim.setTarget(this.image);
            anim.setDuration(this.animationDuration);
            this.colorAnimation = anim;
        }
        this.colorAnimation.setIntValue(color);
        if (this.colorAnimation.isRunning()) {
            this.colorAnimation.cancel();
        }
        this.colorAnimation.start();
    }

    /**
     * The timer is created once, with pulse as its tick listener. It starts now only with a stage;
     * otherwise doStageAdded starts it.
     */
    public void startHighlight() {
        if (this.highlighting) {
            DebugLog.logSevere("already highlighting");
            return;
        }
        this.highlighting = true;
        if (this.pulseTimer == null) {
            this.pulseTimer = new MinuteTimer(16L);
            this.pulseTimer.onTick.addListener(this.pulseListener);
        }
        if (this.getStage() != null) {
            this.pulseTimer.start();
        }
        this.startTime = System.currentTimeMillis();
        this.refresh();
    }

    /**
     * The refresh at the end replaces the pulse values with the steady color and alpha.
     */
    public void stopHighlight() {
        if (!this.highlighting) {
            DebugLog.logSevere("Not highlighting yet");
            return;
        }
        this.highlighting = false;
        this.pulseTimer.stop();
        this.refresh();
    }

    public void refresh() {
        if (this.getStage() == null) {
            return;
        }
        int color = this.resolveColor();
        float alpha = this.findAlpha();
        this.cachedColor = color;
        this.cachedAlpha = alpha;
        // While highlighting, the pulse owns the image, so the resolved values are only cached.
        if (this.highlighting) {
            this.pulse();
            return;
        }
        // Running fades are cancelled and the values are set directly. setTargetAlpha and
        // animateColor then record them as targets and start an animation only if a target
        // changed.
        if (this.colorAnimation != null && this.colorAnimation.isRunning()) {
            this.colorAnimation.cancel();
        }
        if (this.alphaAnimation != null && this.alphaAnimation.isRunning()) {
            this.alphaAnimation.cancel();
        }
        this.image.setAlpha(alpha);
        this.image.setColor(color);
        this.setTargetAlpha(alpha);
        this.animateColor(color);
    }

    /**
     * The state is recorded even without a stage, so the next refresh picks it up. Unlike refresh,
     * this fades to the new values over animationDuration, and it does so even while highlighting.
     */
    public void setPressed(boolean value) {
        if (this.pressed == value) {
            return;
        }
        this.pressed = value;
        if (this.getStage() == null) {
            return;
        }
        int color = this.resolveColor();
        float alpha = this.findAlpha();
        this.cachedColor = color;
        this.cachedAlpha = alpha;
        if (this.colorAnimation != null && this.colorAnimation.isRunning()) {
            this.colorAnimation.cancel();
        }
        if (this.alphaAnimation != null && this.alphaAnimation.isRunning()) {
            this.alphaAnimation.cancel();
        }
        this.setTargetAlpha(alpha);
        this.animateColor(color);
    }

    /**
     * The animator is created on first use and reused; a running fade is cancelled and restarted
     * toward the new target.
     */
    public void setTargetAlpha(float a) {
        if (this.targetAlpha == a) {
            return;
        }
        this.targetAlpha = a;
        if (this.alphaAnimation == null) {
            PropertyAnimator anim = PropertyAnimator.create(image, "alpha");
            anim.setTarget(this.image);
            anim.setDuration(this.animationDuration);
            this.alphaAnimation = anim;
        }
        this.alphaAnimation.setTargetValue(a);
        if (this.alphaAnimation.isRunning()) {
            this.alphaAnimation.cancel();
        }
        this.alphaAnimation.start();
    }
}
