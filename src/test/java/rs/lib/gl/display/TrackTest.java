/*
 * Tests animation driven by main-looper time: Track steps an AnimatedBitmap through its frames,
 * and Tweener fades a quad into and out of a container. advance idles the main looper for a number
 * of milliseconds, which runs the delayed work these classes post. setUp initializes the static
 * SystemContext only once per JVM.
 */
package rs.lib.gl.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import app.gl.AnimatedBitmap;
import app.gl.ColoredQuad;
import app.gl.Texture;
import app.gl.TextureFrame;
import rs.lib.mp.display.DisplayObjectContainer;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    @Before
    public void setUp() {
        if (SystemContext.getInstance() == null) {
            SystemContext.initialize(RuntimeEnvironment.getApplication());
        }
    }

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aTrackPlaysItsFramesAtItsRateAndStopsOrLoopsAtTheEnd() {
        Texture texture = new Texture(null);
        AnimatedBitmap mc = new AnimatedBitmap(new TextureFrame[]{new TextureFrame(texture), new TextureFrame(texture), new TextureFrame(texture), new TextureFrame(texture)});
        Track track = new Track(mc);
        ArrayList<Integer> ends = new ArrayList<>();
        track.listener = t -> ends.add(mc.getIndex());
        // At 10 fps a frame lasts 100 ms, so from start frame 1, 250 ms brings the index to 3, the
        // last of four frames.
        track.setFps(10);
        track.setStartFrame(1);
        track.setPlay(true);
        assertEquals(1, mc.getIndex());
        advance(250);
        assertEquals(3, mc.getIndex());
        // Without looping, reaching the last frame stops play and calls the listener once, at
        // index 3.
        advance(500);
        assertEquals("[3]", ends.toString());
        assertFalse(track.isPlay());

        track.setLoop(true);
        track.setPlay(true);
        assertEquals("playing from the end starts over", 1, mc.getIndex());
        // With looping, by 300 ms the track passes the last frame and wraps to start frame 1,
        // calls the listener there and keeps playing.
        advance(350);
        assertEquals(1, mc.getIndex());
        assertTrue(track.isPlay());
        assertEquals("[3, 1]", ends.toString());
    }

    @Test
    public void aTweenerFadesInIntoItsContainerAndOutOfIt() {
        DisplayObjectContainer overlay = new DisplayObjectContainer();
        ColoredQuad button = new ColoredQuad();
        // The button starts transparent so that fading in takes it to alpha 1.
        button.setAlpha(0f);
        Tweener tweener = new Tweener(button);
        tweener.setContainer(overlay);
        int[] completed = {0};
        tweener.onComplete.addListener(e -> completed[0]++);

        // start adds the button to the container at once; 300 ms is enough for the fade to end and
        // fire onComplete.
        tweener.start();
        assertEquals(overlay, button.parent);
        advance(300);
        assertEquals(1f, button.getAlpha(), 0f);
        assertEquals(1, completed[0]);

        // Fading out ends by removing the button from the container and hiding it, firing
        // onComplete a second time.
        tweener.setDirection(Tweener.DIRECTION_OUT);
        tweener.start();
        assertTrue(tweener.isRunning());
        advance(300);
        assertNull(button.parent);
        assertFalse(button.isVisible());
        assertEquals(2, completed[0]);
    }
}
