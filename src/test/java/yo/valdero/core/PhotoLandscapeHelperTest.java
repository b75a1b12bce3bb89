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

import app.gl.PointF2;

/**
 * How photos are shrunk for editing and how landscape files are named.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoLandscapeHelperTest {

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
    public void sampleSizeIsThePowerOfTwoAtLeastTheRatio() {
        assertEquals(1, PhotoLandscapeHelper.sampleSizeFor(0.5f));
        assertEquals(1, PhotoLandscapeHelper.sampleSizeFor(1f));
        assertEquals(2, PhotoLandscapeHelper.sampleSizeFor(1.01f));
        assertEquals(4, PhotoLandscapeHelper.sampleSizeFor(3.2f));
        assertEquals(8, PhotoLandscapeHelper.sampleSizeFor(8f));
    }

    @Test
    public void photoIsPreparedAtTheGivenSizeAndMasksAreShrunkBySampling() throws Exception {
        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(RuntimeEnvironment.getApplication());
        helper.setSize(new PointF2(100, 50));
        helper.setQuality(6);
        PhotoData prepared = helper.prepare(new PhotoData(null, Uri.fromFile(writePng(400, 200))));
        assertEquals(100, prepared.resultBitmap.getWidth());
        assertEquals(50, prepared.resultBitmap.getHeight());
        assertEquals(4, prepared.sampleSize);
        assertEquals(6, prepared.quality);
        assertNull(prepared.previewBitmap);

        Bitmap scaled = helper.scaleBitmap(prepared.resultBitmap, 2);
        assertEquals(50, scaled.getWidth());
        assertEquals(25, scaled.getHeight());
    }

    @Test
    public void namesAreMadeUniqueAndOnlyLandscapeFilesListed() throws Exception {
        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(RuntimeEnvironment.getApplication());
        File dir = helper.getDirectory(1);
        dir.mkdirs();
        assertEquals("lake", helper.makeUniqueName("lake", 1));
        new File(dir, "lake.yla").createNewFile();
        new File(dir, "lake_1.yla").createNewFile();
        new File(dir, "notes.txt").createNewFile();
        assertEquals("lake_2", helper.makeUniqueName("lake", 1));
        assertEquals(new File(dir, "lake_2.yla"), helper.getAvailableFile("lake", 1));

        java.util.List<String> ids = PhotoLandscapeHelper.listLandscapeIds(dir);
        Collections.sort(ids);
        assertEquals(2, ids.size());
        assertEquals("file://" + new File(dir, "lake.yla").getAbsolutePath(), ids.get(0));
    }
}
