package rs.lib.mp.astro;

/**
 * A direction in the sky seen from a place on earth, in degrees: azimuth from north, altitude
 * (elevation) above the horizon.
 */
public final class HorizontalPoint {
    public double azimuth;
    public double altitude;

    public HorizontalPoint(double azimuth, double altitude) {
        this.azimuth = azimuth;
        this.altitude = altitude;
    }

    public double getElevation() {
        return this.altitude;
    }
}
