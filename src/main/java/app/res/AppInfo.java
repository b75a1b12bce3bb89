/*
 * Lazily created singleton; storeUrl stays null until it is assigned, and the startup-error dialog
 * opens it.
 */
package app.res;

/**
 * App specific info.
 */
public class AppInfo {

	public String storeUrl;

	//@formatter:off
	private static AppInfo instance;
	public static synchronized AppInfo getInstance () {
        if (instance == null)
            instance = new AppInfo();
            
        return instance;
	}
	//@formatter:on
}
