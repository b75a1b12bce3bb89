/*
 * Computes a UI color scheme (text and background colors and alphas) from the sky's weather state
 * and the sun altitude, and pushes it to a ViewHost. start() subscribes to stage model changes and
 * builds a scheme at once; each later change resumes a ScheduledTask whose task calls
 * updateScheme(). updateScheme() builds one scheme for the current sky state or, during a sky
 * transition, builds schemes for both states and blends them by the transition ratio.
 * buildScheme() takes an overcast path, a day/twilight path for sun altitude at or above
 * civilTwilightAngle, or a night path, each starting from a copy of one of three fixed base
 * schemes. colorHelper is scratch state shared by all these color steps.
 */
package yo.app.debug;

import java.util.HashMap;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.color.ColorSpace;
import app.color.ColorUtil;
import app.color.HslColor;

import rs.lib.mp.Task2;
import rs.lib.mp.deferred.ScheduledTask;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.theme.ViewHost;
import rs.lib.util.CommonUtils;
import rs.lib.util.MathUtil;

import app.weather.current.CurrentWeather;
import app.weather.current.items.Sky2;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.model.location.moment.MomentModel;

/**
 * Adjusts the UI tint color depending on current weather and weather ambient
 */
public class UiSchemeController {
    /**
     * Sun altitude in degrees that separates the day/twilight path from the night path in
     * buildScheme.
     */
    private static float civilTwilightAngle = -7;
    /**
     * Never assigned here, so the night-path ratio uses the float default of 0.
     */
    private static float nightLimit;
    private ViewHost target;
    private HashMap<String, Object> dayScheme;
    private HashMap<String, Object> nightScheme;
    private HashMap<String, Object> twilightScheme;
    private YoStage stage;
    private EventListener momentListener = (EventListener<Event>) (Event e) -> onModelChanged(e);
    private final Task2 updateTask = () -> onStageUpdate();
    private HashMap<String, Object> firstScheme;
    private HashMap<String, Object> secondScheme;
    private HashMap<String, Object> currentScheme;
    /**
     * Keys moved by copySchemeKeys; focusColor is not among them, so only buildScheme writes it.
     */
    private String[] schemeKeys = new String[]{
            "alpha",
            "color",
            "backgroundAlpha",
            "backgroundColor",
            "denseBackgroundAlpha",
            "minorColor",
            "darkBackgroundAlpha",
            "darkBackgroundColor",
            "highlightColor"
    };
    /**
     * Scratch HSL value overwritten by each color step, so each result depends on the order of its
     * set and convert calls.
     */
    HslColor colorHelper = new HslColor();
    private final ScheduledTask scheduledTask;

    public UiSchemeController(ViewHost target, YoStage stage) {
        this.target = target;
        this.stage = stage;
        currentScheme = new HashMap<>();
        firstScheme = new HashMap<>();
        secondScheme = new HashMap<>();

        dayScheme = new HashMap<>();
        dayScheme.put("color", 0xffffff);
        dayScheme.put("alpha", 1f);
        dayScheme.put("minorColor", 0xffffff);
        // Leanback devices without verbose logging get a more opaque day background.
        float dayBackgroundAlpha = DeviceProfile.isLeanback && !DebugLog.verbose ? 0.8f : 0.6f;
        dayScheme.put("backgroundAlpha", dayBackgroundAlpha);
        dayScheme.put("backgroundColor", 0xacb0b5);
        dayScheme.put("darkBackgroundAlpha", dayBackgroundAlpha);
        dayScheme.put("darkBackgroundColor", 0x8c9096);
        dayScheme.put("denseBackgroundAlpha", 0.9f);
        dayScheme.put("highlightColor", 0x6a9343);

        twilightScheme = new HashMap<>();
        twilightScheme.put("color", 0xffffff);
        twilightScheme.put("alpha", 1f);
        twilightScheme.put("minorColor", 0xffffff);
        float twilightBackgroundAlpha = DeviceProfile.isLeanback && !DebugLog.verbose ? 0.9f : 0.65f;
        twilightScheme.put("backgroundAlpha", twilightBackgroundAlpha);
        twilightScheme.put("darkBackgroundAlpha", twilightBackgroundAlpha);
        twilightScheme.put("backgroundColor", 0x5e97c2);
        twilightScheme.put("darkBackgroundColor", 0x6186a3);
        twilightScheme.put("denseBackgroundAlpha", 0.9f);
        twilightScheme.put("highlightColor", 0x6a9343);

        nightScheme = new HashMap<>();
        nightScheme.put("color", 0xeeeeee);
        nightScheme.put("alpha", 0.6f);
        nightScheme.put("minorColor", 0xeeeeee);
        nightScheme.put("backgroundAlpha", 0.55f);
        nightScheme.put("backgroundColor", 0x202020);
        nightScheme.put("darkBackgroundAlpha", 0.55f);
        nightScheme.put("darkBackgroundColor", 0x0);
        nightScheme.put("denseBackgroundAlpha", 0.9f);
        nightScheme.put("highlightColor", 0x6a9343);
        scheduledTask = new ScheduledTask(updateTask, "UiSchemeController");
    }

