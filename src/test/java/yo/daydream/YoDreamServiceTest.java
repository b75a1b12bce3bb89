package yo.daydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import org.junit.After;
import rs.lib.mp.time.Clock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.gl.GlRenderer;
import app.gl.ShadowGles20;
import yo.host.HostManager;
import yo.lib.gl.stage.YoStage;
import yo.wallpaper.LoadedHost;

/**
 * J10: the daydream as the system runs it: attached to its window, then dreaming, it shows the
 * landscape of the home location; its settings decide the window's flags.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGles20.class)
public class YoDreamServiceTest {
    private static final long JULY = 1782907200000L; // 2026-07-01 12:00 UTC

    @After
    public void dropQueuedWork() {
        Clock.setOffsetMillis(0);
    }

    @Test
    public void dreamShowsTheHomeLandscapeInTheWindowItsSettingsAsk() throws Exception {
        // a day in July: the landscape as it is most of the year (no new year's tree)
        Clock.setOffsetMillis(JULY);
        HostManager host = LoadedHost.start();
        DaydreamSettings.setFullscreen(true);
        YoDreamService service = Robolectric.setupService(YoDreamService.class);
        // the window the system gives the dream when it attaches it
        Window window = ReflectionHelpers.callConstructor(Class.forName("com.android.internal.policy.PhoneWindow").asSubclass(Window.class),
                ClassParameter.from(Context.class, service));
        window.setWindowManager(service.getSystemService(WindowManager.class), null, "dream");
        window.getWindowManager().addView(window.getDecorView(), window.getAttributes());
        ReflectionHelpers.setField(service, "mWindow", window);
        service.onAttachedToWindow();
        service.onDreamingStarted();
        assertTrue(service.isFullscreen());
        assertFalse(service.isInteractive());

        DaydreamController controller = ReflectionHelpers.getField(service, "controller");
        LoadedHost.runUntil(() -> controller.getStageView() != null && controller.getStageView().layer != null);
        GlRenderer renderer = controller.getStageView().layer.renderer;
        LoadedHost.onGl(renderer, 1280, 720);
        LoadedHost.runUntil(() -> {
            LoadedHost.onGl(renderer, 0, 0);
            YoStage stage = controller.getStageView().view == null ? null : controller.getStageView().view.yostage;
            return stage != null && stage.getLandscapeOrNull() != null && stage.getLandscape().isInitialised();
        });
        assertEquals(host.getSessionHelper().resolveLandscapeId("#home"), controller.getStageView().view.yostage.getLandscape().info.getId());

        service.onDreamingStopped();
        service.onDetachedFromWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.isDisposing());
    }
}
