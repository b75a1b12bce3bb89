/*
 * Derives the scene's ambient light color from the sun and moon altitudes, the sky summary, the
 * overcast level, precipitation and thunder. update() builds the result in fixed steps: sun color,
 * a minimum lightness, moon override, overcast blend. It raises the light delta flag only when the
 * result changed. The overcast sheet color is computed lazily and cached until
 * invalidateOvercastSheetLight is called, which onThunderChange does. The clouds color and the air
 * model both read this cached sheet color.
 */
package yo.lib.gl.stage.model;

import app.core.DebugLog;
import app.color.ColorSpace;
import app.color.ColorUtil;
import app.color.HslColor;
import app.weather.current.CurrentWeather;
import lib.core.weather.model.entity.sky.Precipitation;

import rs.lib.mp.astro.SunMoonInfo;
import rs.lib.util.CommonUtils;

import yo.lib.gl.stage.model.light.CloudLightForCleanSkyInterpolator;
import yo.lib.gl.stage.model.light.MoonLightInterpolator;
import yo.lib.gl.stage.model.light.OvercastSheetBrightnessInterpolator;
import yo.lib.gl.stage.model.light.SunlightColorInterpolator;

public final class LightModel {
    public static final String MATERIAL_LIGHT = "light";
    public static final String MATERIAL_GROUND = "ground";
    public static final String MATERIAL_SNOW= "snow";
    public static final String MATERIAL_AIR_SNOW = "air_snow";
    public static float AIR_SNOW_REFLECTION_RATIO = 2.5F;
    public static float DESKTOP_DEFAULT_AIR_SNOW_REFLECTION_RATIO = 4.5F;
    public static float DEFAULT_AIR_SNOW_REFLECTION_RATIO = 3.5F;
    public static float DEFAULT_SNOW_REFLECTION_RATIO = 1.5F;
    public static int THUNDERSTORM_LIGHT_COLOR = 0x888888;

    /**
     * Light color for overcast scene, scaled by sunlight brightness.
     */
    public static int NORMAL_OVERCAST_LIGHT_COLOR = 0xE8E8FF;

    public static int NORMAL_OVERCAST_SHEET_LIGHT_COLOR = 0xFFFFFF;

    private int myMoonLightColor;

    private int mySunLightColor;

    /**
     * Ambient light color
     */
    private int myAmbientLightColor;

    /**
     * Lower bound for the HSL lightness of the sun light color; the starting value 0 leaves the
     * color untouched.
     */
    private float myMinimalAmbientLight;

    /**
     * While this is true, getOvercastSheetLightColor returns the stored color without recomputing
     * it.
     */
    private boolean myValidOvercastSheetLight;

    private int myOvercastSheetLightColor;

    private SunlightColorInterpolator mySunlightColorInterpolator;

    private MoonLightInterpolator myMoonLightInterpolator;

    private CloudLightForCleanSkyInterpolator myCloudLightForCleanSkyInterpolator;

    /**
     * Depends on sun level.
     */
    private OvercastSheetBrightnessInterpolator myOvercastSheetBrightnessInterpolator;

    private YoStageModel myModel;

    private HslColor myTempHsl;

    private HslColor myTempHsl2;

    private CurrentWeather myWeather;


    public LightModel( YoStageModel model ) {
        myModel = model;
        myWeather = model.momentModel.weather;
        mySunLightColor = 0xffffff;
        myMoonLightColor = 0xffffff;
        myAmbientLightColor = 0xffffff;
        myMinimalAmbientLight = 0;
        myOvercastSheetLightColor = 0xffffff;
        mySunlightColorInterpolator = new SunlightColorInterpolator();
        myMoonLightInterpolator = new MoonLightInterpolator();
        myCloudLightForCleanSkyInterpolator = new CloudLightForCleanSkyInterpolator();
        myOvercastSheetBrightnessInterpolator = new OvercastSheetBrightnessInterpolator();
        myTempHsl = new HslColor();
        myTempHsl2 = new HslColor();
    }

    /**
     * Leaves values below 0.8 or above 1 untouched. Within 0.8..1, active rain or other non-snow
     * precipitation flattens the value to 0.8, while snow or hail maps it almost onto itself.
     */
    private float adjustBrightnessWithPrecipitation( float a ) {
        Precipitation precipitation = myWeather.sky.precipitation;
        if ( !precipitation.isActive() ) return a;
        float targetBr = 0.8F;
        if ( precipitation.mode == "snow" || precipitation.mode == "hail" )
            targetBr = 1F;
        if ( a < 0.8F ) return a;
        if ( a > 1 ) return a;
        // Rain with a = 0.95 gives 0.8 + 0.15 × 0 / 0.2 = 0.8. Snow with a = 0.9 gives 0.8 + 0.1 ×
        // 0.2 / 0.2 = 0.9.
        return 0.8F + (a - 0.8F) * (targetBr - 0.8F) / 0.19999999F;
    }

    /**
     * Scales the overcast color, or the darker thunderstorm color while thunder is active, by the
     * sun light luma. The luma is first adjusted for precipitation, so a dark sun gives a dark
     * overcast light.
     */
    private int computeOvercastLightColor() {
        int color = NORMAL_OVERCAST_LIGHT_COLOR;
        float a = ColorUtil.getLuma( mySunLightColor );
        a = adjustBrightnessWithPrecipitation( a );
        if (
            myModel.getWeather().sky.thunder.isActive()
            ) {
            color = THUNDERSTORM_LIGHT_COLOR;
        }
        return ColorUtil.scaleChannels( color, a );
    }

