package yo.host.model;

/**
 * The edition of this build (license), set with the model's licence state.
 */
public class LicenseManager {
    public enum LicenseType {
        FREE,
        UNLIMITED
    }

    public static LicenseType license = LicenseType.FREE;
}