    /**
     * Copies only the listed keys; a key missing from src is stored in dst as a null value rather
     * than skipped.
     */
    private void copySchemeKeys(HashMap<String, Object> src, HashMap<String, Object> dst) {
        for (String key : schemeKeys) {
            Object v = src.get(key);
            dst.put(key, v);
        }
    }


    /**
     * Mix scheme a and scheme b into mixedScheme depending on t (normalized path between a and b, from 0 to 1)
     *
     * @param t goes from 0.0 at scheme a to 1.0 at scheme b
     */
    private void mixScheme(HashMap<String, Object> a, HashMap<String, Object> b, HashMap<String, Object> mixedScheme, float t) {
        Object v = a.get("backgroundColor");
        String key = "backgroundColor";
        if (v == null) {
            throw new IllegalStateException("missing a." + key);
        }

        v = b.get("backgroundColor");
        key = "backgroundColor";
        if (v == null) {
            throw new IllegalStateException("missing b." + key);
        }

        // Background colors and alphas blend with t, while color and minorColor switch from a to b
        // at t = 0.5; keys not written here keep whatever the caller copied in beforehand.
        mixedScheme.put("backgroundColor", ColorUtil.interpolate((Integer) a.get("backgroundColor"), (Integer) b.get("backgroundColor"), t));
        mixedScheme.put("darkBackgroundColor", ColorUtil.interpolate((Integer) a.get("darkBackgroundColor"), (Integer) b.get("darkBackgroundColor"), t));
        mixedScheme.put("backgroundAlpha", MathUtil.mapRange(t, 0, 1, (float) a.get("backgroundAlpha"), (float) b.get("backgroundAlpha")));
        mixedScheme.put("darkBackgroundAlpha", MathUtil.mapRange(t, 0, 1, (float) a.get("darkBackgroundAlpha"), (float) b.get("darkBackgroundAlpha")));

        mixedScheme.put("color", (t < 0.5) ? a.get("color") : b.get("color"));
        mixedScheme.put("minorColor", (t < 0.5) ? a.get("minorColor") : b.get("minorColor"));
    }

    private void refresh() {
        // Resumes the scheduled task instead of rebuilding at once, so onStageUpdate runs when
        // that task is processed.
        scheduledTask.resume();
    }

    private void onModelChanged(Event e) {
        refresh();
    }

    private void onStageUpdate() {
        updateScheme();
    }

    private void updateScheme() {
        MomentModel m = stage.getModel().momentModel;
        Sky2 sky = m.weather.sky;
        String firstWeatherId = sky.state.getValue();
        String secondWeatherId = sky.transitionState.getValue();
        float ratio = sky.getRatio();
        // A ratio of zero means no sky transition, so only the first state is built, straight into
        // currentScheme.
        if (ratio == 0) {
            buildScheme(currentScheme, firstWeatherId);
        } else {
            buildScheme(firstScheme, firstWeatherId);
            buildScheme(secondScheme, secondWeatherId);
            // currentScheme first takes every listed key from firstScheme, so the values mixScheme
            // leaves alone, such as alpha and highlightColor, come from the first weather state.
            copySchemeKeys(firstScheme, currentScheme);
            mixScheme(firstScheme, secondScheme, currentScheme, ratio);
        }
        // The same currentScheme map object is passed to the host every time, updated in place.
        target.applyScheme(currentScheme);
        target.fireChanged();
    }

