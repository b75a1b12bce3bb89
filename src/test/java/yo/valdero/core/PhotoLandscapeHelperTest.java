/*
 * Runs PhotoLandscapeHelper against real files in the Robolectric application's cache and
 * landscape folder. prepare takes a PhotoData built either for a new photo, from a "#new" info and
 * the image's file Uri, or from a saved landscape through PhotoData.create. It fills in the
 * decoded result bitmap, the sample size and the quality, and for a saved landscape it also fills
 * in the mask as previewBitmap. The naming test works in the folder from getDirectory(1), the same
 * folder the saver writes to in its own test.
 */
package yo.valdero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import app.core.SystemContext;
import app.gl.PointF2;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.valdero.core.save.FileStorageSaver;

/**
 * How photos are shrunk for editing (a saved landscape's mask with them) and how landscape files
 * are named.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoLandscapeHelperTest {

    /**
     * Writes a solid-colour PNG of the given size to a new temp file in the cache, so each call
     * gets a file of its own.
     */
    private static File writePng(int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void photoIsPreparedAtTheGivenSizeAndMasksAreShrunkBySampling() throws Exception {
        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(RuntimeEnvironment.getApplication());
        // With a 100x50 target, a 400x200 photo is decoded with sample size 4 (400 / 100), which
        // gives exactly 100x50.
        helper.setSize(new PointF2(100, 50));
        // The quality is carried into the prepared PhotoData unchanged.
        helper.setQuality(6);
        // a new photo comes with a new landscape's info, as the editor makes it
        LandscapeInfo info = new LandscapeInfo("#new");
        info.setManifest(new LandscapeManifest());
        PhotoData prepared = helper.prepare(new PhotoData(info, Uri.fromFile(writePng(400, 200))));
        assertEquals(100, prepared.resultBitmap.getWidth());
        assertEquals(50, prepared.resultBitmap.getHeight());
        assertEquals(4, prepared.sampleSize);
        assertEquals(6, prepared.quality);
        // A new photo has no saved mask, so previewBitmap stays null.
        assertNull(prepared.previewBitmap);

        // scaleBitmap divides each side by the factor: 100x50 divided by 2 gives 50x25.
        Bitmap scaled = helper.scaleBitmap(prepared.resultBitmap, 2);
        assertEquals(50, scaled.getWidth());
        assertEquals(25, scaled.getHeight());
    }

    @Test
    public void namesAreMadeUniqueAndOnlyLandscapeFilesListed() throws Exception {
        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(RuntimeEnvironment.getApplication());
        File dir = helper.getDirectory(1);
        dir.mkdirs();
        // Before any file exists the name comes back unchanged; with lake.yla and lake_1.yla
        // present, the next free suffix is _2.
        assertEquals("lake", helper.makeUniqueName("lake", 1));
        new File(dir, "lake.yla").createNewFile();
        new File(dir, "lake_1.yla").createNewFile();
        // notes.txt lacks the .yla extension, so listLandscapeIds leaves it out and returns 2 ids.
        new File(dir, "notes.txt").createNewFile();
        assertEquals("lake_2", helper.makeUniqueName("lake", 1));
        assertEquals(new File(dir, "lake_2.yla"), helper.getAvailableFile("lake", 1));

        java.util.List<String> ids = PhotoLandscapeHelper.listLandscapeIds(dir);
        Collections.sort(ids);
        assertEquals(2, ids.size());
        assertEquals("file://" + new File(dir, "lake.yla").getAbsolutePath(), ids.get(0));
    }

    @Test
    public void savedLandscapeLoadsWithItsMaskScaledToThePreparedPhoto() throws Exception {
        // SystemContext is set up before the save, and only if nothing in this process has set it
        // already.
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.deserialize("{\"type\":\"picture\",\"name\":\"dune\"}");
        LandscapeInfo info = new LandscapeInfo("#new");
        info.setManifest(manifest);
        PhotoData data = new PhotoData(info, Uri.fromFile(writePng(64, 48)));
        // The result and the mask are set directly at the photo's 64x48, so this test does not go
        // through prepare.
        data.resultBitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Bitmap mask = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 64; x++) {
                mask.setPixel(x, y, 0xffdc0000);
            }
        }
        data.previewBitmap = mask;
        String path = (String) new FileStorageSaver(data).save();
        LandscapeInfo saved = new LandscapeInfo(LandscapeInfo.buildLocalLandscapeId(new File(path)));
        saved.setManifest(manifest);

        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(RuntimeEnvironment.getApplication());
        // A 32x24 target halves the 64x48 photo, so the sample size is 2. The saved mask shrinks
        // by the same factor and its edge moves from row 24 to row 12, so (16, 11) stays marked
        // and (16, 12) is clear.
        helper.setSize(new PointF2(32, 24));
        PhotoData prepared = helper.prepare(PhotoData.create(saved));
        assertEquals(2, prepared.sampleSize);
        assertEquals(32, prepared.resultBitmap.getWidth());
        assertEquals(32, prepared.previewBitmap.getWidth());
        assertEquals(24, prepared.previewBitmap.getHeight());
        assertEquals(0xffdc0000, prepared.previewBitmap.getPixel(16, 11));
        assertEquals(0, prepared.previewBitmap.getPixel(16, 12));
    }
}
