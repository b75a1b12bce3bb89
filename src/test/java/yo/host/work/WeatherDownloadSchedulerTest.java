package yo.host.work;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import androidx.work.WorkManager;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.Platform;
import yo.host.HostManager;
import yo.host.remoteconfig.RemoteConfigController;
import yo.wallpaper.LoadedHost;
import yo.widget.WidgetInfo;
import yo.widget.WidgetThemeConfig;

/** The weather downloads that the app's notification and widgets ask for are scheduled as work. */
@RunWith(RobolectricTestRunner.class)
public class WeatherDownloadSchedulerTest {

    /**
     * The remote config forbids background download on this device (the widgets then pause their own),
     * with the flag that disables the scheduler where it is allowed: a forecast widget placed then still
     * gets its forecast download scheduled.
     */
    @Test
    public void forbiddenBackgroundDownloadKeepsTheScheduler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launcher.WorkDevice.prepare(app);
        HostManager host = LoadedHost.start();
        RemoteConfigController config = host.getStateManager();
        Platform given = config.configProvider;
        config.configProvider = (Platform) Proxy.newProxyInstance(Platform.class.getClassLoader(), new Class<?>[]{Platform.class},
                (p, m, a) -> a == null ? m.invoke(given, a)
                        : "aggressive_background_download_forbidden_since_android_api".equals(a[0]) ? (Object) 1000L
                        : "disable_job_controller_if_aggressive_background_download_allowed".equals(a[0]) ? (Object) true
                        : m.invoke(given, a));
        config.configChangeSignal.dispatch(null);

        WidgetThemeConfig widgets = host.getModel().getWidgetModel();
        widgets.putWidgetInfo(new WidgetInfo(1, 3, "#home"));
        widgets.apply();
        String work = WeatherDownloadWorker.Companion.buildWorkName(host.getModel().getLocationModel().getHomeId(), "forecast");
        assertFalse("no forecast download scheduled", WorkManager.getInstance(app).getWorkInfosForUniqueWork(work).get().isEmpty());
    }
}
