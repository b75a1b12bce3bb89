package yo.host.startup;

/**
 * The build's store and release settings, set by HostManager at start and read across the app.
 */
public class StoreConfig {
    public static Boolean isProduction = true;
    public static HostModel.Store store = HostModel.Store.PLAY_STORE;
}
