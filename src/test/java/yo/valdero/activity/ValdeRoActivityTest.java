package yo.valdero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.core.SystemContext;
import app.crop.fragment.BaseEditorFragment;
import app.landscape.local.LocalLandscapeLoader;
import app.landscape.local.ThumbnailTask;
import rs.lib.mp.Flags;
import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.DrawingView;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.ui.view.PreviewPhotoView;
import yo.wallpaper.LoadedHost;

/**
 * J5: a PNG opened in the editor as the landscape organizer opens it; the sky is selected and
 * erased, the horizon set and the landscape saved; it is then among the local landscapes, gets a
 * thumbnail and opens again.
 */
@RunWith(RobolectricTestRunner.class)
public class ValdeRoActivityTest {
    private static final int SKY = 0xff3c8cf0;
    private static final int GROUND = 0xff3c7828;

    private ValdeRoActivity activity;
    private boolean strictMode;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // SystemContext keeps the first application it was given (one per process on a device);
        // the sandbox makes one per test, so it is pointed at this test's application
        if (SystemContext.getInstance() == null || SystemContext.getInstance().getContext() != app) {
            SystemContext.setInstance(null);
            SystemContext.initialize(app);
        }
        // the editor opens from the landscape organizer, with the host loaded
        LoadedHost.start();
        // as on a device before Android 10 (the host turns strict mode on from API 29), where the
        // editor saves to the landscape folder of the shared storage, not through a document tree
        strictMode = DebugLog.strictMode;
        DebugLog.strictMode = false;
        DeviceProfile.init(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        DebugLog.strictMode = strictMode;
    }

