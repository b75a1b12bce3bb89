/*
 * Tests of the renderer's TextureManager. They cover registering each texture once, uploading
 * pending textures through uploadTextures, and the memory total. They also check that a released
 * texture, and every texture after invalidateTextures, loses its GL name and goes back on the
 * pending list. Each texture is made by gl.texture, which registers it at once, so it starts out
 * pending.
 */
package app.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGles20.class)
public class TextureManagerTest {
    @Test
    public void texturesAreUploadedOnceAndTheirMemoryCountedUntilTheyGo() {
        GlThread gl = new GlThread(100, 100);
        gl.run(() -> {
            TextureManager manager = gl.renderer.getTextureManager();
            Texture big = gl.texture(1024, 1024);
            Texture small = gl.texture(16, 16);
            // Both textures are pending straight after creation, before any upload.
            assertEquals(2, manager.getPendingTextures().size());
            try {
                // big is already registered, so a second registerTexture must throw a
                // RuntimeException; reaching fail means it did not.
                manager.registerTexture(big);
                fail("a texture registers once");
            } catch (RuntimeException expected) {
            }

            // each pending texture gets uploaded, none skipped while the list shrinks
            gl.renderer.uploadTextures();
            assertNotEquals(-1, big.getGlTextureName());
            assertNotEquals(-1, small.getGlTextureName());
            assertTrue(manager.getPendingTextures().isEmpty());
            // After big is disposed the total is exactly 0.0 even though small remains, so this
            // 4.0 is big's 1024×1024 four-byte pixels alone.
            assertEquals(4.0, manager.getTotalMemoryMb(), 0.0);

            big.dispose();
            assertEquals(0.0, manager.getTotalMemoryMb(), 0.0);
            // Disposing big takes it out of the manager's list, which leaves small.
            assertEquals(1, manager.getTextures().size());
            return null;
        });
    }

    @Test
    public void aReleasedOrLostTextureWaitsToBeUploadedAgain() {
        GlThread gl = new GlThread(100, 100);
        gl.run(() -> {
            TextureManager manager = gl.renderer.getTextureManager();
            Texture a = gl.texture(8, 8);
            Texture b = gl.texture(8, 8);
            gl.renderer.uploadTextures();

            // Release drops a's GL name, back to -1, and puts a alone on the pending list; b keeps
            // its name.
            manager.releaseTexture(a);
            assertEquals(-1, a.getGlTextureName());
            assertEquals(1, manager.getPendingTextures().size());

            // a lost context takes every name; the next frame uploads them all again
            manager.invalidateTextures();
            assertEquals(-1, b.getGlTextureName());
            // Both textures are pending, and the next uploadTextures gives each a name again.
            assertEquals(2, manager.getPendingTextures().size());
            gl.renderer.uploadTextures();
            assertNotEquals(-1, a.getGlTextureName());
            assertNotEquals(-1, b.getGlTextureName());
            return null;
        });
    }
}
