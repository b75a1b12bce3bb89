package yo.alarm.lib.provider;

/**
 * The authority of the alarm clock's content, given by the host at its start.
 */
public class ClockContentProvider {
    private static String authority;

    public static void setAuthority(String value) {
        authority = value;
    }

    public static String getAuthority() {
        return authority;
    }
}
