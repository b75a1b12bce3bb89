package yo.lib.model;

/**
 * Roles in which the library can run.
 */
public class AppRole {
    /**
     * Role codes are plain ints starting at 1, so a zero value matches no role.
     */
    public static final int ACTIVITY = 1;
    public static final int DREAM = 2;
    public static final int TV = 3;
    public static final int WALLPAPER = 4;
}
