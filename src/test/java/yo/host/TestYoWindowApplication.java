package yo.host;

import org.robolectric.util.ReflectionHelpers;

import app.core.SystemContext;
import yo.lib.model.repository.Options;
import yo.wallpaper.LoadedHost;

/**
 * The app's own application, started as in a new process: every test gets a new application, but the JVM keeps
 * the statics that the last test's host left (its load mark, listeners on the location and landscape infos, the
 * system context that keeps the first application and so its database, the options that its own load makes), so
 * they are cleared first (there are none before the first host). Named as the tests' application in robolectric.properties.
 */
public class TestYoWindowApplication extends YoWindowApplication {
    @Override
    public void onCreate() {
        if (HostManager.isInstanceCreated()) {
            LoadedHost.newProcess();
            SystemContext.setInstance(null);
            ReflectionHelpers.setStaticField(Options.class, "ourInstance", null);
        }
        super.onCreate();
    }
}