    private void buildScheme(HashMap<String, Object> scheme, String weatherId) {
        MomentModel momentModel = stage.getModel().momentModel;
        CurrentWeather currentWeather = stage.getModel().getWeather();
        double sunAltitude = momentModel.astro.sunMoonState.sunPosition.altitude;
        // The focus color switches to the darker value once the sun is below -1 degrees.
        scheme.put("focusColor", (sunAltitude < -1) ? 0x1b3853 : 0x2b6794);

        float darkBackgroundAlpha;
        float backgroundAlpha;
        // Overcast skips the sun-altitude paths entirely and derives its colors from the overcast
        // sheet light.
        if (CommonUtils.safeEquals(weatherId, "overcast")) {
            int fullBackgroundColor = stage.getModel().light.getOvercastSheetLightColor();
            ColorSpace.toHsl(fullBackgroundColor, colorHelper);
            // The lightness of the raw light color is kept for the text alpha below, before the
            // color is multiplied by the top overcast color.
            float fullBackgroundLightness = colorHelper.getLightness();
            fullBackgroundColor = ColorUtil.multiply(SkyModel.TOP_OVERCAST_COLOR, fullBackgroundColor);
            ColorSpace.toHsl(fullBackgroundColor, colorHelper);
            colorHelper.setSaturation(0.2f);
            // Lightness is scaled by 0.9 and clamped to 0.15..0.65; for example 0.8 gives 0.72,
            // which is clamped to 0.65, and the dark background then sits 0.12 lower at 0.53, with
            // a floor of 0.05.
            float lightness = colorHelper.getLightness() * 0.9f;
            if (lightness > 0.65f) {
                lightness = 0.65f;
            }
            if (lightness < 0.15f) {
                lightness = 0.15f;
            }
            colorHelper.setLightness(lightness);
            int backgroundColor = ColorSpace.toRgb(colorHelper);
            lightness -= 0.12f;
            if (lightness < 0.05f) {
                lightness = 0.05f;
            }
            colorHelper.setLightness(lightness);
            int darkBackgroundColor = ColorSpace.toRgb(colorHelper);
            copySchemeKeys(dayScheme, scheme);
            scheme.put("backgroundColor", backgroundColor);
            scheme.put("darkBackgroundColor", darkBackgroundColor);
            scheme.put("backgroundAlpha", 0.65f);
            scheme.put("darkBackgroundAlpha", 0.65f);
            // Above a light lightness of 0.75 the alpha of 1 copied from dayScheme stays; at or
            // below it, the mapping runs from 0.75 toward 0.3 with targets going from 1 toward the
            // night alpha of 0.6.
            if (fullBackgroundLightness <= 0.75f) {
                scheme.put("alpha", MathUtil.mapRange(fullBackgroundLightness, 0.75f, 0.3f, 1f, (float) nightScheme.get("alpha")));
            }
            return;
        }
        Landscape landscape = stage.getLandscape();
        // Every non-overcast scheme needs the landscape's sky model for its gradient colors.
        if (landscape == null) {
            throw new IllegalStateException("landscape is null");
        }
        SkyModel skyModel = landscape.getView().getSkyModel();
        float alpha;
        if (sunAltitude >= civilTwilightAngle) {
            copySchemeKeys(twilightScheme, scheme);
            float backgroundLightness;
            float t;
            alpha = (float) twilightScheme.get("backgroundAlpha");
            // The weather id picks the gradient ratio and a starting background alpha; other ids
            // keep twilightScheme's background alpha and a ratio of 0.5.
            if (CommonUtils.safeEquals(weatherId, "clear")) {
                t = 0.5f;
                alpha = 0.45f;
            } else if (CommonUtils.safeEquals(weatherId, "partlyCloudy")) {
                t = MathUtil.mapRange((float) sunAltitude, 5, 3, 0.5f, 0.3f);
                alpha = 0.8f;
            } else {
                t = 0.5f;
            }
            // The ratio is scaled to a 0..255 gradient index, so 0.5 samples index 127.
            int skyGradientColor = skyModel.findGradientColorForRatio((int) (t * 255));
            ColorSpace.toHsl(skyGradientColor, colorHelper);
            float twilightAlphaLimit = 9f;
            float globalBackgroundAlpha = alpha;
            // Between 9 degrees and civilTwilightAngle, tick runs from 0 to 1; at 1 degree tick is
            // (1-9)/(-7-9) = 0.5, which gives alpha 1 - 0.4*0.5 = 0.8 and, for clear weather, a
            // background alpha of 0.45*(1-0.4) = 0.27.
            if (sunAltitude < twilightAlphaLimit) {
                float tick = (float) ((sunAltitude - twilightAlphaLimit) / (civilTwilightAngle - twilightAlphaLimit));
                // use night alpha
                float nightAlpha = (float) nightScheme.get("alpha");
                scheme.put("alpha", 1f - (1f - nightAlpha) * tick);
                globalBackgroundAlpha *= 1f - tick * 0.8f;
            }
            scheme.put("backgroundAlpha", globalBackgroundAlpha);
            float backgroundAlphaFinalLimit = 0.65f;
            boolean isRC = DeviceProfile.isLeanback && !DebugLog.verbose;
            float alphaAlphaFinalLimit = isRC ? 0.7f : 0.80f;
            // the mapped value is not applied
            MathUtil.mapRange(currentWeather.visibility.getFloatValue(), 600, 1500, backgroundAlphaFinalLimit, alphaAlphaFinalLimit);
            backgroundAlpha = globalBackgroundAlpha;
            // Mostly cloudy returns early with its own saturation, lightness and alpha, so the cap
            // and the +0.05 below don't apply to it.
            if (CommonUtils.safeEquals(weatherId, "mostlyCloudy")) {
                float backgroundSaturation = MathUtil.mapRange((float) sunAltitude, 10, 5, 0.4f, 0.2f);
                colorHelper.setSaturation(backgroundSaturation);
                float backgroundLightness1 = colorHelper.getLightness() * 0.9f;
                colorHelper.setLightness(backgroundLightness1);
                int backgroundColor = ColorSpace.toRgb(colorHelper);
                float lightness = backgroundLightness1 - 0.1f;
                if (lightness < 0.15f) {
                    lightness = 0.15f;
                }
                colorHelper.setLightness(lightness);
                int darkBackgroundColor = ColorSpace.toRgb(colorHelper);
                backgroundAlpha = MathUtil.mapRange((float) sunAltitude, 5, 2, 0.8f, 0.6f);
                scheme.put("backgroundAlpha", backgroundAlpha);
                scheme.put("darkBackgroundAlpha", backgroundAlpha);
                scheme.put("backgroundColor", backgroundColor);
                scheme.put("darkBackgroundColor", darkBackgroundColor);
                return;
            }
            // Saturation is capped at 0.5; every id except partly cloudy also loses 0.1 lightness,
            // and the dark background is 0.15 below the value kept in backgroundLightness.
            if (colorHelper.getSaturation() > 0.5f) {
                colorHelper.setSaturation(0.5f);
            }
            backgroundLightness = colorHelper.getLightness();
            if (!CommonUtils.safeEquals(weatherId, "partlyCloudy")) {
                backgroundLightness -= 0.1f;
                colorHelper.setLightness(backgroundLightness);
            }
            int backgroundColor = ColorSpace.toRgb(colorHelper);
            colorHelper.setLightness((float) (backgroundLightness - 0.15));
            int darkBackgroundColor = ColorSpace.toRgb(colorHelper);
            // Both alphas end 0.05 above the computed background alpha, replacing the value put
            // earlier; in the clear example at 1 degree this is 0.27 + 0.05 = 0.32.
            darkBackgroundAlpha = (float) (backgroundAlpha + 0.05);
            scheme.put("backgroundAlpha", darkBackgroundAlpha);
            scheme.put("darkBackgroundAlpha", darkBackgroundAlpha);
            scheme.put("backgroundColor", backgroundColor);
            scheme.put("darkBackgroundColor", darkBackgroundColor);
            return;
        }

        float t = 1f;
        if (sunAltitude > civilTwilightAngle) {
            t = (float) ((sunAltitude - nightLimit) / (civilTwilightAngle - nightLimit));
        }
        // The night path starts from nightScheme and samples the gradient at ratio 0.
        copySchemeKeys(nightScheme, scheme);
        int skyGradientColor = skyModel.findGradientColorForRatio(0);
        ColorSpace.toHsl(skyGradientColor, colorHelper);
        // The background is the gradient color raised by 0.15 lightness, and the dark background
        // returns to the gradient's own lightness because the same 0.15 is subtracted again.
        float backgroundLightness = colorHelper.getLightness() + 0.15f;
        colorHelper.setLightness(backgroundLightness);
        int backgroundColor = ColorSpace.toRgb(colorHelper);
        colorHelper.setLightness((float) (backgroundLightness - 0.15));
        int darkBackgroundColor = ColorSpace.toRgb(colorHelper);

        int mixedDarkBackgroundColor;
        if (sunAltitude > civilTwilightAngle) {
            int mixedBackgroundColor = ColorUtil.interpolate(0x4c525a, backgroundColor, t);
            mixedDarkBackgroundColor = ColorUtil.interpolate(0x3d4044, darkBackgroundColor, t);
            backgroundColor = mixedBackgroundColor;
        } else {
            mixedDarkBackgroundColor = darkBackgroundColor;
        }

        scheme.put("backgroundColor", backgroundColor);
        scheme.put("darkBackgroundColor", mixedDarkBackgroundColor);
    }

    /**
     * Applies the scheme of the current weather and sun at once.
     */
    public void update() {
        // Runs synchronously instead of going through the scheduled task.
        updateScheme();
    }

    public void dispose() {
        // Undoes start(): it removes the model listener and disposes the task that refresh()
        // resumes.
        stage.getModel().onChange.removeListener(momentListener);
        scheduledTask.dispose();
    }

    public void start() {
        // The listener is added before the first build so later model changes resume the task, and
        // the immediate build gives the host a scheme without waiting for a change.
        stage.getModel().onChange.addListener(momentListener);
        updateScheme();
    }

}
