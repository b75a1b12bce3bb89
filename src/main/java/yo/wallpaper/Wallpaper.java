/*
 * Starts a live wallpaper engine only after two independent events, in either order: the host
 * finishing its load (onHostLoaded) and the GL surface's first creation (glCreatedListener, which
 * records the GL thread's controller). startIfReady waits for both, then posts the landscape setup
 * actions to that GL thread. System callbacks for visibility, offsets, surface size and taps
 * become actions posted to the GL thread or the main thread. The public methods ending in Async
 * check the volatile destroyed flag before touching the stage or model, so work still queued after
 * onDestroy does nothing. Teardown runs in the reverse order: GL-side disposal first, then release
 * on the main thread.
 */
package yo.wallpaper;

import android.os.Bundle;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.core.SystemContext;
import app.core.gl.GlTouchEvent;
import app.gl.GlRenderer;
import app.gl.GlStage;
import app.main.stage.WeatherSession;
import app.sound.SoundManager;
import app.text.field.FontManager;
import rs.lib.gl.GlStageHost;
import rs.lib.mp.deferred.ThreadController;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import yo.host.HostManager;
import yo.host.LandscapeIdResolver;
import yo.host.UiLoadTask;
import yo.host.skin.UiSkinInitializer;
import yo.host.skin.WaitScreenController;
import yo.lib.gl.stage.YoGLSurfaceView;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.mp.model.location.weather.LocationWeatherLoader;
import yo.wallpaper.model.WallpaperContext;
import yo.wallpaper.model.settings.WallpaperSettings;
import yo.wallpaper.stage.BaseWallpaperViewController;
import yo.wallpaper.stage.ClassicWallpaperViewController;
import yo.wallpaper.stage.PhoneWallpaperViewController;
import yo.wallpaper.stage.ViewHolder;
import yo.wallpaper.stage.WallpaperStageRenderer;

/**
 * The live wallpaper. Each engine draws, on a GL surface of its own, the landscape of the home
 * location (or the landscape chosen in the wallpaper settings) under live weather, and pans it as
 * the home screen scrolls.
 */
public class Wallpaper extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    public class WallpaperEngine extends Engine {
        /**
         * Work the engine puts off until the weather may load.
         */
        public interface WeatherDelayListener {
            void run();
        }

        /**
         * The GL view of the engine: it draws into the wallpaper's surface, not into a window.
         */
        public class WallpaperGlView extends YoGLSurfaceView {
            public WallpaperGlView() {
                super(Wallpaper.this);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            @Override
            protected void doGlSurfaceCreated() {
            }

            void release() {
                onDetachedFromWindow();
            }
        }

        public WallpaperGlView glSurfaceView;
        public WallpaperStageRenderer wallpaperRenderer;
        public volatile boolean destroyed;
        public boolean showHome;
        /**
         * Runs on whatever thread the state manager's signal fires on and hops to the main thread.
         * release removes it from configChangeSignal, but only when applyTask was created.
         */
        public final EventListener<Event> timeUpdateListener = e -> mainThread().post(new WallpaperUpdateAction(this));
        private final ViewHolder stageHolder = new ViewHolder();
        private WallpaperContext model;
        private WallpaperController controller;
        private SoundManager soundController;
        private WallpaperApplyTask applyTask;
        private UiLoadTask uiLoadTask;
        /**
         * Android reports xOffset in the range 0 to 1; 0.5 is the middle, used until the launcher
         * sends a first offset.
         */
        private volatile float offsetX = 0.5f;
        /**
         * hostLoaded and started are touched only from main-thread code. started keeps
         * startIfReady from running twice and picks the teardown path in onDestroy and release.
         */
        private boolean hostLoaded;
        private boolean started;

        /**
         * Volatile because glCreatedListener writes it and main-thread callbacks read it through
         * getStage.
         */
        private volatile ThreadController glThread;

