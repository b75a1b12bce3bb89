package yo.lib.model;

import java.util.HashMap;

/**
 * A collection of landscape styles: rain and snow densities, from light to heavy.
 * <p>
 * Use lowercase "unknown" key for unknown precipitation intensity
 */
public class YoStyles {


    public static class RainStyle {
        public float density;
        public float alpha;

        public RainStyle(float density, float alpha) {
            this.density = density;
            this.alpha = alpha;
        }
    }

    /**
     * Lookup keys are "light", "regular", "heavy" and "unknown"; any other key yields null from
     * get().
     */
    public static final HashMap<String, RainStyle> RAIN = new HashMap<>();

    static {
        RAIN.put("light", new RainStyle(0.07f, 0.8f));
        // One shared instance backs both "regular" and "unknown", so mutating its public fields
        // changes both entries.
        RainStyle r = new RainStyle(0.3f, 0.7f);
        RAIN.put("regular", r);
        RAIN.put("unknown", r);
        RAIN.put("heavy", new RainStyle(1.0f, 0.6f));
    }

    public static final HashMap<String, Float> SNOW_DENSITIES = new HashMap<>();

    static {
        SNOW_DENSITIES.put("light", 0.1f);
        // The same boxed value serves "regular" and "unknown", so unknown snow intensity is drawn
        // at regular density 0.5.
        Float s = 0.5f;
        SNOW_DENSITIES.put("regular", s);
        SNOW_DENSITIES.put("unknown", s);
        SNOW_DENSITIES.put("heavy", 1f);
    }
}
