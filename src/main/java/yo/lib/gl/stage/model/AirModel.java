/*
 * Computes the air color and the mist color, and how opaque each becomes with distance, for the
 * stage model that owns this object. Opacity follows exponential falloff, alpha = 1 - exp(-k·d). A
 * fixed clean-air coefficient sets the air falloff, and a mist coefficient is derived from the
 * weather visibility. Colors come from sun-altitude interpolators, blended toward an overcast
 * color by the sky's overcast level. The stage model calls onMomentModelChange and
 * onThunderChange. Each update stores its new value and raises the light and air delta flags only
 * when that value actually changed.
 */
package yo.lib.gl.stage.model;

import app.color.ColorAlpha;
import app.color.ColorUtil;

import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SunLevelToAirColorInterpolator;
import yo.lib.gl.stage.sky.model.SunLevelToMistColor;

public final class AirModel {
    private YoStageModel myModel;

    public int color = 0xffffff;
    /**
     * Base mist cover color.
     */
    public int mistColor = 0xffffff;
    /**
     * Depends on visibility range in meters.
     */
    private float myMistK = 0;
    /**
     * Depends on actual sun level.
     */
    private SunLevelToAirColorInterpolator mySunLevelToAirColorInterpolator = new SunLevelToAirColorInterpolator();

    public static float CLEAN_AIR_K;

    static {
        // The coefficient is ln 2 / 7000 (about 9.9e-5 per meter), so clean air is exactly half
        // opaque at 7000 m: 1 - exp(-ln2) = 0.5.
        CLEAN_AIR_K = (float)-Math.log( 0.5 ) / 7000;
    }

    public AirModel( YoStageModel model ) {
        myModel = model;
    }

    /**
     * Starts from the sun-altitude air color and lays the mist cover for 7000 m over it. It then
     * interpolates toward the overcast-tinted color, where overcast level 0 keeps the clean sky
     * and 1 gives the full overcast color. It reads myMistK and mistColor, so these must be
     * current before it runs.
     */
    private int computeAirColor() {
        int overcastSheetColor = myModel.light.getOvercastSheetLightColor();
        int overcastColor = ColorUtil.multiply( SkyModel.BOTTOM_OVERCAST_COLOR, overcastSheetColor );
        double sunLevel = myModel.momentModel.astro.sunMoonState.sunPosition.altitude;
        int baseColor = (Integer) mySunLevelToAirColorInterpolator.get( (float) sunLevel );
        int cleanSky = ColorUtil.blendOver( baseColor, findDistanceMistCover( 7000 ) );
        float a = myModel.momentModel.weather.sky.getOvercastLevel();
        return ColorUtil.interpolate( cleanSky, overcastColor, a );
    }

    private int computeMistColor() {
        int muddyCoverColor = myModel.light.getOvercastSheetLightColor();
        int overcastColor = ColorUtil.multiply( SkyModel.BOTTOM_OVERCAST_COLOR, muddyCoverColor );
        double sunLevel = myModel.momentModel.astro.sunMoonState.sunPosition.altitude;
        int baseColor = (Integer) SunLevelToMistColor.instance.get( (float)sunLevel );
        float a = myModel.momentModel.weather.sky.getOvercastLevel();
        return ColorUtil.interpolate( baseColor, overcastColor, a );
    }

    /**
     * Chooses k so that alpha is 0.5 at the visibility distance: for 1000 m, k ≈ 0.000693, giving
     * alpha 0.5 at 1000 m and 0.75 at 2000 m. NaN visibility yields 0, which means no mist at all.
     */
    public static float computeMistK( float visibilityM ) {
        if ( Float.isNaN( visibilityM ) ) return 0;
        // Zero visibility is treated as 1 m, so the division gives a very dense mist instead of
        // infinity.
        if ( visibilityM == 0 ) visibilityM = 1;
        return (float)-Math.log( 0.5 ) / visibilityM;
    }

    private void updateAirColor() {
        int color = computeAirColor();
        if (this.color == color) return;
        this.color = color;
        YoStageModelDelta delta = myModel.requestDelta();
        delta.light = true;
        delta.air = true;
    }

    private void updateMistK() {
        float k = computeMistK( getVisibilityM() );
        if ( myMistK == k ) return;
        myMistK = k;
        YoStageModelDelta delta = myModel.requestDelta();
        delta.light = true;
        delta.air = true;
    }

    // Public --------------------------

    public void dispose() {

    }

    /**
     * Whichever coefficient is denser, clean air or mist, wins; mist only matters once the
     * visibility is below 7000 m.
     */
    public float distanceAirAlpha( float d ) {
        float k = CLEAN_AIR_K;
        if (myMistK > k) k = myMistK;
        return (float)(1.0 - Math.exp( -k * d ) );
    }

    public ColorAlpha distanceAlphaColor( float distance ) {
        return new ColorAlpha(color, distanceAirAlpha( distance ));
    }

    public ColorAlpha distanceMistAlphaColor(float distance) {
        return distanceMistAlphaColor(distance, null);
    }

    /**
     * The alpha byte is shifted into the top 8 bits and the 24-bit mistColor is added below it,
     * giving an ARGB int.
     */
    public int distanceMistCover( float d ) {
        int alpha = (int)(255.0 * (1.0 - Math.exp( -myMistK * d ) ));
        return (alpha << 24) + mistColor;
    }

    public int findDistanceAirCover(float distance) {
        float k = CLEAN_AIR_K;
        if (myMistK > k) k = myMistK;

        // Truncated, not rounded: at the clean-air half distance 255 × 0.5 = 127.5 becomes 127,
        // giving 0x7F000000 + color. The clamps below keep the byte within 0..255.
        int alpha = (int)(255.0 * (1.0 - Math.exp( -k * distance ) ));
        if (alpha < 0) alpha = 0;
        if (alpha > 255) alpha = 255;

        return (alpha << 24) + color;
    }

    public int findDistanceMistCover(float distance) {
        int alpha = (int)(255.0 * (1.0 - Math.exp( -myMistK * distance ) ));
        if (alpha < 0) alpha = 0;
        if (alpha > 255) alpha = 255;

        return (alpha << 24) + mistColor;
    }

    public float getMistK() {
        return myMistK;
    }

    public float getVisibilityM() {
        return myModel.momentModel.weather.visibility.getFloatValue();
    }

    /**
     * The mist coefficient must update before the air color, because computeAirColor blends in the
     * mist cover built from it.
     */
    void onMomentModelChange() {
        updateMistK();
        updateAirColor();
    }

    void onThunderChange() {
        YoStageModelDelta delta = myModel.requestDelta();
        delta.air = true;
        // The mist color is refreshed first, since the air color that follows overlays the mist
        // cover.
        updateMistColor();
        updateAirColor();
    }

    public void updateMistColor() {
        int color = computeMistColor();
        if (mistColor == color) return;
        mistColor = color;
        myModel.requestDelta().light = true;
        myModel.requestDelta().air = true;
    }

    public ColorAlpha distanceMistAlphaColor(float distance, ColorAlpha c) {
        // Pass an existing ColorAlpha to fill it in place and avoid an allocation; with null, a
        // new one is created and returned.
        if (c == null) c = new ColorAlpha();
        float a;
        a = (float)(1 - Math.exp( -myMistK * distance ));
        c.color = mistColor;
        c.alpha  = a;
        return c;
    }
}
