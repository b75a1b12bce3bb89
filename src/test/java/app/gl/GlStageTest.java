/*
 * Robolectric tests with GL calls shadowed by ShadowGles20 that drive a GlStage through GlThread.
 * Each test builds the stage, sprites and controls inside gl.run, so they are made on the same
 * thread that created and sized the renderer's surface. They check that a drawn frame uploads
 * pending textures and that dispose clears them. They also check the resize event, how
 * beforeDrawCalls are run across frames, touch hit testing, taps, button presses and key focus.
 */
package app.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.gl.button.Button2;
import rs.lib.gl.button.Control;
import rs.lib.gl.button.ControlTheme;
import rs.lib.gl.display.TapListener;
import rs.lib.mp.display.RsEvent;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGles20.class)
public class GlStageTest {
    /** A finger at x, y: pointer 0, one pointer down. */
    static final class Touch extends RsEvent {
        Touch(int type, float x, float y) {
            super(type, x, y, 0L);
        }

        public int getAttributeInt(int key) { return 1; }
        public int getCount() { return 1; }
        public float getAttributeFloat(int key) { return 0f; }
        public int getFlags() { return 0; }
        public int getIndexedInt(int key) { return 0; }
        public float getIndexedFloat(int key) { return 0f; }
    }

    @Test
    public void surfaceGivesASizedStageWhoseVisibleSpritesAreUploadedAndDrawn() {
        GlThread gl = new GlThread(800, 600);
        Texture texture = gl.run(() -> {
            GlStage stage = gl.stage();
            assertSame(stage, GlStage.current());
            assertEquals(800, stage.getWidth());
            Texture t = gl.texture(4, 4);
            stage.addChild(new TextureSprite(new TextureFrame(t)));
            stage.addChild(new ColoredQuad());
            ColoredQuad hidden = new ColoredQuad();
            hidden.setVisible(false);
            stage.addChild(hidden);
            return t;
        });
        // A texture made by gl.texture has no GL name, -1, until a frame uploads it.
        assertEquals(-1, texture.getGlTextureName());
        gl.drawFrame();
        assertEquals(2, gl.renderer.getFrameCount());
        // The shadow's glGenTextures hands out names counting up from 1, so after the upload the
        // name differs from -1.
        assertNotEquals(-1, texture.getGlTextureName());
        assertTrue(gl.renderer.getTextureManager().getPendingTextures().isEmpty());

        gl.run(() -> {
            GlStage stage = gl.stage();
            // Dispose runs on the GL thread. After it the stage is disposed, GlStage.current() is
            // cleared and the texture manager holds no textures.
            gl.renderer.dispose();
            assertTrue(stage.isDisposed());
            assertEquals(null, GlStage.current());
            assertTrue(gl.renderer.getTextureManager().getTextures().isEmpty());
            return null;
        });
    }

    @Test
    public void aNewSurfaceSizeResizesTheStageAndTellsItsResizeListeners() {
        GlThread gl = new GlThread(600, 800);
        ArrayList<String> resized = new ArrayList<>();
        gl.run(() -> {
            gl.stage().getResizeEvent().addListener(e -> resized.add(gl.stage().getWidth() + "x" + gl.stage().getHeight()));
            // The test calls the renderer directly on the GL thread with the proxy GL, which
            // returns null for every call, turning the 600×800 stage into a 1024×768 one.
            gl.renderer.onSurfaceChanged(GlThread.GL, 1024, 768);
            // isSized is the portrait (or square) flag: a wider stage is not (UndoButtonController's orientation 1 or 2)
            assertFalse(gl.stage().isSized());
            return null;
        });
        // The listener fired once and read the stage size already updated to 1024×768.
        assertEquals("[1024x768]", resized.toString());
    }

    @Test
    public void workQueuedForAFrameRunsOnceAndWorkItQueuesWaitsForTheNext() {
        GlThread gl = new GlThread(800, 600);
        ArrayList<String> ran = new ArrayList<>();
        // b is queued while a runs. The first frame runs only a, and after two more frames b has
        // run once while a has not run again.
        gl.renderer.beforeDrawCalls.add(() -> {
            ran.add("a");
            gl.renderer.beforeDrawCalls.add(() -> ran.add("b"));
        });
        gl.drawFrame();
        assertEquals("[a]", ran.toString());
        gl.drawFrame();
        gl.drawFrame();
        assertEquals("[a, b]", ran.toString());
    }

