/*
 * Drives a DrawingView, laid out inside a plain Robolectric activity, by sending touch events
 * scaled from photo coordinates, then reads its result mask and rotated photo to check the eraser.
 * The order every erase test follows is setPhoto, then startColorKill and a tap to pick a region,
 * a wait for onMaskReady, then startRedPainting or startBluePainting strokes, then
 * commitColorKill. Picks and undos finish asynchronously and are awaited through flags that the
 * callback from setUp sets, while strokes, commits and resets are checked straight after they are
 * made.
 */
package yo.valdero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.core.DeviceProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

/**
 * The sky eraser's mask rules: a tap on the sky picks its colour region, a red stroke erases only
 * where it crosses that region (an opaque cut), the blue pen brings erased pixels back, undo steps
 * back, a red stroke without a picked region does nothing, undo of a pick drops it, and a smaller
 * loaded mask is scaled to the photo.
 * The 40x40 photo is shown at 10x in a 400x400 view, so a stroke is 5 photo pixels wide.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingViewTest {
    /**
     * Two different opaque colours; the tests expect a tap on the sky to select only rows 0 to 19
     * and to leave the ground rows out.
     */
    private static final int SKY = 0xff4080ff;
    private static final int GROUND = 0xff306020;
    /**
     * Ratio of view pixels to photo pixels: setUp sizes the view 40 * SCALE square and touch
     * multiplies each photo coordinate by it, so photo point (20, 5) is sent at view (200, 50).
     */
    private static final int SCALE = 10;

    private DrawingView view;
    /**
     * Set by the callback installed in setUp. JUnit makes a new instance for each test, so these
     * start false, and a test that waits on the same flag twice clears it in between.
     */
    private boolean maskReady;
    private boolean pathSkipped;
    private boolean undoFinished;

    /**
     * Builds a fresh 40x40 bitmap on each call, with rows 0 to 19 SKY and rows 20 to 39 GROUND, so
     * the colour boundary lies between rows 19 and 20.
     */
    private static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                photo.setPixel(x, y, y < 20 ? SKY : GROUND);
            }
        }
        return photo;
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceProfile.init(activity);
        view = new DrawingView(activity, null);
        view.setContext(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(40 * SCALE, 40 * SCALE));
        activity.setContentView(root);
        // layout is called directly so the view has its size at once, without a layout pass; touch
        // positions are mapped onto the photo from this size, as the taller layout in
        // aStrokeBesideThePhotoKeepsTheStrokeBeforeIt shows.
        view.layout(0, 0, 40 * SCALE, 40 * SCALE);
        // Only the ready, undo-finished and skipped callbacks record anything. The empty-stack
        // test installs its own callback to catch onUndoEmpty.
        view.setColorKillerUiCallback(new DrawingView.ColorKillUiCallback() {
            public void onMaskReady() { maskReady = true; }
            public void onPathCommitted() { }
            public void onMaskInvalid() { }
            public void onUndoFinished() { undoFinished = true; }
            public void onUndoStarted() { }
            public void onMaskUpdated() { }
            public void onUndoEmpty() { }
            public void onPathSkipped() { pathSkipped = true; }
        });
    }

    private void waitFor(BooleanSupplier condition) {
        // The pick and undo finish asynchronously, so their results are awaited here rather than
        // checked at once.
        testing.MainLooperWait.until(condition);
    }

    /** A stroke through photo points (x, y) pairs. */
    private void stroke(float... xy) {
        // Every event of the stroke shares this down time, as one gesture.
        long t = SystemClock.uptimeMillis();
        int last = xy.length - 2;
        for (int i = 0; i <= last; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(t, action, xy[i], xy[i + 1]);
        }
        touch(t, MotionEvent.ACTION_UP, xy[last], xy[last + 1]);
    }

    private void touch(long downTime, int action, float x, float y) {
        // Multiplies by SCALE with no offset. In the taller layout the photo sits 100 px lower, so
        // a stroke y of 15 there lands on photo row 5.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x * SCALE, y * SCALE, 0);
        view.onTouchEvent(e);
        // The event is recycled as soon as the view has handled it, so the view has to copy
        // anything it keeps from it.
        e.recycle();
    }

    private boolean erased(int x, int y) {
        // A mask pixel counts as erased when its alpha is non-zero, whatever its colour. The mask
        // is in photo pixels, so x and y are photo coordinates, not view ones.
        return Color.alpha(view.getResultMask().getPixel(x, y)) != 0;
    }

    /**
     * Picks the sky with a tap at (10, 5), waits for the mask, then draws two red strokes and
     * commits them. The vertical stroke crosses sky for rows 2 to 19 and ground for rows 20 to 38,
     * which lets the tests check that only the crossed sky is cut.
     */
    private void pickSkyAndErase() {
        view.setPhoto(photo(), null);
        view.startColorKill();
        stroke(10, 5);
        waitFor(() -> maskReady);
        view.startRedPainting();
        // across the sky at row 5, then down the column x=30 into the ground
        stroke(2, 5, 38, 5);
        stroke(30, 2, 30, 38);
        view.commitColorKill();
    }

    @Test
    public void redStrokeErasesOnlyThePickedSkyItCrosses() {
        pickSkyAndErase();
        assertTrue(erased(20, 5));
        // (30, 15) is sky that only the vertical stroke reaches.
        assertTrue(erased(30, 15));
        assertEquals("the cut is opaque", 255, Color.alpha(view.getResultMask().getPixel(20, 5)));
        assertFalse("sky that no stroke crossed", erased(20, 15));
        assertFalse("ground under the stroke", erased(30, 30));
        // With the mask applied, an erased pixel becomes fully transparent, while unerased sky and
        // ground keep their exact colours.
        Bitmap result = view.getRotatedPhoto();
        assertEquals(0, Color.alpha(result.getPixel(20, 5)));
        assertEquals(GROUND, result.getPixel(30, 30));
        assertEquals(SKY, result.getPixel(20, 15));
    }

    @Test
    public void bluePenRestoresAndUndoBringsTheErasureBack() {
        pickSkyAndErase();
        view.startBluePainting();
        // A blue stroke down column 20 through rows 1 to 9 restores the cut where it passes and
        // leaves the rest of row 5, such as x=10, erased.
        stroke(20, 1, 20, 9);
        assertFalse(erased(20, 5));
        assertTrue(erased(10, 5));
        // Undo runs in reverse order: the first undo removes the blue stroke, so (20, 5) is erased
        // again.
        view.undo();
        waitFor(() -> undoFinished);
        assertTrue(erased(20, 5));
        // Cleared so that the second wait does not pass on the flag left by the first undo.
        undoFinished = false;
        // The second undo reverts the committed red strokes, leaving nothing erased at (10, 5).
        view.undo();
        waitFor(() -> undoFinished);
        assertFalse("undoing the commit empties the mask", erased(10, 5));
    }

    @Test
    public void undoOfAPickTakesTheSelectionAwayAndAnEmptyStackIsReported() {
        view.setPhoto(photo(), null);
        boolean[] empty = {false};
        // Replaces the setUp callback to catch onUndoEmpty, while still setting maskReady and
        // undoFinished so the waits below work.
        view.setColorKillerUiCallback(new DrawingView.ColorKillUiCallback() {
            public void onMaskReady() { maskReady = true; }
            public void onPathCommitted() { }
            public void onMaskInvalid() { }
            public void onUndoFinished() { undoFinished = true; }
            public void onUndoStarted() { }
            public void onMaskUpdated() { }
            public void onUndoEmpty() { empty[0] = true; }
            public void onPathSkipped() { }
        });
        // Undo before any edit reports an empty stack, and does so synchronously, since the flag
        // is checked without a wait.
        view.undo();
        assertTrue(empty[0]);
        view.startColorKill();
        stroke(10, 5);
        waitFor(() -> maskReady);
        assertTrue(view.hasMask());
        // Undoing the pick removes both the mask and its undo record, which returns the view to
        // its state before the pick.
        view.undo();
        waitFor(() -> undoFinished);
        assertFalse(view.hasMask());
        assertFalse(view.hasUndoRecords());
    }

    @Test
    public void redStrokeWithoutPickedSkyIsSkipped() {
        view.setPhoto(photo(), null);
        // Red painting starts with no region picked, so the stroke is dropped: onPathSkipped
        // fires, nothing is cut and no undo record is added.
        view.startRedPainting();
        stroke(2, 5, 38, 5);
        assertTrue(pathSkipped);
        assertFalse(erased(20, 5));
        assertFalse(view.hasUndoRecords());
    }

    @Test
    public void afterAResetTheNextEraseLeavesTheDiscardedOneOut() {
        pickSkyAndErase();
        // resetChanges throws away the committed cut. The next pick and a stroke down x=30 alone
        // must leave (20, 5), which was cut before the reset, clear.
        view.resetChanges();
        // Cleared so that the wait below waits for the new pick and does not pass on the one from
        // pickSkyAndErase.
        maskReady = false;
        view.startColorKill();
        stroke(10, 5);
        waitFor(() -> maskReady);
        view.startRedPainting();
        stroke(30, 2, 30, 38);
        view.commitColorKill();
        assertTrue(erased(30, 15));
        assertFalse("the discarded cut stays away", erased(20, 5));
    }

    @Test
    public void aStrokeBesideThePhotoKeepsTheStrokeBeforeIt() {
        // a view 100 px taller than the photo on each side: photo row y is at view row 10 * y + 100
        view.layout(0, 0, 40 * SCALE, 60 * SCALE);
        view.setPhoto(photo(), null);
        view.startColorKill();
        // With the 100 px offset, view y 150 is photo row 5, which is in the sky.
        stroke(10, 15);
        waitFor(() -> maskReady);
        view.startRedPainting();
        // across the sky at photo row 5, then in the band above the photo
        stroke(2, 15, 38, 15);
        // View y 20 is above the photo's top edge at 100, so this stroke falls outside the photo;
        // the cut from the stroke before it must survive the commit.
        stroke(2, 2, 38, 2);
        view.commitColorKill();
        assertTrue(erased(20, 5));
    }

    @Test
    public void smallerLoadedMaskIsScaledToThePhotoAndResetReturnsToIt() {
        // A 20x20 mask, half the photo's size, with its top 10 rows opaque red. Scaled by 2 to
        // 40x40 it covers rows 0 to 19, hence (39, 19) is erased and (39, 20) is not.
        Bitmap mask = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 20; x++) {
                mask.setPixel(x, y, 0xffdc0000);
            }
        }
        view.setPhoto(photo(), mask);
        assertTrue(erased(39, 19));
        assertFalse(erased(39, 20));
        view.startBluePainting();
        stroke(20, 1, 20, 9);
        assertFalse(erased(20, 5));
        // resetChanges returns to the loaded mask, not to an empty one, and clears the undo stack,
        // so (20, 5), which the blue stroke restored, is erased again.
        view.resetChanges();
        assertTrue(erased(20, 5));
        assertFalse(view.hasUndoRecords());
    }
}
