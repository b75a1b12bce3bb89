package yo.daydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import rs.lib.mp.time.Clock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.bitmap.BitmapLoadTask;
import app.core.SystemContext;
import app.gl.GlRenderer;
import app.gl.ShadowGles20;
import server.StandInServer;
import yo.host.HostManager;
import yo.lib.gl.stage.YoStage;
import yo.wallpaper.LoadedHost;

/**
 * J10: the daydream as the system runs it: attached to its window, then dreaming, it shows the
 * landscape of the home location (its role is the dream's: home, whatever the app last showed); its
 * settings decide the window's flags, read once the host has loaded when the dream starts the process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGles20.class)
public class YoDreamServiceTest {
    private static final long JULY = 1782907200000L; // 2026-07-01 12:00 UTC

    @After
    public void dropQueuedWork() {
        Clock.setOffsetMillis(0);
    }

    /** The system's part: the dream's window, then the dream attached to it and started. */
    private static YoDreamService startDream() throws Exception {
        YoDreamService service = Robolectric.setupService(YoDreamService.class);
        // the window the system gives the dream when it attaches it
        Window window = ReflectionHelpers.callConstructor(Class.forName("com.android.internal.policy.PhoneWindow").asSubclass(Window.class),
                ClassParameter.from(Context.class, service));
        window.setWindowManager(service.getSystemService(WindowManager.class), null, "dream");
        window.getWindowManager().addView(window.getDecorView(), window.getAttributes());
        ReflectionHelpers.setField(service, "mWindow", window);
        service.onAttachedToWindow();
        service.onDreamingStarted();
        return service;
    }

    /** The landscape the dream shows, once its GL view has its surface and frames. */
    private static String shownLandscapeId(YoDreamService service) throws Exception {
        LoadedHost.runUntil(() -> {
            BitmapLoadTask.enablePngLoading = false;
            DaydreamController c = ReflectionHelpers.getField(service, "controller");
            return c != null && c.getStageView() != null && c.getStageView().layer != null;
        });
        DaydreamController controller = ReflectionHelpers.getField(service, "controller");
        GlRenderer renderer = controller.getStageView().layer.renderer;
        LoadedHost.onGl(renderer, 1280, 720);
        LoadedHost.runUntil(() -> {
            LoadedHost.onGl(renderer, 0, 0);
            YoStage stage = controller.getStageView().view == null ? null : controller.getStageView().view.yostage;
            return stage != null && stage.getLandscapeOrNull() != null && stage.getLandscape().isInitialised();
        });
        return controller.getStageView().view.yostage.getLandscape().info.getId();
    }

    @Test
    public void dreamShowsTheHomeLandscapeInTheWindowItsSettingsAsk() throws Exception {
        // a day in July: the landscape as it is most of the year (no new year's tree)
        Clock.setOffsetMillis(JULY);
        HostManager host = LoadedHost.start();
        DaydreamSettings.setFullscreen(true);
        // the user left the app on another location: the dream shows home
        host.getModel().getLocationModel().selectLocationId("gn:3067696", false);
        YoDreamService service = startDream();
        assertTrue(service.isFullscreen());
        assertFalse(service.isInteractive());

        assertEquals(host.getSessionHelper().resolveLandscapeId("#home"), shownLandscapeId(service));

        DaydreamController controller = ReflectionHelpers.getField(service, "controller");
        service.onDreamingStopped();
        service.onDetachedFromWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.isDisposing());
    }

    @Test
    @Config(instrumentedPackages = "process.dream.startedInANewProcess") // a sandbox of its own: nothing of the last host stays
    public void dreamStartedInANewProcessShowsTheHomeLandscapeOnceTheHostHasLoaded() throws Exception {
        Clock.setOffsetMillis(JULY);
        // nothing has loaded the host: the system starts the dream in the app's new process
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        Files.writeString(new File(files, "options.json").toPath(), "{\"debug\":{\"serverUrl\":\"" + StandInServer.start().baseUrl + "\"}}");
        SystemContext.loadFailed = false;
        YoDreamService service = startDream();

        String shown = shownLandscapeId(service);
        assertEquals(HostManager.getInstance().getSessionHelper().resolveLandscapeId("#home"), shown);
        assertEquals(DaydreamSettings.isFullscreen(), service.isFullscreen());
    }
}
