package yo.valdero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.DeviceProfile;

/**
 * The sky eraser's rules: the yellow marker selects the sky by colour, the red marker erases only
 * over the selection, and undo takes strokes back.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingViewTest {
    private final List<String> events = new ArrayList<>();
    private DrawingView view;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceProfile.init(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DrawingView(activity, null);
        view.setContext(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                photo.setPixel(x, y, y < 20 ? 0xff3c8cf0 : 0xff3c7828);
            }
        }
        view.setPhoto(photo, null);
        view.setColorKillerUiCallback(new DrawingView.ColorKillUiCallback() {
            public void onMaskReady() { events.add("maskReady"); }
            public void onPathCommitted() { events.add("committed"); }
            public void onMaskInvalid() { events.add("maskInvalid"); }
            public void onUndoFinished() { events.add("undone"); }
            public void onUndoStarted() { }
            public void onMaskUpdated() { }
            public void onUndoEmpty() { events.add("undoEmpty"); }
            public void onPathSkipped() { events.add("skipped"); }
        });
    }

    @Test
    public void redMarkerErasesOnlyOverTheSelectedSky() {
        view.startRedPainting();
        stroke(new float[][]{{5, 5}, {50, 5}});
        assertEquals(List.of("skipped"), events);
        assertFalse(view.hasUndoRecords());

        view.startColorKill();
        stroke(new float[][]{{32, 5}});
        waitFor(() -> events.contains("maskReady"));
        assertTrue(view.hasMask());
        assertEquals(0, view.getColorKillRedPathLength());

        view.startRedPainting();
        stroke(new float[][]{{5, 40}, {60, 40}});
        assertEquals("skipped", events.get(events.size() - 1));
        stroke(new float[][]{{5, 8}, {30, 8}, {58, 10}});
        assertEquals("committed", events.get(events.size() - 1));
        assertTrue(view.getColorKillRedPathLength() > 0);
    }

    @Test
    public void undoTakesBackTheLastStepAndReportsAnEmptyStack() {
        view.undo();
        assertEquals(List.of("undoEmpty"), events);

        view.startColorKill();
        stroke(new float[][]{{32, 5}});
        waitFor(() -> events.contains("maskReady"));
        assertTrue(view.hasUndoRecords());
        view.undo();
        waitFor(() -> events.contains("undone"));
        assertFalse(view.hasMask());
        assertFalse(view.hasUndoRecords());
    }

    /**
     * Touches at photo pixels, mapped to the view through the photo's matrix.
     */
    private void stroke(float[][] points) {
        Matrix matrix = new Matrix();
        view.getInvertedDrawMatrix().invert(matrix);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= points.length; i++) {
            float[] p = points[Math.min(i, points.length - 1)].clone();
            matrix.mapPoints(p);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, p[0], p[1], 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
