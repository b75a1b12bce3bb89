package yo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import yo.app.AppController;
import yo.host.HostManager;

/**
 * The main screen as the launcher starts it: the host loaded and pointed through its own debug setting at the
 * stand-in server, then MainActivity with the given intent, run until its app controller has its content.
 */
final class MainScreen {
    private MainScreen() {
    }

    static HostManager startHost() throws Exception {
        String serverUrl = server.StandInServer.start().baseUrl;
        File options = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        try (FileWriter out = new FileWriter(options)) {
            out.write("{\"debug\":{\"serverUrl\":\"" + serverUrl + "\"}}");
        }
        HostManager host = HostManager.getInstance();
        host.requestLoad();
        runUntil(host::isLoaded);
        return host;
    }

    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        startHost();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        runUntil(() -> app(controller) != null && app(controller).isContentReady());
        return controller;
    }

    static AppController app(ActivityController<MainActivity> controller) {
        Object fragment = controller.get().getFragment();
        return fragment instanceof MainFragment ? ((MainFragment) fragment).getAppController() : null;
    }

    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
