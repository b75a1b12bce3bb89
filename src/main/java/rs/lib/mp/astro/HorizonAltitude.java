package rs.lib.mp.astro;

/**
 * The altitude at which a rise-set event happens, as the sine of the angle (RiseSetCalculator
 * compares sines of altitude): the sun's upper limb with refraction at -0.833 degrees, the moon's
 * at +0.133, civil twilight at -6 and the dark of the night (nautical twilight) at -12.
 */
public final class HorizonAltitude {
    private HorizonAltitude() {
    }

    public static double forEvent(String eventId) {
        double degrees;
        switch (eventId) {
            case "moonRiseSet":
                degrees = 0.133;
                break;
            case "civilianTwilight":
                degrees = -6.0;
                break;
            case "humanDark":
                degrees = -12.0;
                break;
            default:
                degrees = -0.833;
        }
        return Math.sin(Math.toRadians(degrees));
    }
}
