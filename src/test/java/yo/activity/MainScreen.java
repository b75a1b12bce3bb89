package yo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.bitmap.BitmapLoadTask;
import launcher.GlSurfaces;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.time.Clock;
import yo.app.AppController;
import yo.host.HostManager;
import yo.wallpaper.LoadedHost;

/**
 * The main screen as the launcher starts it: the host loaded and pointed through its own debug setting at the
 * stand-in server (LoadedHost), then MainActivity with the given intent, run (its GL views given their surface and frames, see
 * GlSurfaces) until its app controller has its content.
 */
final class MainScreen {
    /** The activity whose window's GL views get their surface and frames while the test waits. */
    private static ActivityController<MainActivity> shown;

    private MainScreen() {
    }

    /** The tests' day, 15 July 2026 at noon (GMT): the landscape's seasons and holidays don't follow the real date. */
    static final long TIME = 1784116800000L;

    /** When this sandbox's first test pinned the clock: later tests go on from there (its weather cache stays). */
    private static long pinnedAt;

    static HostManager startHost() throws Exception {
        if (pinnedAt == 0) {
            pinnedAt = System.currentTimeMillis();
        }
        Clock.setOffsetMillis(TIME + System.currentTimeMillis() - pinnedAt);
        HostManager host = LoadedHost.start();
        // pictures are decoded by Android (the native PNG reader isn't there off the device)
        BitmapLoadTask.enablePngLoading = false;
        return host;
    }

    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        startHost();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shown = controller;
        runUntil(() -> app(controller) != null && app(controller).isContentReady());
        return controller;
    }

    /**
     * Ends a test: the activity (if any) destroyed, the clock real again (the next test's application clears the
     * host's statics and the deferrer).
     */
    static void finish(ActivityController<MainActivity> controller) {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        shown = null;
        Clock.setOffsetMillis(0);
    }

    /** Runs the code on the GL thread of the launched main screen, where its stage lives. */
    static <T> T onGlThread(Callable<T> code) {
        return GlSurfaces.call(GlSurfaces.find(shown.get().getWindow().getDecorView(), new ArrayList<>()).get(0), code);
    }

    static AppController app(ActivityController<MainActivity> controller) {
        Object fragment = controller.get().getFragment();
        return fragment instanceof MainFragment ? ((MainFragment) fragment).getAppController() : null;
    }

    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (shown != null && !shown.get().isDestroyed()) {
                GlSurfaces.frame(shown.get().getWindow().getDecorView());
            }
        }
    }
}
