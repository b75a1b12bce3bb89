package rs.lib.mp;

/**
 * Global lib API object to enable/disable/configure or do any other manipulations using global lib flags
 */
public final class Flags {
    public static final Flags INSTANCE = new Flags();
    /**
     * Plain mutable statics with no synchronization; writes from other threads may not be seen at
     * once.
     */
    public static boolean enabled = false;
    public static boolean verboseLogEnabled = false;
    public static boolean extraFlag = false;
    public static boolean crashReportsEnabled = false;
    /** Developer mode: longer-lived caches and screens kept for inspection (the organizer's dispose delay). */
    public static boolean devMode = false;
    /** Offers the extended weather provider list (with Rallelix) in the provider pickers. */
    public static boolean intro = false;

    private Flags() {
    }
}
