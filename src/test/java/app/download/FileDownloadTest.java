/*
 * Serves files from a local HttpServer that answers 200 with BODY only for paths ending in
 * /tree.zip and 404 for any other path. It counts every request. Each test runs
 * FileDownloadClientTask instances against it and waits on the main looper for them to finish. It
 * then checks the result files, the request count and the error ids. setUp starts the server and
 * tearDown stops it.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.SystemContext;
import rs.lib.mp.task.Task2;

/**
 * File downloads: the body is written under the url's last segment (never left half-written under
 * it), a file already there or in the fallback folder is taken without a request, two clients of
 * one url share one download, and an unreachable server or a bad answer ends in the error the
 * task names.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {
    /**
     * 20000 bytes, each set to its index cast to a byte, so any lost or shifted byte fails the
     * comparison.
     */
    private static final byte[] BODY = new byte[20000];

    private HttpServer server;
    private String base;
    /**
     * JUnit makes a new test instance for each test method, so each test starts counting from 0.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private File dir;

    @Before
    public void setUp() throws Exception {
        // SystemContext is set up only when it is not already, since it outlives a single test.
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().endsWith("/tree.zip");
            // A length of -1 tells HttpServer the 404 has no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(BODY);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void run(Task2 task) throws InterruptedException {
        task.start();
        // Waits on the main looper, where the task's completion arrives.
        testing.MainLooperWait.until(task::isFinished);
        assertTrue("task finished", task.isFinished());
    }

    @Test
    public void downloadsUnderTheUrlNameAndSharesOneDownloadPerUrl() throws Exception {
        FileDownloadClientTask first = new FileDownloadClientTask(base + "tree.zip", dir, DefaultMasterTaskFactory.INSTANCE);
        FileDownloadClientTask second = new FileDownloadClientTask(base + "tree.zip", dir, DefaultMasterTaskFactory.INSTANCE);
        first.start();
        second.start();
        // Both clients of one url must get the same master task, which is why only one request
        // reaches the server.
        assertSame(first.getMasterTask(), second.getMasterTask());
        testing.MainLooperWait.until(() -> (first.isFinished() && second.isFinished()));
        assertTrue(first.isSuccess());
        assertTrue(second.isSuccess());
        assertEquals(1, requests.get());
        File file = new File(dir, "tree.zip");
        assertEquals(file, first.getResultFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // No tree.zip.download file may remain once the download ends.
        assertFalse(new File(dir, "tree.zip.download").exists());
    }

    @Test
    public void fileAlreadyThereOrInTheFallbackIsTakenWithoutARequest() throws Exception {
        dir.mkdirs();
        File present = new File(dir, "tree.zip");
        // A one-byte file is already in dir, so the task must return it as it is without a
        // request.
        Files.write(present.toPath(), new byte[]{1});
        FileDownloadClientTask task = new FileDownloadClientTask(base + "tree.zip", dir, DefaultMasterTaskFactory.INSTANCE);
        run(task);
        assertTrue(task.isSuccess());
        assertEquals(present, task.getResultFile());

        File fallback = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bundled");
        fallback.mkdirs();
        File bundled = new File(fallback, "other.zip");
        Files.write(bundled.toPath(), new byte[]{2});
        FileDownloadClientTask fromFallback = new FileDownloadClientTask(base + "other.zip", dir, DefaultMasterTaskFactory.INSTANCE);
        // other.zip is not in dir, so the task must find it in fallbackDir.
        fromFallback.fallbackDir = fallback;
        run(fromFallback);
        assertEquals(bundled, fromFallback.getResultFile());
        // Neither task may have reached the server.
        assertEquals(0, requests.get());
    }

    @Test
    public void badAnswerAndNoServerEndInTheirErrors() throws Exception {
        FileDownloadClientTask missing = new FileDownloadClientTask(base + "missing.zip", dir, DefaultMasterTaskFactory.INSTANCE);
        run(missing);
        assertNotNull(missing.getError());
        // A 404 must end in "loadError" and leave no file under the url's name.
        assertEquals("loadError", missing.getError().getId());
        assertFalse(new File(dir, "missing.zip").exists());

        // With the server stopped the connection fails, which must give "noConnection" and no
        // file.
        server.stop(0);
        FileDownloadClientTask unreachable = new FileDownloadClientTask(base + "tree.zip", dir, DefaultMasterTaskFactory.INSTANCE);
        run(unreachable);
        assertEquals("noConnection", unreachable.getError().getId());
        assertFalse(new File(dir, "tree.zip").exists());
    }
}
