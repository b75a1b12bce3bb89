/*
 * Maps density indexes 0 to 5 to a scale factor and a name, held in two parallel arrays.
 */
package rs.lib.mp;

/**
 * Contains scale factors map for different densities.
 *
 * 0 - ldpi
 *  1 - mdpi
 *  2 - hdpi
 *  3 - xhdpi
 *  4 - xxhdpi
 *  5 - xxxhdpi
 */
public final class Density {
    public static final Density INSTANCE = new Density();
    public static final Density instance = INSTANCE;

    private static final float[] scaleFactors = {0.75f, 1.0f, 1.5f, 2.0f, 3.0f, 4.0f};
    private static final String[] densityNames = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};

    private Density() {
    }

    public final float getScaleFactor(int index) {
        // Out-of-range indexes fall back to 1.0, the mdpi factor, so -1 or 6 behave as mdpi.
        return index < 0 || index > 5 ? 1.0f : scaleFactors[index];
    }

    /**
     * Returns the shared array itself, so a caller that writes into it changes what every later
     * caller sees.
     */
    public final String[] getDensityNames() {
        return densityNames;
    }

    public final float[] getScaleFactors() {
        return scaleFactors;
    }
}
