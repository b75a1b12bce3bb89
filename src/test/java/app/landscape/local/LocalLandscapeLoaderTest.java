/*
 * Builds a folder of .yla zip archives, each with a chosen modification time, and checks what
 * LocalLandscapeLoader lists from it. The landscape helper writes one entry holding a small JSON
 * with type and name. The entry is landscape.ywlj only when withManifest is true, otherwise
 * photo.jpg.
 */
package app.landscape.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.SystemContext;
import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * The local landscapes list: newest file first, each named by its manifest; files that aren't
 * landscape archives or have no manifest are left out; a missing folder lists nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLandscapeLoaderTest {

    private static File landscape(File dir, String file, String name, long modified, boolean withManifest) throws Exception {
        File f = new File(dir, file);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry(withManifest ? "landscape.ywlj" : "photo.jpg"));
            zip.write(("{\"type\":\"picture\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // The expected order depends on these timestamps, so the test fails here if the file
        // system does not accept the time.
        assertTrue(f.setLastModified(modified));
        return f;
    }

    @Test
    public void newestFirstAndBrokenFilesLeftOut() throws Exception {
        // SystemContext is set up only if an earlier test in the same process has not done it
        // already.
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mine");
        dir.mkdirs();
        // The times are 1_000_000_000_000, 1_000_000_500_000 and 1_000_000_900_000 ms. empty is
        // the newest but has no manifest, so hill comes first and lake second.
        File lake = landscape(dir, "lake.yla", "Lake", 1_000_000_000_000L, true);
        File hill = landscape(dir, "hill.yla", "Hill", 1_000_000_500_000L, true);
        landscape(dir, "empty.yla", "Empty", 1_000_000_900_000L, false);
        // notes.yla has the landscape extension but holds plain text rather than a zip.
        File notZip = new File(dir, "notes.yla");
        Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));

        List<LandscapeInfo> infos = new LocalLandscapeLoader().loadLandscapes(dir);
        // Only lake and hill are listed out of the four files.
        assertEquals(2, infos.size());
        assertEquals(LandscapeInfo.buildLocalLandscapeId(hill), infos.get(0).getId());
        assertEquals("Hill", infos.get(0).getManifest().getName());
        assertEquals(LandscapeInfo.buildLocalLandscapeId(lake), infos.get(1).getId());

        // The folder "none" is never created, and listing it gives an empty list rather than an
        // error.
        assertTrue(new LocalLandscapeLoader().loadLandscapes(new File(dir, "none")).isEmpty());
    }
}
