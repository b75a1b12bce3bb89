package yo.valdero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.DeviceProfile;
import app.core.SystemContext;
import app.landscape.local.LocalLandscapeLoader;
import app.landscape.local.ThumbnailTask;
import app.valdero.loader.HorizonLevelLoader;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.valdero.core.save.FileStorageSaver;

/**
 * J5 through the editor's own pieces, joined as the editor activity joins them (its screens wait
 * for the host, see src/test/pending/yo/valdero/activity): a PNG made here is opened as a new
 * landscape, its sky picked and cut on the drawing view, the horizon found from the mask and then
 * set, the landscape saved; it is then among the local landscapes, gets a thumbnail and loads
 * again with its photo and mask.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoToLandscapeTest {
    private static final int SKY = 0xff3c8cf0;
    private static final int GROUND = 0xff3c7828;
    private static final int SCALE = 8;

    private Application app;
    private boolean maskReady;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // SystemContext keeps the first application it was given (one per process on a device);
        // the sandbox makes one per test, so it is pointed at this test's application
        if (SystemContext.getInstance() == null || SystemContext.getInstance().getContext() != app) {
            SystemContext.setInstance(null);
            SystemContext.initialize(app);
        }
        DeviceProfile.init(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void photoBecomesALocalLandscape() throws Exception {
        File png = new File(app.getCacheDir(), "lake.png");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                picture.setPixel(x, y, y < 20 ? SKY : GROUND);
            }
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // opened as a new photo landscape, named after the file
        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(app);
        JSONObject json = new JSONObject();
        json.put("type", "picture");
        json.put("formatVersion", LandscapeManifest.CURRENT_FORMAT_VERSION);
        json.put("name", helper.makeUniqueName("lake", 1));
        json.put("rotation", 0);
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.deserialize(json.toString());
        LandscapeInfo info = new LandscapeInfo("#new");
        info.setManifest(manifest);
        PhotoData photoData = helper.prepare(new PhotoData(info, Uri.fromFile(png)));
        assertEquals(64, photoData.resultBitmap.getWidth());

        // the sky picked by a tap and cut with the red marker
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawingView drawing = new DrawingView(activity, null);
        drawing.setContext(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(drawing, new FrameLayout.LayoutParams(64 * SCALE, 48 * SCALE));
        activity.setContentView(root);
        drawing.layout(0, 0, 64 * SCALE, 48 * SCALE);
        drawing.setPhoto(photoData.resultBitmap, photoData.previewBitmap);
        drawing.setColorKillerUiCallback(new DrawingView.ColorKillUiCallback() {
            public void onMaskReady() { maskReady = true; }
            public void onPathCommitted() { }
            public void onMaskInvalid() { }
            public void onUndoFinished() { }
            public void onUndoStarted() { }
            public void onMaskUpdated() { }
            public void onUndoEmpty() { }
            public void onPathSkipped() { }
        });
        drawing.startColorKill();
        stroke(drawing, 32, 5);
        waitFor(() -> maskReady);
        drawing.startRedPainting();
        for (int y = 2; y < 48; y += 4) {
            stroke(drawing, 1, y, 63, y);
        }
        drawing.commitColorKill();
        photoData.previewBitmap = drawing.getResultMask();
        photoData.resultBitmap = drawing.getPhoto();

        // the horizon found from the mask (its lowest sky row), then set a row lower
        HorizonLevelLoader horizon = new HorizonLevelLoader(app);
        horizon.setPhoto(photoData);
        horizon.loadInBackground();
        assertEquals(19, info.getManifest().getDefaultView().getHorizonLevel());
        info.getManifest().getDefaultView().setHorizonLevel(20);

        // saved
        FileStorageSaver saver = new FileStorageSaver(photoData);
        String path = (String) saver.save();
        assertNotNull(path);
        LandscapeInfo saved = new LandscapeInfo(LandscapeInfo.buildLocalLandscapeId(new File(path)));
        saved.setManifest(info.getManifest());
        saved.setLocalPath(path);
        LandscapeInfoCollection.put(saved);
        assertSame(saved, LandscapeInfoCollection.get(saved.getId()));

        // among the local landscapes
        List<LandscapeInfo> local = new LocalLandscapeLoader().loadLandscapes(helper.getDirectory(1));
        assertEquals(1, local.size());
        LandscapeInfo listed = local.get(0);
        assertEquals(saved.getId(), listed.getId());
        assertEquals("lake", listed.getManifest().getName());
        assertEquals(20, listed.getManifest().getDefaultView().getHorizonLevel());

        // with its thumbnail
        ThumbnailTask thumbnailTask = new ThumbnailTask(Uri.parse(listed.getId()), helper.getThumbDirCacheDir(), 32, 24, listed);
        thumbnailTask.doRun();
        File thumbnail = thumbnailTask.getThumbnailFile();
        assertEquals(helper.getThumbFile(listed), thumbnail);
        try (FileInputStream in = new FileInputStream(thumbnail)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }

        // and it loads again: the photo, and the mask with the sky cut
        PhotoData reopened = helper.prepare(PhotoData.create(listed));
        assertEquals(64, reopened.resultBitmap.getWidth());
        assertEquals(48, reopened.resultBitmap.getHeight());
        Bitmap mask = reopened.previewBitmap;
        assertNotNull(mask);
        assertEquals(255, Color.alpha(mask.getPixel(32, 5)));
        assertEquals(255, Color.alpha(mask.getPixel(10, 19)));
        assertEquals(0, Color.alpha(mask.getPixel(32, 30)));
        assertTrue(Color.green(reopened.resultBitmap.getPixel(32, 40)) > Color.blue(reopened.resultBitmap.getPixel(32, 40)));
    }

    /** A stroke through photo points (x, y) pairs; one point is a tap. */
    private static void stroke(DrawingView view, float... xy) {
        long t = SystemClock.uptimeMillis();
        int last = xy.length - 2;
        for (int i = 0; i <= last; i += 2) {
            touch(view, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(view, t, MotionEvent.ACTION_UP, xy[last], xy[last + 1]);
    }

    private static void touch(DrawingView view, long downTime, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x * SCALE, y * SCALE, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    private static void waitFor(BooleanSupplier condition) {
        testing.MainLooperWait.until(condition);
        assertTrue("timed out", condition.getAsBoolean());
    }
}
