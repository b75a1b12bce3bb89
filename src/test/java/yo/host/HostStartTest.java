package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.lib.model.server.ServerConfig;
import yo.host.options.DebugSettings;
import yo.host.options.GeneralOptions;
import yo.host.options.OptionsLoadTask;
import yo.host.startup.LicenseInfo;
import yo.lib.model.repository.Options;

/**
 * The host's start, as the application starts it: HostManager loads the model (options, locations,
 * landscapes) and reaches "loaded"; the options it saved read back; the licence reads unpaid.
 * HostLoadTask runs once per process, so the jobs share one start.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStartTest {
    private static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void startLoadsTheModelReadsOptionsBackAndTheLicenceReadsUnpaid() throws Exception {
        String serverUrl = server.StandInServer.start().baseUrl;
        File options = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        try (FileWriter out = new FileWriter(options)) {
            out.write("{\"debug\":{\"serverUrl\":\"" + serverUrl + "\"}}");
        }
        HostManager host = HostManager.getInstance();
        host.requestLoad();
        runUntil(host::isLoaded);

        assertTrue(host.isLoaded());
        assertNotNull(host.getModel());
        assertTrue(Options.getRead().isLoaded());
        // the app's own setting points it at the stand-in server
        assertEquals(serverUrl, ServerConfig.serverUrl);
        assertEquals(serverUrl, ServerConfig.locationServerUrl);

        // options round-trip: saved to options.json and read back by a new load
        GeneralOptions.setTutorialInspectorComplete(true);
        DebugSettings.setServerUrl(serverUrl + "/x");
        runUntil(() -> options.length() > 0 && readText(options).contains(serverUrl + "/x"));
        OptionsLoadTask load = new OptionsLoadTask();
        load.start();
        runUntil(load::isFinished);
        assertTrue(GeneralOptions.isTutorialInspectorComplete());
        assertEquals(serverUrl + "/x", DebugSettings.getServerUrl());

        // the licence stays in force: the store stand-in answers unpaid
        LicenseInfo licence = host.getModel().getInfoRegistry();
        assertFalse(licence.isUnlocked());
        assertEquals(3, licence.getLimitedDaysCount());
    }

    private static String readText(File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
