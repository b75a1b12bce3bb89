/*
 * Prepares WorkManager with launcher.WorkDevice and starts the host through LoadedHost. It then
 * records each download URL, seen by DownloadsMonitor, that contains the location's number.
 * DownloadLocationInfoWorker is enqueued for that id and the client name "WidgetProvider". The
 * test runs until a URL has been recorded and checks that it carries citem=WidgetProvider.
 */
package yo.host.work;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.mp.download.DownloadsMonitor;
import yo.wallpaper.LoadedHost;

/** J3: a location's info, enqueued as work by one of its clients, is downloaded under that client's name. */
@RunWith(RobolectricTestRunner.class)
public class DownloadLocationInfoWorkerTest {

    @Test
    public void downloadNamesTheClientItem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launcher.WorkDevice.prepare(app);
        LoadedHost.start();
        List<String> urls = new ArrayList<>();
        DownloadsMonitor.getEventSignal().addListener(e -> {
            // Filtering on the location's number leaves out the other downloads the started host
            // makes.
            if (e.getUrl().contains("1850147")) urls.add(e.getUrl());
        });
        DownloadLocationInfoWorker.enqueue("gn:1850147", "WidgetProvider");
        LoadedHost.runUntil(() -> !urls.isEmpty());
        assertNotNull("no download of the location's info", urls.isEmpty() ? null : urls.get(0));
        assertTrue(urls.get(0), urls.get(0).contains("citem=WidgetProvider"));
    }
}
