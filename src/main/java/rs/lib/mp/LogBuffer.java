package rs.lib.mp;

/**
 * A global object to be able to capture tracing log.
 */
public final class LogBuffer {

    public static boolean enabled = false;
    public static final LogBuffer instance = new LogBuffer();
    /**
     * Only appended to while enabled is true; Log2 resets it once it passes one million
     * characters.
     */
    public static String buffer = "";

    private LogBuffer() {
    }
}