    private void update() {
        SunMoonInfo m = myModel.getAstro().sunMoonState;
        // Without sun or moon positions, nothing is computed and the previous ambient color stays
        // in place.
        if ( m.sunPosition == null ) {
            DebugLog.logSevere( "LightModel, myModel.astro.sunPosition missing" );
            return;
        }
        if (m.moonPosition == null) {
            DebugLog.logSevere("LightModel, moonPosition missing");
            return;
        }

        double sunAltiude = m.sunPosition.altitude;
        int color = (Integer) mySunlightColorInterpolator.get( (float)sunAltiude );

        ColorSpace.toHsl( color, myTempHsl );
        float lightness = myTempHsl.getLightness();
        // Raises only the lightness, in HSL, so the hue of the sun light is kept while it is
        // brightened to the minimum.
        if ( lightness < myMinimalAmbientLight ) {
            myTempHsl.setLightness( myMinimalAmbientLight );
            color = ColorSpace.toRgb( myTempHsl );
        }

        mySunLightColor = color;
        double moonAltitude = m.moonPosition.altitude;
        myMoonLightColor = (Integer) myMoonLightInterpolator.get( (float)moonAltitude );

        color = mySunLightColor;
        String weatherType = myWeather.sky.condition.getSummary();
        // Moon light replaces sun light only when the moon is up, the summary is clear or fair
        // and the moon is brighter.
        if ( moonAltitude > 0 && ( CommonUtils.safeEquals( weatherType, "clear" ) || CommonUtils.safeEquals( weatherType, "fair" ) ) ) {
            float sunLum = ColorUtil.getLuma( mySunLightColor );
            float moonLum = ColorUtil.getLuma( myMoonLightColor );
            if ( moonLum > sunLum ) {
                color = myMoonLightColor;
            }
        }

        // At overcast level 1 the ambient color is entirely the overcast light; at 0 the blend is
        // skipped.
        float overcastFactor = myWeather.sky.getOvercastLevel();
        if ( overcastFactor != 0 ) {
            int overcastColor = computeOvercastLightColor();
            color = ColorUtil.interpolate( color, overcastColor, overcastFactor );
        }

        // An unchanged color returns early, so listeners are not asked to redraw.
        if ( myAmbientLightColor == color ) return;
        myAmbientLightColor = color;
        myModel.requestDelta().light = true;
    }

    // Public  ------------

    public void dispose() {

    }

    public float findAmbientLightLuminance() {
        int color = getAmbientLightColor();
        return ColorUtil.getLuma( color );
    }

    /**
     * Returns light color from sun and sky.
     */
    public int getAmbientLightColor() {
        return myAmbientLightColor;
    }

    /**
     * Under overcast, a fixed bluish cloud tint (a darker one during thunder) is multiplied by the
     * sheet light. Otherwise the color comes straight from the sun-altitude interpolator for clean
     * skies.
     */
    public int getCloudsLightColor() {
        if ( myWeather.sky.isOvercast() ) {
            int c = 0xBCD5EB;
            if (
                myModel.getWeather().sky.thunder.isActive()
            ) {
                c = 0xA3B9CC;
            }

            int lightColor = getOvercastSheetLightColor();
            return ColorUtil.multiply( c, lightColor);
        }
        double sunAltitude = myModel.getAstro().sunMoonState.sunPosition.altitude;
        return (Integer) myCloudLightForCleanSkyInterpolator.get( (float)sunAltitude );
    }

    /**
     * Returns color of light emitted through clouds sheet
     */
    public int getOvercastSheetLightColor() {
        if ( myValidOvercastSheetLight ) {
            return myOvercastSheetLightColor;
        }
        // The flag is set before computing, so the next call returns the cached color until it is
        // invalidated again.
        myValidOvercastSheetLight = true;
        double sunAltitude = myModel.getAstro().sunMoonState.sunPosition.altitude;
        float k = (Float) myOvercastSheetBrightnessInterpolator.get( (float)sunAltitude );
        k = adjustBrightnessWithPrecipitation(k);
        int color = NORMAL_OVERCAST_SHEET_LIGHT_COLOR;
        if (
            myModel.getWeather().sky.thunder.isActive()
            ) {
            // During thunder with the sun above 3 degrees, the sheet brightness factor is capped
            // at 0.6.
            if ( sunAltitude > 3 ) { // Limit sheet brightness while the sun is high
                k = Math.min( 0.6F, k );
            }
            color = ColorUtil.scaleChannels( color, k );
            if ( myModel.thunder.isFlash() ) {
                // During a flash, the sheet is covered with white at the bolt flash alpha plus
                // 0.5, capped at 1. For example, power 1 gives 0.7 + 0.5, which becomes 1, so the
                // sheet is fully white.
                float alpha = Math.min( 1, myModel.thunder.findFlashCoverAlpha() + 0.5F );
                color = ColorUtil.applyAlphaCover( color, alpha, 0xFFFFFF );
            }
        } else {
            color = ColorUtil.scaleChannels( color, k );
        }
        myOvercastSheetLightColor = color;
        return color;
    }

    public void invalidateOvercastSheetLight() {
        myValidOvercastSheetLight = false;
    }

    /**
     * Returns true if ambient light is dark for human eye.
     */
    public boolean isDarkForHuman() {
        // Luma below 0.5 counts as dark.
        float a = ColorUtil.getLuma( myAmbientLightColor );
        return a < 0.5;
    }

    void onMomentModelChange() {
        update();
    }

    void onThunderChange() {
        invalidateOvercastSheetLight();
        myModel.requestDelta().light = true;
    }


    /**
     * Setting a new minimum recomputes the ambient color at once; an equal value does nothing.
     */
    public void setMinimalAmbientLight(float v) {
        if (myMinimalAmbientLight == v) return;
        myMinimalAmbientLight = v;
        update();
    }
}
