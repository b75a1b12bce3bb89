package yo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.bitmap.BitmapLoadTask;
import launcher.GlSurfaces;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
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

    /**
     * The tests' day, 15 July 2026 at noon (GMT), for the app and the stand-in server: the landscape's seasons and
     * holidays and the weather don't follow the real date.
     */
    static final long TIME = 1784116800000L;

    /** When this sandbox's first test pinned the clock: later tests go on from there (its weather cache stays). */
    private static long pinnedAt;

    static HostManager startHost() throws Exception {
        return startHost(TIME);
    }

    /** The host started with the app's clock (and the stand-in's) at the given time. */
    static HostManager startHost(long time) throws Exception {
        if (pinnedAt == 0) {
            pinnedAt = System.currentTimeMillis();
        }
        Clock.setOffsetMillis(time + System.currentTimeMillis() - pinnedAt);
        // the stand-in's weather is that of the same moment
        server.StandInServer.clock = java.time.Clock.offset(java.time.Clock.systemUTC(), Duration.ofMillis(time - pinnedAt));
        HostManager host = LoadedHost.start();
        // pictures are decoded by Android (the native PNG reader isn't there off the device)
        BitmapLoadTask.enablePngLoading = false;
        return host;
    }

    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        return launch(intent, TIME);
    }

    static ActivityController<MainActivity> launch(Intent intent, long time) throws Exception {
        startHost(time);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shown = controller;
        runUntil(() -> app(controller) != null && app(controller).isContentReady());
        return controller;
    }

    /**
     * Ends a test: the activity (if any) destroyed, the clocks real again (the next test's application clears the
     * host's statics and the deferrer).
     */
    static void finish(ActivityController<MainActivity> controller) {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        shown = null;
        Clock.setOffsetMillis(0);
        server.StandInServer.clock = java.time.Clock.systemUTC();
    }

    /** Runs the code on the GL thread of the launched main screen, where its stage lives. */
    static <T> T onGlThread(Callable<T> code) {
        return GlSurfaces.call(GlSurfaces.find(shown.get().getWindow().getDecorView(), new ArrayList<>()).get(0), code);
    }

    /** A tap at a point of a GL view of the stage (in its own coordinates), given to the window's GL view as the user's touch. */
    static void tap(DisplayObject target, float x, float y) {
        float[] xy = onGlThread(() -> {
            Point2 p = target.localToGlobal(new Point2(x, y), new Point2());
            return new float[]{p.x, p.y};
        });
        View view = GlSurfaces.find(shown.get().getWindow().getDecorView(), new ArrayList<>()).get(0);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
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