        private final EventListener<Event> glCreatedListener = e -> {
            // The surface can be created again after a pause; only the first creation sets up the
            // weather session and glThread.
            if (glThread != null) return;
            // The session is bound to the thread that fires onSurfaceCreated; onUiLoaded and the
            // GL-side step of onDestroy later reach it through WeatherSession.current().
            WeatherSession.create(Thread.currentThread());
            glThread = glSurfaceView.renderer.getThreadController();
            // startIfReady reads main-thread state such as hostLoaded and model, so it is posted
            // there rather than called directly.
            mainThread().post(() -> {
                startIfReady();
                return null;
            });
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            glSurfaceView = new WallpaperGlView();
            wallpaperRenderer = new WallpaperStageRenderer(this);
            glSurfaceView.onSurfaceCreated.addListener(glCreatedListener);
            // The callback may arrive after the engine is gone, which is why onHostLoaded checks
            // destroyed first.
            HostManager.getInstance().requestLoadWithCallback(() -> onHostLoaded());
        }

        private void onHostLoaded() {
            if (destroyed) return;
            model = new WallpaperContext();
            model.getLocation().select("#home");
            soundController = new SoundManager(Wallpaper.this, "sound");
            controller = new WallpaperController(this);
            controller.initialize();
            // Set before startIfReady, which requires it. If the GL surface came first, its
            // earlier startIfReady call returned early, and this call is the one that proceeds.
            hostLoaded = true;
            startIfReady();
        }

        /**
         * Once the host is loaded and the GL surface is there, the stage is made and the first
         * landscape loads, on the GL thread.
         */
        private void startIfReady() {
            // Example: surface created first, so glThread is set but hostLoaded is false and the
            // call returns; once onHostLoaded runs, all four checks pass and started becomes true.
            if (started || !hostLoaded || glThread == null || destroyed) return;
            started = true;
            LandscapeIdResolver resolver = HostManager.getInstance().getSessionHelper();
            // A landscape chosen in the wallpaper settings wins; without one, the home location's
            // id is used. Either one then goes through resolveNullableId.
            String landscapeId = WallpaperSettings.getSelectedLandscapeId();
            if (landscapeId == null) {
                landscapeId = resolver.resolveLocationId("#home");
            }
            landscapeId = resolver.resolveNullableId(landscapeId);
            LocationWeatherLoader loader = model.getLocation().observer;
            applyTask = new WallpaperApplyTask(this, "#home", loader);
            ThreadController stage = getStage();
            stage.post(applyTask);
            stage.post(new WallpaperAlphaAction(this));
            stage.post(new WallpaperNameAction(this, landscapeId));
            // Applies the visibility at start time, because onVisibilityChanged returns before
            // posting its actions while started is false.
            setSceneEnabledAsync(isVisible());
        }

        /**
         * Puts the view and the wait screen on the GL stage, over the landscape stage the renderer
         * made. Skipped when the renderer was not started.
         */
        public void startStageAsync() {
            YoStage yoStage = wallpaperRenderer.getStage();
            if (destroyed || yoStage == null) return;
            GlRenderer renderer = glSurfaceView.renderer;
            GlStage glStage = (GlStage) renderer.stage;
            glStage.getDisplayController().setLevelAndScale(DeviceProfile.sizeClass);
            stageHolder.stage = new GlStageHost();
            stageHolder.stage.stage = glStage;
            BaseWallpaperViewController view = DeviceProfile.isPhone ? new PhoneWallpaperViewController(this) : new ClassicWallpaperViewController(this);
            view.stage = yoStage;
            stageHolder.view = view;
            glStage.addChild(view);
            WaitScreenController skin = new WaitScreenController(renderer);
            skin.name = "WaitScreenController.Wallpaper";
            controller.getStageController().setHost(skin);
            WaitScreen screen = skin.getScreen();
            stageHolder.waitScreen = screen;
            glStage.addChild(screen);
            // Shown at full opacity at once, so it covers the stage until the landscape arrives.
            screen.instantFadeIn();
            // Created here and consumed by preloadLandscapeAsync, which therefore needs this
            // method to have run. Its stageHolder.view check enforces that.
            uiLoadTask = new UiLoadTask(renderer);
        }