    @Test
    public void touchReachesTheTopmostObjectUnderTheFingerAndATapIsAPressAndReleaseOnIt() {
        GlThread gl = new GlThread(800, 600);
        ArrayList<String> taps = new ArrayList<>();
        gl.run(() -> {
            GlStage stage = gl.stage();
            Texture t = gl.texture(10, 10);
            TextureSprite below = new TextureSprite(new TextureFrame(t));
            TextureSprite above = new TextureSprite(new TextureFrame(t));
            // above covers 100..120 once scaled, below 95..105
            above.setX(100f);
            above.setY(100f);
            above.setScaleX(2f);
            above.setScaleY(2f);
            below.setX(95f);
            below.setY(95f);
            stage.addChild(below);
            // above is added after below, so it sits on top wherever the two overlap.
            stage.addChild(above);
            new TapListener().attach(below, e -> taps.add("below"));
            new TapListener().attach(above, e -> taps.add("above"));

            // (102, 102) lies inside both sprites, and only the topmost, above, gets the tap.
            stage.dispatchTouch(new Touch(0, 102f, 102f), 0L);
            stage.dispatchTouch(new Touch(1, 102f, 102f), 0L);
            assertEquals("[above]", taps.toString());
            // released elsewhere: no tap
            stage.dispatchTouch(new Touch(0, 110f, 110f), 0L);
            // The finger moves to (300, 300), outside both sprites, and is lifted there, so no tap
            // is counted although the press began on above.
            stage.dispatchTouch(new Touch(2, 300f, 300f), 0L);
            stage.dispatchTouch(new Touch(1, 300f, 300f), 0L);
            assertEquals("[above]", taps.toString());
            // only below is under the finger here
            stage.dispatchTouch(new Touch(0, 97f, 97f), 0L);
            stage.dispatchTouch(new Touch(1, 97f, 97f), 0L);
            assertEquals("[above, below]", taps.toString());
            return null;
        });
    }

    @Test
    public void aButtonIsPressedByATouchReleasedOnIt() {
        GlThread gl = new GlThread(800, 600);
        gl.run(() -> {
            GlStage stage = gl.stage();
            // A theme whose doDispose does nothing is set on the UI manager before any control is
            // added.
            stage.getUiManager().setTheme(new ControlTheme() {
                @Override
                protected void doDispose() {
                }
            });
            Button2 button = new Button2();
            // The button covers x 100..180 and y 100..140. The release at (150, 130) is inside it,
            // so onPress fires once.
            button.setBounds(100f, 100f, 80f, 40f);
            stage.addChild(button);
            int[] presses = {0};
            button.onPress.addListener(e -> presses[0]++);

            stage.dispatchTouch(new Touch(0, 120f, 120f), 0L);
            stage.dispatchTouch(new Touch(1, 150f, 130f), 0L);
            assertEquals(1, presses[0]);
            // slid off the button before the release
            stage.dispatchTouch(new Touch(0, 120f, 120f), 0L);
            // The release at (400, 400) is outside the button, so the count stays at 1.
            stage.dispatchTouch(new Touch(1, 400f, 400f), 0L);
            assertEquals(1, presses[0]);
            return null;
        });
    }

    @Test
    public void keysGoToListenersFirstThenMoveFocusAmongControls() {
        GlThread gl = new GlThread(800, 600);
        gl.run(() -> {
            GlStage stage = gl.stage();
            stage.getUiManager().setTheme(new ControlTheme() {
                @Override
                protected void doDispose() {
                }
            });
            Control left = new Control();
            Control right = new Control();
            left.setSize(50f, 50f);
            // left covers 0..50 and right covers 100..150 on the same row, so DPAD_RIGHT moves
            // focus from left to right.
            right.setBounds(100f, 0f, 50f, 50f);
            left.setFocusable(true);
            right.setFocusable(true);
            stage.addChild(left);
            stage.addChild(right);
            KeyEvent rightKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);

            // nothing focused yet: the first control takes focus, then focus moves right
            assertTrue(stage.handleKeyEvent(rightKey, 0L));
            assertTrue(left.isFocused());
            assertTrue(stage.handleKeyEvent(rightKey, 0L));
            assertTrue(right.isFocused());
            assertFalse(left.isFocused());

            // The listener marks every key consumed. handleKeyEvent still returns true, but focus
            // stays on right.
            stage.getOnKeyEvent().addListener(e -> e.consumed = true);
            assertTrue(stage.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT), 0L));
            assertTrue("a consumed key moves no focus", right.isFocused());
            return null;
        });
    }
}
