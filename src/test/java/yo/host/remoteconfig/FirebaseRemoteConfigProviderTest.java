package yo.host.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import rs.lib.mp.task.Task2;
import yo.app.R;

/**
 * The remote config the host starts with: the defaults task reads the app's defaults resource into
 * the provider, and a fetch that brings nothing new leaves them in force.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseRemoteConfigProviderTest {
    @Test
    public void defaultsAreInForceBeforeAndAfterAFetch() {
        Application app = RuntimeEnvironment.getApplication();
        if (SystemContext.getInstance() == null) {
            SystemContext.initialize(app);
        }
        FirebaseRemoteConfigProvider provider = new FirebaseRemoteConfigProvider();
        provider.setDebugEnabled(false);

        Task2 defaults = provider.loadResource(app, R.xml.remote_config_defaults);
        defaults.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(defaults.isSuccess());
        assertEquals(5000L, provider.getLongSetting("transient_weather_radius_meters"));
        assertEquals("all", provider.getStringSetting("limit_background_weather"));
        assertFalse(provider.hasSetting("internet_access_lock"));
        assertTrue(provider.hasSetting("purge_appdata"));

        Task2 fetch = provider.loadEntry(0L);
        fetch.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fetch.isSuccess());
        provider.flushStorage();
        assertEquals(5000L, provider.getLongSetting("transient_weather_radius_meters"));
    }
}
