package yo.lib.gl.stage.sky.model;

import java.util.ArrayList;

import app.color.ColorAlpha;
import app.color.gradient.GradientPoint;
import app.color.gradient.GradientUtil;
import app.core.DebugLog;

import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.model.AirModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Mist (fog) cover
 */
public final class SkyMistCover {

    /**
     * Constructor
     */
    public SkyMistCover(SkyModel skyModel) {
        mySkyModel = skyModel;

        mySkyModel.stageModel.onChange.addListener(onStageChange);

        createGradient();
    }

    /**
     * Dispose of this object
     */
    public void dispose() {
        mySkyModel.stageModel.onChange.removeListener(onStageChange);
    }

    /**
     * Returns mist color for target location
     * @param y coordinate in sky component
     * @return mist color
     */
    public ColorAlpha getAlphaColorForY(float y) {
        return getAlphaColorForY(y, null);
    }

    /**
     * Creates a new mist alpha color for image component.
     * Color may also represent no-fog (white, alpha 0)
     * @param y from top of sky component [0..height]
     * @param resultColor reusable alpha color or null
     */
    public ColorAlpha getAlphaColorForY(float y, ColorAlpha resultColor) {
        float height = mySkyModel.getHeight();
        // y is clamped to [0, height]; a height of zero still divides by zero here.
        if (y < 0) y = 0; else if (y > height) y = height;
        // Maps y to a gradient ratio 0..255; example: y 50 of height 200 gives 63.75.
        float ratio = (y / height) * 255;

        return getAlphaColorForRatio(ratio, resultColor);
    }

    /**
     * Returns a new mist alpha color for image component given a ratio between top gradient
     * stop (ratio 0) and bottom (ratio 255).
     * Color may also represent no-fog (white, alpha 0)
     * @param ratio ratio between top (0) and bottom (255) of the sky component
     * @param resultColor reusable alpha color or null
     */
    private ColorAlpha getAlphaColorForRatio(float ratio, ColorAlpha resultColor) {
        ArrayList<GradientPoint> gradient = getAlphaGradient();
        if (gradient == null) return null;

        ColorAlpha result = GradientUtil.getLinearAlphaColor(gradient, ratio, resultColor);
        if (result == null) {
            DebugLog.logSevere("SkyMistCover.getAlphaColorForRatio" +
                    "(), alpha-gradient point not found, ratio=" + ratio + ", gradient array...\n" + gradient);
            // Falls back to transparent white so callers never get null once a gradient exists.
            result = new ColorAlpha(0xFFFFFF, 0);
        }

        return result;
    }

    /**
     * Returns mist gradient to use
     * @return null if no mist is shown
     */
    public ArrayList<GradientPoint> getAlphaGradient() {
        if (!toShowMist()) {
            return null;
        }

        // The gradient is rebuilt lazily and reuses the two existing points instead of allocating.
        if (!myGradientValid) {
            myGradientValid = true;
            ArrayList<GradientPoint> gradient = myGradient;
            AirModel airModel = mySkyModel.stageModel.air;
            ColorAlpha c = myTempAlphaColor;

            // The top stop takes the mist colour at distance 2000 and the bottom stop at distance
            // 7000, so mist thickens downward.
            airModel.distanceMistAlphaColor(2000, c);
            GradientPoint p = gradient.get(0);
            p.color = c.color;
            p.ratio = 0;
            p.alpha = c.alpha;

            airModel.distanceMistAlphaColor(7000, c);
            p = gradient.get(1);
            p.color = c.color;
            p.ratio = 255;
            p.alpha = c.alpha;
        }

        return myGradient;
    }

    /**
     * Invalidates mist cover. It triggers sky model mist invalidation
     */
    public void invalidate() {
        myGradientValid = false;
        mySkyModel.invalidateMist();
    }

    /**
     * Tells if mist should be shown this particular time.
     *
     */
    private boolean toShowMist() {
        return true;
    }

    /**
     * Listen to stage changes
     */
    private EventListener onStageChange = (EventListener<Event>)event -> {
        YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)event).delta;
        if (delta.all || delta.air) {
            invalidate();
        }
    };

    /**
     * Create image fill gradient. Now fit neatly into the top 255 part
     */
    private void createGradient() {
        // Both stops start transparent white until the first getAlphaGradient call fills them from
        // the air model.
        ArrayList<GradientPoint> gradient = new ArrayList<GradientPoint>();
        GradientPoint p;

        p = new GradientPoint(0xFFFFFF, 0, 0);
        gradient.add(p);

        p = new GradientPoint(0xFFFFFF, 255, 0);
        gradient.add(p);

        myGradient = gradient;
    }

    private ColorAlpha myTempAlphaColor = new ColorAlpha();
    private SkyModel mySkyModel;
    private boolean myGradientValid = false;
    private ArrayList<GradientPoint> myGradient;

}
