/*
 * Builds a PhotoData for a new picture landscape with a 50×40 result bitmap and an optional mask
 * as its preview. It runs HorizonLevelLoader.loadInBackground synchronously, then reads the
 * horizon level the loader wrote into the manifest's default view. SystemContext is initialised on
 * first use only, since it is process-wide.
 */
package app.valdero.loader;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.valdero.core.PhotoData;

/**
 * The horizon the editor proposes: the lowest row of the sky mask, in full-size photo rows; half
 * the photo's height when there is no mask; a level already set is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class HorizonLevelLoaderTest {

    private static PhotoData photo(int sampleSize, Bitmap mask) throws Exception {
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.deserialize("{\"type\":\"picture\",\"name\":\"lake\"}");
        LandscapeInfo info = new LandscapeInfo("#new");
        info.setManifest(manifest);
        PhotoData data = new PhotoData(info, Uri.parse("file:///lake.png"));
        // The sample size scales rows of the preview mask back to full-size photo rows.
        data.sampleSize = sampleSize;
        data.resultBitmap = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        // A null mask takes the loader down its no-mask path.
        data.previewBitmap = mask;
        return data;
    }

    private static int detect(PhotoData data) {
        HorizonLevelLoader loader = new HorizonLevelLoader(RuntimeEnvironment.getApplication());
        loader.setPhoto(data);
        loader.loadInBackground();
        return data.landscapeInfo.getManifest().getDefaultView().getHorizonLevel();
    }

    @Test
    public void lowestSkyRowScaledBySampling() throws Exception {
        Bitmap mask = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 50; x++) {
            // a hill: the sky reaches lower on the right
            int bottom = x < 25 ? 12 : 17;
            for (int y = 0; y <= bottom; y++) {
                mask.setPixel(x, y, 0xffdc0000);
            }
        }
        // 17 × sample size 2 = 34.
        assertEquals(34, detect(photo(2, mask)));
    }

    @Test
    public void withoutMaskHalfTheHeightUnlessAlreadySet() throws Exception {
        // With no mask: 40 rows at sample size 4 give 160 full rows, and half of that is 80.
        assertEquals(80, detect(photo(4, null)));
        PhotoData set = photo(4, null);
        set.landscapeInfo.getManifest().getDefaultView().setHorizonLevel(33);
        assertEquals(33, detect(set));
    }
}
