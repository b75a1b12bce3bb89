package yo.host;

import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import app.core.SystemContext;
import yo.lib.model.repository.Options;
import yo.wallpaper.LoadedHost;

/**
 * The app's own application, started as in a new process: every test gets a new application, but the JVM keeps
 * the statics that the last test's host left (its load mark, listeners on the location and landscape infos, the
 * system context that keeps the first application and so its database, the options that its own load makes), so
 * they are cleared first (there are none before the first host). Google's advertising-id service, which the Facebook
 * SDK binds at each host load, is declared unbindable: Robolectric never connects it, and each waiting bind holds one
 * of AsyncTask's threads, so after some twenty hosts no task ran any more. Named as the tests' application in
 * robolectric.properties.
 */
public class TestYoWindowApplication extends YoWindowApplication {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        if (HostManager.isInstanceCreated()) {
            LoadedHost.newProcess();
            SystemContext.setInstance(null);
            ReflectionHelpers.setStaticField(Options.class, "ourInstance", null);
        }
        super.onCreate();
    }
}
