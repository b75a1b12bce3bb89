/*
 * Saves PhotoData through FileStorageSaver into the app's landscape folder, then opens the
 * resulting .yla archive with ZipFile to check its entries. Each PhotoData comes from newPhoto,
 * which writes the same PNG bytes to the cache and pairs them with a "#new" info whose manifest
 * carries the name; the saved photo entry is compared byte for byte against those PNG bytes. The
 * round trip rebuilds a LandscapeInfo from the saved file's id, the way a reopened landscape is
 * made, and saves a PhotoData made from it with PhotoData.create.
 */
package yo.valdero.core.save;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.core.SystemContext;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;

/**
 * Saving a photo landscape: the archive holds the manifest, the photo as it came (stored) and the
 * mask (a clear one when none was drawn); saving it again after an edit replaces the one file,
 * keeps the photo, and drops its stale thumbnail; a new landscape whose name is taken gets a free
 * one.
 */
@RunWith(RobolectricTestRunner.class)
public class FileStorageSaverTest {
    private Application app;
    private PhotoLandscapeHelper helper;
    /**
     * PNG bytes of a solid 16x12 picture. They are written as the source photo and compared with
     * the archive's photo entry.
     */
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The savers use the SystemContext, so it is initialised here when no earlier test in the
        // process has done so.
        if (SystemContext.getInstance() == null) SystemContext.initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the savers work in the app context's folders
        helper = new PhotoLandscapeHelper(SystemContext.getInstance().getContext());
        Bitmap picture = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3c8cf0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
    }

    /**
     * resultBitmap is set at the picture's 16x12 without decoding it. previewBitmap is left unset,
     * so a save writes a clear mask.
     */
    private PhotoData newPhoto(String name) throws Exception {
        File file = new File(app.getCacheDir(), name + ".png");
        Files.write(file.toPath(), png);
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.deserialize("{\"type\":\"picture\",\"name\":\"" + name + "\"}");
        LandscapeInfo info = new LandscapeInfo("#new");
        info.setManifest(manifest);
        PhotoData data = new PhotoData(info, Uri.fromFile(file));
        data.resultBitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        return data;
    }

    /**
     * Reads a whole archive entry, and fails with the entry's name when the entry is absent.
     */
    private static byte[] entry(ZipFile zip, String name) throws Exception {
        ZipEntry e = zip.getEntry(name);
        assertNotNull(name, e);
        try (InputStream in = zip.getInputStream(e)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void savedAgainReplacesTheFileKeepsThePhotoAndDropsTheThumbnail() throws Exception {
        PhotoData data = newPhoto("lake");
        FileStorageSaver saver = new FileStorageSaver(data);
        // save returns an Object; for this saver it is the path of the written file.
        String path = (String) saver.save();
        assertTrue(saver.saved);
        File file = new File(path);
        // A new landscape named lake is written to lake.yla in the folder from getDirectory(1).
        assertEquals(new File(helper.getDirectory(1), "lake.yla"), file);
        try (ZipFile zip = new ZipFile(file)) {
            // The photo entry is stored without compression and holds the source bytes unchanged,
            // even though it is named photo.jpg and the source is a PNG.
            assertEquals(ZipEntry.STORED, zip.getEntry("photo.jpg").getMethod());
            assertArrayEquals(png, entry(zip, "photo.jpg"));
            Bitmap mask = BitmapFactory.decodeByteArray(entry(zip, "mask.png"), 0, entry(zip, "mask.png").length);
            assertEquals(16, mask.getWidth());
            // With no mask drawn, the mask is as wide as the result bitmap and fully transparent.
            assertEquals(0, Color.alpha(mask.getPixel(5, 5)));
            assertTrue(new String(entry(zip, "landscape.ywlj"), "UTF-8").contains("lake"));
        }

        // opened again from its file, a mask drawn, saved
        LandscapeInfo saved = new LandscapeInfo(LandscapeInfo.buildLocalLandscapeId(file));
        saved.setManifest(data.landscapeInfo.getManifest());
        File thumb = helper.getThumbFile(saved);
        // A one-byte file is put where the thumbnail belongs, so the test can see the second save
        // delete it.
        thumb.getParentFile().mkdirs();
        Files.write(thumb.toPath(), new byte[]{1});
        PhotoData edit = PhotoData.create(saved);
        Bitmap mask = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        mask.eraseColor(0xffdc0000);
        edit.previewBitmap = mask;
        FileStorageSaver again = new FileStorageSaver(edit);
        // Saving a landscape opened from its file writes back to the same path rather than picking
        // a free name.
        assertEquals(path, again.save());
        assertFalse("stale thumbnail", thumb.exists());
        // No leftover .old file remains beside it, and only one file whose name starts with lake
        // is left in the folder.
        assertFalse(new File(path + ".old").exists());
        assertEquals(1, helper.getDirectory(1).listFiles((d, n) -> n.startsWith("lake")).length);
        try (ZipFile zip = new ZipFile(file)) {
            assertArrayEquals(png, entry(zip, "photo.jpg"));
            byte[] maskPng = entry(zip, "mask.png");
            // The opaque red mask has replaced the clear one, while the photo entry keeps the same
            // bytes.
            assertEquals(255, Color.alpha(BitmapFactory.decodeByteArray(maskPng, 0, maskPng.length).getPixel(5, 5)));
        }
    }

    @Test
    public void newLandscapeWithATakenNameGetsAFreeOne() throws Exception {
        File dir = helper.getDirectory(1);
        dir.mkdirs();
        // A one-byte file takes the name hill.yla first.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "hill.yla"))) {
            out.write(1);
        }
        PhotoData data = newPhoto("hill");
        String path = (String) new FileStorageSaver(data).save();
        // The new landscape goes to hill_1.yla and its manifest name is changed to match, while
        // the existing file keeps its single byte.
        assertEquals(new File(dir, "hill_1.yla").getAbsolutePath(), path);
        assertEquals("hill_1", data.landscapeInfo.getManifest().getName());
        assertEquals(1, new File(dir, "hill.yla").length());
    }
}