        /**
         * Loads the UI atlas, the stage's textures and the landscape, then hands the landscape to
         * the controller, which fades the wait screen out.
         */
        public void preloadLandscapeAsync(String landscapeId) {
            // A null view means startStageAsync has not run, or returned early because the
            // renderer had no stage.
            if (destroyed || stageHolder.view == null) return;
            YoStage yoStage = stageHolder.view.stage;
            CompositeTask task = new CompositeTask();
            task.setName("Wallpaper preload");
            task.add(uiLoadTask);
            task.add(yoStage.getTextureController().requestLoadTask());
            LandscapeLoadTask loadTask = LandscapeLoadTaskFactory.build(yoStage, landscapeId);
            task.add(loadTask);
            task.onFinishCallback = event -> {
                // A cancelled preload, or one finishing after destroy, ends silently.
                if (destroyed || task.isCancelled()) return;
                // On failure only a log entry is made; the controller never gets a landscape, so
                // the wait screen stays up.
                if (task.getError() != null || loadTask.landscape == null) {
                    DebugLog.logSevere("Wallpaper preload failed, error=" + task.getError());
                    return;
                }
                // Runs before setLandscape, so the skin's font styles are on the wait screen and
                // the stage before the controller receives the landscape.
                onUiLoaded();
                controller.setLandscape(loadTask.landscape);
            };
            task.start();
        }

        private void onUiLoaded() {
            GlStage glStage = (GlStage) glSurfaceView.renderer.stage;
            WeatherSession.current().task = uiLoadTask.getAtlas();
            ((FontManager) glStage.getInputController()).initialize(uiLoadTask.getAtlas());
            UiSkinInitializer skin = new UiSkinInitializer(glStage.getDisplayController());
            glStage.getDisplayController().setTheme(skin);
            WaitScreen screen = stageHolder.waitScreen;
            screen.mediumFontStyle = skin.getMediumFontStyle();
            screen.smallFontStyle = skin.getSmallFontStyle();
            screen.temperatureFontStyle = skin.getTemperatureFontStyle();
            YoStage yoStage = wallpaperRenderer.getStage();
            yoStage.smallFontStyle = skin.getSmallFontStyle();
            yoStage.mediumFontStyle = skin.getMediumFontStyle();
            // Released only after the atlas has been handed to the weather session and the font
            // manager.
            uiLoadTask.release();
        }

        /**
         * The weather of the wallpaper's location loads only while the wallpaper is seen.
         */
        public void setSceneEnabledAsync(boolean enabled) {
            if (destroyed) return;
            LocationWeatherLoader loader = model.getLocation().observer;
            // Current weather and forecast loading are switched together.
            loader.currentTasks.setEnabled(enabled);
            loader.forecastTasks.setForecastEnabled(enabled);
        }

        /**
         * A hidden wallpaper is silent; a shown one plays at the volume of its settings.
         */
        public void setPlaybackEnabledAsync(boolean enabled) {
            if (destroyed) return;
            if (enabled) {
                controller.applyDimming();
            } else {
                soundController.setVolume(0);
            }
        }

        public void applyOffsetAsync(float value) {
            // Stored even after destroy; updateOffsetAsync can reapply the stored value later
            // without a new one.
            offsetX = value;
            updateOffsetAsync();
        }

        public void updateOffsetAsync() {
            if (destroyed) return;
            wallpaperRenderer.setXOffset(offsetX);
        }

        /**
         * A tap on the home screen reaches the landscape as a touch down and up at that point.
         */
        public void sendTapAsync(int x, int y) {
            // The renderer's stage may not be a GlStage yet, in which case the tap is dropped.
            if (destroyed || !(glSurfaceView.renderer.stage instanceof GlStage)) return;
            GlStage glStage = (GlStage) glSurfaceView.renderer.stage;
            // Down and up share one timestamp as both down time and event time, so the stage sees
            // a zero-length tap at (x, y).
            long time = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
                glStage.dispatchTouch(new GlTouchEvent(event, time), time);
                // MotionEvent.obtain takes an event from a shared pool, so each one is recycled
                // after dispatch.
                event.recycle();
            }
        }

