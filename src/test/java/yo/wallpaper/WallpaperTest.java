package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.SwitchPreferenceCompat;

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
            LoadedHost.onGl(engine.glSurfaceView.renderer, 0, 0);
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
        LoadedHost.onGl(renderer, 480, 800);
        LoadedHost.runUntil(() -> {
            LoadedHost.onGl(renderer, 0, 0);
            YoStage stage = engine.getRenderer().getStage();
            return stage != null && stage.getLandscapeOrNull() != null && stage.getLandscape().isInitialised();
        });

        YoStage stage = engine.getRenderer().getStage();
        assertEquals(host.getSessionHelper().resolveLandscapeId("#home"), stage.getLandscape().info.getId());
        // the landscape's texts (the station's label) are written in the wallpaper skin's fonts
        assertEquals(renderer.stage.getDisplayController().getTheme().getMediumFontStyle(), stage.mediumFontStyle);
        // frames go on while the wallpaper is seen: the wait screen fades out, the controller starts the scene
        LoadedHost.runUntil(() -> LoadedHost.onGl(renderer, 0, 0) && !engine.getStageHolder().waitScreen.isVisible());
        assertFalse(engine.getStageHolder().waitScreen.isVisible());

        // the home screen's first page shows the landscape's left part, its last page the right
        engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
        float left = pan(engine);
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, -1440, 0);
        float right = pan(engine);
        assertTrue(left + " > " + right, left > right);

        // hidden, the landscape stands still; shown again, it plays
        engine.onVisibilityChanged(false);
        frames(engine);
        assertFalse(stage.isPlay());
        engine.onVisibilityChanged(true);
        frames(engine);
        assertTrue(stage.isPlay());

        // the teardown runs in the next frame's tick; a device draws none after it (the surface goes first)
        engine.onDestroy();
        LoadedHost.onGl(renderer, 0, 0);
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