    /** An image viewed from another app opens in the editor, the one screen that takes it. */
    @Test
    public void viewedImageOpensInTheEditor() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Pictures/lake.jpg"), "image/jpeg");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, found.size());
        assertEquals(ValdeRoActivity.class.getName(), found.get(0).activityInfo.name);
    }

    @Test
    public void photoBecomesALandscape() throws Exception {
        activity = openPhoto("lake.png");
        idle();

        // the erase choice, then the sky eraser
        activity.findViewById(R.id.next).performClick();
        waitFor(() -> activity.findViewById(R.id.drawing) != null && ((DrawingView) activity.findViewById(R.id.drawing)).isPhotoLoaded());
        DrawingView drawing = activity.findViewById(R.id.drawing);

        // Yellow marker: a tap on the sky selects it
        tap(drawing, 32, 5);
        waitFor(() -> activity.findViewById(R.id.penButton).isEnabled() && drawing.hasMask());
        // Red marker over the selection
        activity.findViewById(R.id.penButton).performClick();
        stroke(drawing, new float[][]{{5, 8}, {30, 8}, {58, 10}});
        idle();
        activity.findViewById(R.id.button).performClick();
        idle();

        // the horizon level: dragged to photo row 20
        PreviewPhotoView preview = waitForEditor();
        waitFor(() -> preview.getHorizonLevel() >= 0);
        float y = preview.mapLevelToY(20);
        long t = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, preview.getWidth() / 2f, y, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, preview.getWidth() / 2f, y, 0));
        assertEquals(20, preview.getHorizonLevel(), 0.5f);
        selectForward();
        // the blur, which saves
        waitForEditor();
        selectForward();
        waitFor(() -> activity.isFinishing());

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertTrue(result.getBooleanExtra("param_landscape_updated", false));
        String landscapeId = String.valueOf(result.getData());

        // among the local landscapes
        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(activity);
        List<LandscapeInfo> infos = new LocalLandscapeLoader().loadLandscapes(helper.getDirectory(1));
        assertEquals(1, infos.size());
        LandscapeInfo info = infos.get(0);
        assertEquals(landscapeId, info.getId());
        assertEquals("lake", info.getManifest().getName());
        assertEquals(20, info.getManifest().getDefaultView().getHorizonLevel());
        File file = new File(info.getId().substring("file://".length()));
        try (ZipFile zip = new ZipFile(file)) {
            assertNotNull(zip.getEntry("photo.jpg"));
            Bitmap mask = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("mask.png")));
            assertEquals(64, mask.getWidth());
            assertNotEquals(0, mask.getPixel(32, 5));
            assertEquals(0, mask.getPixel(32, 40));
        }

        // with its thumbnail
        ThumbnailTask thumbnailTask = new ThumbnailTask(Uri.parse(info.getId()), helper.getThumbDirCacheDir(), 32, 24, info);
        thumbnailTask.doRun();
        File thumbnail = thumbnailTask.getThumbnailFile();
        assertEquals(helper.getThumbFile(info), thumbnail);
        assertTrue(thumbnail.length() > 0);

        // and it opens again, photo and mask
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ValdeRoActivity.class);
        open.setAction("ACTION_OPEN_LANDSCAPE.yo.valdero.activity");
        open.setData(Uri.parse(landscapeId));
        activity = Robolectric.buildActivity(ValdeRoActivity.class, open).setup().get();
        waitFor(() -> activity.findViewById(R.id.drawing) != null && ((DrawingView) activity.findViewById(R.id.drawing)).isPhotoLoaded());
        DrawingView reopened = activity.findViewById(R.id.drawing);
        assertEquals(64, reopened.getPhoto().getWidth());
        assertFalse(activity.isFinishing());
    }

    /**
     * Where the choice step offers the sky's detection on the device (the verbose and extra
     * flags): detected, back, and detected again, the horizon step opens again with a new mask.
     */
    @Test
    public void theSkyIsDetectedAgainAfterGoingBack() throws Exception {
        boolean verbose = Flags.verboseLogEnabled;
        boolean extra = Flags.extraFlag;
        Flags.verboseLogEnabled = true;
        Flags.extraFlag = true;
        try {
            activity = openPhoto("hill.png");
            waitFor(() -> activity.getPhotoData().resultBitmap != null);

            activity.findViewById(R.id.fritz).performClick();
            waitForEditor();
            Bitmap first = activity.getPhotoData().previewBitmap;
            activity.onBackPressed();
            waitFor(() -> activity.findViewById(R.id.fritz) != null);

            activity.findViewById(R.id.fritz).performClick();
            waitFor(() -> activity.getPhotoData().previewBitmap != null && activity.getPhotoData().previewBitmap != first);
            Bitmap second = activity.getPhotoData().previewBitmap;
            assertFalse(second.isRecycled());
            assertNotEquals(0, second.getPixel(32, 5));
            waitForEditor();
        } finally {
            Flags.verboseLogEnabled = verbose;
            Flags.extraFlag = extra;
        }
    }

    /** Writes a 64 x 48 photo, sky over ground, to the cache and opens it as a new photo in the editor. */
    private static ValdeRoActivity openPhoto(String name) throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                photo.setPixel(x, y, y < 20 ? SKY : GROUND);
            }
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValdeRoActivity.class);
        intent.setAction("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(Uri.fromFile(png));
        return Robolectric.buildActivity(ValdeRoActivity.class, intent).setup().get();
    }

    private PreviewPhotoView waitForEditor() {
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
            return f instanceof BaseEditorFragment && f.getView() != null && ((PreviewPhotoView) f.getView().findViewById(R.id.preview)).getPhotoMatrix() != null;
        });
        return activity.findViewById(R.id.preview);
    }

    private void selectForward() {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.forward));
        idle();
    }

    private static float[] toView(DrawingView view, float x, float y) {
        Matrix matrix = new Matrix();
        view.getInvertedDrawMatrix().invert(matrix);
        float[] p = {x, y};
        matrix.mapPoints(p);
        return p;
    }

    private void tap(DrawingView view, float x, float y) {
        float[] p = toView(view, x, y);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        idle();
    }

    private void stroke(DrawingView view, float[][] points) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            float[] p = toView(view, points[i][0], points[i][1]);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, p[0], p[1], 0));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Work runs on the editor's worker threads and comes back through the main looper.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