        /**
         * The remote config decides whether the weather may load in the background; the cache
         * follows it.
         */
        public void runLocationCheck() {
            if (destroyed || applyTask == null) return;
            showHome = HostManager.getInstance().getStateManager().isBackgroundDownloadForbidden();
            getStage().post(new LocationUpdateCallback(applyTask));
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Guards callbacks that arrive before onCreate has made the view.
            if (glSurfaceView == null) return;
            if (visible) {
                // Rendering pauses and resumes with visibility even before start; only the
                // controller and the posted actions wait for started.
                glSurfaceView.onResume();
            } else {
                glSurfaceView.onPause();
            }
            // started implies onHostLoaded ran, so controller is non-null below.
            if (!started) return;
            if (visible) {
                controller.onSettingsChanged();
            } else {
                controller.onPause();
            }
            ThreadController main = mainThread();
            main.post(new WallpaperEnabledAction(this, visible));
            main.post(new WallpaperFlagAction(this, visible));
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            ThreadController stage = getStage();
            // Before the GL thread exists the offset is only stored; offsetX is volatile, so the
            // GL thread sees it later when updateOffsetAsync applies it.
            if (stage == null) {
                offsetX = xOffset;
                return;
            }
            stage.post(new FloatSetterAction(this, xOffset));
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            ThreadController stage = getStage();
            if (stage != null) {
                stage.post(new WallpaperOffsetAction(this));
            }
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            ThreadController stage = getStage();
            // Only tap commands are forwarded, and only once the GL thread exists; every command
            // still reaches super.
            if (android.app.WallpaperManager.COMMAND_TAP.equals(action) && stage != null) {
                stage.post(new WallpaperSizeAction(this, x, y));
            }
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        /**
         * The controller and the stage go on the GL thread, then the model and the GL view on the
         * main thread.
         */
        @Override
        public void onDestroy() {
            // Set first so that async work already queued on either thread bails out.
            destroyed = true;
            ThreadController stage = getStage();
            // With no GL thread, or before start, nothing lives on the GL side, so release runs at
            // once. In that case release also disposes the controller itself.
            if (stage == null || !started) {
                release();
            } else {
                stage.post(() -> {
                    controller.dispose();
                    if (stageHolder.stage != null) {
                        stageHolder.dispose();
                    }
                    // Released on the GL thread, the same thread that created the session in
                    // glCreatedListener.
                    WeatherSession.current().release();
                    // Main-thread cleanup waits until the stage and controller are disposed on the
                    // GL thread.
                    mainThread().post(() -> {
                        release();
                        return null;
                    });
                    return null;
                });
            }
            // Called right away, before the posted GL-side disposal has run.
            super.onDestroy();
        }

        private void release() {
            if (applyTask != null) {
                HostManager.getInstance().getStateManager().configChangeSignal.removeListener(timeUpdateListener);
            }
            if (controller != null && !started) {
                controller.dispose();
            }
            if (model != null) {
                model.dispose();
                // Nulled here; the async methods that read model check destroyed first, which is
                // already true by now.
                model = null;
            }
            if (soundController != null) {
                soundController.dispose();
            }
            // Detaches the listener, then lets the GL view drop its surface through
            // onDetachedFromWindow.
            glSurfaceView.onSurfaceCreated.removeListener(glCreatedListener);
            glSurfaceView.release();
        }

        private ThreadController mainThread() {
            return SystemContext.requireInstance().controller;
        }

        /**
         * The GL thread's controller, where the stage lives; null until the GL surface is made.
         */
        public ThreadController getStage() {
            return glThread;
        }

        public WallpaperStageRenderer getRenderer() {
            return wallpaperRenderer;
        }

        public WallpaperContext getModel() {
            return model;
        }

        public ViewHolder getStageHolder() {
            return stageHolder;
        }

        public SoundManager getSoundController() {
            return soundController;
        }

        public float getOffsetX() {
            return offsetX;
        }
    }
}
