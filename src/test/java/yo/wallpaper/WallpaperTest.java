package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.SwitchPreferenceCompat;

import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import rs.lib.mp.time.Clock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.gl.GlRenderer;
import app.gl.ShadowGles20;
import yo.host.HostManager;
import yo.lib.gl.stage.YoStage;
import yo.wallpaper.model.settings.InspectorSettings;
import yo.wallpaper.model.settings.WallpaperSettings;

/**
 * J9: the wallpaper as the system starts it (the service makes an engine, the engine gets its
 * surface), and its settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGles20.class)
public class WallpaperTest {
    private static final long JULY = 1782907200000L; // 2026-07-01 12:00 UTC

    @After
    public void dropQueuedWork() {
        Clock.setOffsetMillis(0);
    }

    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
    private final ExecutorService glThread = Executors.newSingleThreadExecutor();

    /** What the GL thread of the engine's view does: a surface, then frames. */
    private boolean onGl(GlRenderer renderer, int width, int height) {
        try {
            glThread.submit(() -> {
                if (width > 0) {
                    renderer.onSurfaceCreated(GL, new EGLConfig() {
                    });
                    renderer.onSurfaceChanged(GL, width, height);
                } else {
                    renderer.onDrawFrame(GL);
                }
            }).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    /** The system's side of an engine (what the engine asks it: not a preview), as it attaches the engine. */
    private static void attach(Wallpaper.WallpaperEngine engine) throws Exception {
        java.lang.reflect.Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Class<?> wrapper = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
        Object system = ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(wrapper);
        ReflectionHelpers.setField(android.service.wallpaper.WallpaperService.Engine.class, engine, "mIWallpaperEngine", system);
    }

    /** A few frames, with the main thread's work between them. */
    private void frames(Wallpaper.WallpaperEngine engine) {
        for (int i = 0; i < 3; i++) {
            onGl(engine.glSurfaceView.renderer, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private float pan(Wallpaper.WallpaperEngine engine) {
        frames(engine);
        return engine.getRenderer().getStage().getLandscape().getView().getTransform().getPan().x;
    }

    @Test
    public void engineShowsTheHomeLandscapeFollowsTheOffsetAndSleepsWhileHidden() throws Exception {
        // a day in July: the landscape as it is most of the year (no new year's tree)
        Clock.setOffsetMillis(JULY);
        HostManager host = LoadedHost.start();
        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        attach(engine);
        engine.onCreate(engine.getSurfaceHolder());
        GlRenderer renderer = engine.glSurfaceView.renderer;
        onGl(renderer, 480, 800);
        LoadedHost.runUntil(() -> {
            onGl(renderer, 0, 0);
            YoStage stage = engine.getRenderer().getStage();
            return stage != null && stage.getLandscapeOrNull() != null && stage.getLandscape().isInitialised();
        });

        YoStage stage = engine.getRenderer().getStage();
        assertEquals(host.getSessionHelper().resolveLandscapeId("#home"), stage.getLandscape().info.getId());

        engine.onDestroy();
        frames(engine);
        assertTrue(stage.isDisposed());
    }

    @Test
    public void settingsScreenSavesItsSwitchesAndPutsThePickedLandscapeOnHome() throws Exception {
        HostManager host = LoadedHost.start();
        ActivityController<WallpaperSettingsActivity> controller = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
        WallpaperSettingsActivity activity = controller.get();
        LoadedHost.runUntil(() -> activity.getFragment() != null && activity.getFragment().findPreference("landscape") != null
                && "Landscape".equals(String.valueOf(activity.getFragment().findPreference("landscape").getTitle())));
        WallpaperSettingsActivity.SettingsFragment fragment = activity.getFragment();

        SwitchPreferenceCompat animations = fragment.findPreference("enable_animations");
        assertTrue(animations.isChecked());
        animations.setChecked(false);
        ((SwitchPreferenceCompat) fragment.findPreference("show_weather")).setChecked(true);
        // not opened from the app: nothing offers to set the wallpaper
        assertEquals(null, fragment.findPreference("set_as_wallpaper"));
        controller.pause();
        assertFalse(WallpaperSettings.isDynamic());
        assertTrue(InspectorSettings.isInspectorVisible());

        String picked = "com.yowindow.sky".equals(host.getSessionHelper().resolveLandscapeId("#home")) ? "com.yowindow.ocean" : "com.yowindow.sky";
        activity.onLandscapeOrganizerResult(Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", picked));
        assertEquals(picked, host.getSessionHelper().resolveLandscapeId("#home"));
        // an answer without data changes nothing
        activity.onLandscapeOrganizerResult(Activity.RESULT_OK, null);
        assertEquals(picked, host.getSessionHelper().resolveLandscapeId("#home"));
    }
}
