package yo.host;

import yo.wallpaper.LoadedHost;

/**
 * The app's own application, started as in a new process: every test gets a new application, but the JVM keeps
 * the statics that the last test's host left (its load mark, listeners on the location and landscape infos), so
 * they are cleared first (there are none before the first host). Named as the tests' application in robolectric.properties.
 */
public class TestYoWindowApplication extends YoWindowApplication {
    @Override
    public void onCreate() {
        if (HostManager.isInstanceCreated()) {
            LoadedHost.newProcess();
        }
        super.onCreate();
    }
}
