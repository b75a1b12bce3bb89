package yo.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.bitmap.BitmapLoadTask;
import app.bitmap.BitmapManager;
import app.core.SystemContext;
import app.gl.GlRenderer;
import app.event.Signal;
import common.core.shared.lib.model.ModelHolder;

import yo.host.HostManager;
import yo.host.startup.HostLoadTask;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;
import yo.lib.model.repository.YoRepository;
import yo.lib.mp.model.location.LocationInfoCollection;

/**
 * The host loaded as the application loads it, pointed through its own debug setting at the
 * stand-in server; and a wait that lets the main looper and the other threads run.
 * Each test gets a new application, as a new process would, but the JVM's statics stay: the
 * host's once-per-process marks (the load task's start, the bitmap manager) are cleared first.
 */
public final class LoadedHost {
    private LoadedHost() {
    }

    public static HostManager start() throws IOException, InterruptedException {
        String serverUrl = server.StandInServer.start().baseUrl;
        File options = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        try (FileWriter out = new FileWriter(options)) {
            out.write("{\"debug\":{\"serverUrl\":\"" + serverUrl + "\"}}");
        }
        // the device ships the app's native library; the JVM has none, so the screens that
        // refuse to start without it are let start, and PNGs load through Android's decoder
        SystemContext.loadFailed = false;
        HostManager host = HostManager.getInstance();
        if (!host.isLoaded()) {
            newProcess();
        }
        host.requestLoad();
        runUntil(host::isLoaded);
        BitmapLoadTask.enablePngLoading = false;
        return host;
    }

    public static void newProcess() {
        // the last test's queued work (its models' updates) stays in the thread's deferrer
        rs.lib.mp.deferred.ThreadController controller = rs.lib.mp.deferred.ControllerRegistry.getController();
        if (controller != null) {
            controller.getDeferrer().clear();
        }
        // no downloads of the last minute (the monitor refuses an 11th automatic request a minute for one url)
        ReflectionHelpers.<java.util.List<?>>getStaticField(rs.lib.mp.download.DownloadsMonitor.class, "eventQueue").clear();
        ReflectionHelpers.setStaticField(HostLoadTask.class, "initStarted", false);
        ReflectionHelpers.setStaticField(BitmapManager.class, "instance", null);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(LandscapeInfoCollection.class, "infoMap").clear();
        ReflectionHelpers.setStaticField(LandscapeInfoCollection.class, "delta", null);
        ReflectionHelpers.setStaticField(LandscapeInfoCollection.class, "isInitialized", false);
        ReflectionHelpers.setStaticField(LandscapeInfoCollection.class, "onChange", new Signal<>());
        ReflectionHelpers.setStaticField(ModelHolder.class, "locationModel", null);
        // the location infos and the listeners the last test's model left on them
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(LocationInfoCollection.class, "infos").clear();
        ReflectionHelpers.setStaticField(LocationInfoCollection.class, "deltaAccumulator", new java.util.ArrayList<>());
        for (String signal : new String[]{"changeEvent", "infoAddedEvent", "infoRemovedEvent"}) {
            ReflectionHelpers.setStaticField(LocationInfoCollection.class, signal, new Signal<>());
        }
        ReflectionHelpers.setStaticField(com.squareup.picasso.Picasso.class, "singleton", null);
        // the file provider's paths, which are the last test's folders (each test has its own)
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        // the showcase the last test's application read or was reading (a new process reads its own)
        ReflectionHelpers.setField(YoRepository.INSTANCE.getShowcaseRepository(), "showcaseModel", new ShowcaseModel());
        ReflectionHelpers.setField(YoRepository.INSTANCE.getShowcaseRepository(), "loadShowcaseTask", null);
        ReflectionHelpers.setStaticField(yo.lib.model.landscape.LoadShowcaseTask.class, "ourAssertIsRunning", false);
        // the TV screens mark the device leanback; the device profile is read once, as a phone
        app.core.DeviceProfile.isLeanback = false;
        // the weather of the last test's locations listens to the weather services
        app.weather.current.WeatherServices.cache.onChange.removeAll();
        app.weather.current.WeatherServices.onRefreshRequest.removeAll();
        app.weather.current.WeatherServices.onChange.removeAll();
        app.weather.current.WeatherServices.providerEvents.removeAll();
        app.weather.current.WeatherServices.onTaskFinished.removeAll();
        // and a new process keeps no weather records in memory (the last test's, downloaded at its own clock)
        app.weather.current.WeatherServices.cache.clearMemory();
        // nor the load tasks that the last test left running (their finish went to its thread's queue)
        ReflectionHelpers.<java.util.List<?>>getField(app.weather.current.WeatherServices.loadTasks, "tasks").clear();
    }

    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
    private static ExecutorService glThread;
    private static Object glThreadApp;

    /**
     * What the GL thread of a GL view does (one thread for each test's application): with a width,
     * the surface is made and sized; without, a frame is drawn. True, so that waits can call it.
     */
    public static boolean onGl(GlRenderer renderer, int width, int height) {
        if (glThreadApp != RuntimeEnvironment.getApplication()) {
            glThreadApp = RuntimeEnvironment.getApplication();
            glThread = Executors.newSingleThreadExecutor();
        }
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

    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
