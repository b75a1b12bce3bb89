package yo.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import yo.host.HostManager;

/**
 * The host loaded as the application loads it, pointed through its own debug setting at the
 * stand-in server; and a wait that lets the main looper and the other threads run.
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
        HostManager host = HostManager.getInstance();
        host.requestLoad();
        runUntil(host::isLoaded);
        return host;
    }

    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
