package rs.lib.mp.units;

/**
 * The aspects a unit system sets, in the order settings screens list them, and their names
 * (translation keys). "pressureLevel" is not a unit but the level pressure is told for.
 */
public final class AspectNames {
    public static final String[] ASPECT_IDS = {"temperature", "wind_speed", "pressure", "pressureLevel", "distance", "rain_rate"};
    public static final String[] ASPECT_NAMES = {"Temperature", "Wind", "Pressure", "Pressure level", "Visibility", "Precipitation rate"};

    private AspectNames() {
    }

    public static String getAspectName(String aspectId) {
        for (int i = 0; i < ASPECT_IDS.length; i++) {
            if (ASPECT_IDS[i].equals(aspectId)) return ASPECT_NAMES[i];
        }
        return aspectId;
    }
}
