/*
 * Loads the app's UI atlas from its raw image and region resources through TextureAtlasLoadTask,
 * then checks one known region and the texture width. The task is created and started on the GL
 * thread. The test then pumps the main looper and GL frames until the task reports it is finished.
 */
package rs.lib.gl.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.gl.GlThread;
import rs.lib.mp.display.Rect2;
import yo.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = app.gl.ShadowGles20.class)
public class TextureAtlasLoadTaskTest {
    @Test
    public void theUiAtlasLoadsItsImageAndRegionsFromResources() throws Exception {
        GlThread gl = new GlThread(100, 100);
        TextureAtlasLoadTask task = gl.run(() -> {
            // The task is built and started inside gl.run, so it starts on the GL thread with that
            // thread's renderer.
            TextureAtlasLoadTask t = new TextureAtlasLoadTask(gl.renderer, RuntimeEnvironment.getApplication(), R.raw.hdpi_ui_png, R.raw.hdpi_ui_bin);
            t.start();
            return t;
        });
        // the loads hop between worker threads, the main thread and the GL thread's frames
        testing.MainLooperWait.until(task::isFinished, gl::drawFrame);
        assertTrue(task.isSuccess());
        // The y of 128 and width of 256 expected for reserved come from the hdpi UI bin resource.
        Rect2 reserved = task.getAtlas().getRegionInfo("reserved");
        assertEquals(128f, reserved.getY(), 0f);
        assertEquals(256f, reserved.getWidth(), 0f);
        assertEquals(256, task.getAtlas().getTexture().getWidth());
    }
}
