package yo.host.model;

import yo.host.HostManager;
import yo.host.startup.LicenseInfo;

/**
 * The host's licence access: the edition of this build (license), and the licence state of the
 * model.
 */
public class LicenseManager {
    public enum LicenseType {
        FREE,
        UNLIMITED
    }

    public static LicenseType license = LicenseType.FREE;

    public LicenseInfo getLicenseInfo() {
        return HostManager.getInstance().getModel().getInfoRegistry();
    }
}
