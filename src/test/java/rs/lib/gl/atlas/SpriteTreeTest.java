/*
 * Builds small FlatBuffers dob trees by hand and checks that SpriteTree turns a named top-level
 * symbol into a new display tree. In that tree, sprites take their texture region from a meta
 * props table and their position and scale from an entry props table. node writes one dob table,
 * props writes a table of four strings, and tree finishes the buffer with a root whose children
 * are the symbols. A second test checks SpriteAtlas lookup by name prefix and that an unknown
 * region throws.
 */
package rs.lib.gl.atlas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.flatbuffers.FlatBufferBuilder;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.gl.GlThread;
import app.gl.Texture;
import app.gl.TextureSprite;
import rs.lib.gl.flatbuffers.FbDob;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.Flags;
import rs.lib.mp.display.Rect2;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = app.gl.ShadowGles20.class)
public class SpriteTreeTest {
    /**
     * A dob node: the fields read are name (slot 2), parentName (6), children (8), meta (9) and
     * entry (10); a props table holds four strings.
     */
    public static int node(FlatBufferBuilder b, String name, String parent, String[] rect, String[] transform, int... children) {
        // Every string and vector is created before startObject, because a FlatBufferBuilder
        // cannot build one object while another is open.
        int nameOffset = b.createString(name);
        // An offset of 0 equals the default passed to addOffset, so a null parent, rect, transform
        // or empty child list is not written and reads as absent.
        int parentOffset = parent == null ? 0 : b.createString(parent);
        int meta = rect == null ? 0 : props(b, rect);
        // The entry field is a vector holding a single props table.
        int entry = transform == null ? 0 : b.createVectorOfTables(new int[]{props(b, transform)});
        int kids = children.length == 0 ? 0 : b.createVectorOfTables(children);
        // The table has 12 slots, so slot 10 fits; slots never added read as absent.
        b.startObject(12);
        b.addOffset(2, nameOffset, 0);
        b.addOffset(6, parentOffset, 0);
        b.addOffset(8, kids, 0);
        b.addOffset(9, meta, 0);
        b.addOffset(10, entry, 0);
        return b.endObject();
    }

    static int props(FlatBufferBuilder b, String[] values) {
        // Exactly four strings are read, so values must have at least four entries.
        int[] offsets = new int[4];
        for (int i = 0; i < 4; i++) {
            offsets[i] = b.createString(values[i]);
        }
        b.startObject(4);
        for (int i = 0; i < 4; i++) {
            b.addOffset(i, offsets[i], 0);
        }
        return b.endObject();
    }

    static FbDob tree(FlatBufferBuilder b, int... symbols) {
        // finish comes after all nested tables, and dataBuffer then gives the bytes from which
        // getRootAsDob reads the root.
        b.finish(node(b, "root", null, null, null, symbols));
        return FbDob.getRootAsDob(b.dataBuffer());
    }

    @Test
    public void symbolsBuildFreshDisplayTreesWithTheirRegionsAndTransforms() {
        // The body runs on the GL thread, which provides the context for the texture, and gl.run
        // hands back the body's return value.
        GlThread gl = new GlThread(10, 10);
        gl.run(() -> {
            FlatBufferBuilder b = new FlatBufferBuilder();
            // The door's rect props give region x 10, y 20, width 30 and height 40; its transform
            // gives x 5, y 6, scaleX 2 and an empty scaleY.
            int door = node(b, "door", null, new String[]{"10", "20", "30", "40"}, new String[]{"5", "6", "2", ""});
            int roof = node(b, "roof", null, null, null);
            int house = node(b, "house", null, null, null, door, roof);
            // chimney names house as its parent, so although it sits at the root it is not a
            // symbol of its own.
            int part = node(b, "chimney", "house", null, null);
            SpriteTree tree = new SpriteTree(gl.texture(64, 64), tree(b, house, part));

            DisplayObjectContainer built = (DisplayObjectContainer) tree.buildDob("house");
            assertEquals("house", built.name);
            assertEquals(2, built.getChildren().size());
            TextureSprite sprite = (TextureSprite) built.getChildByName("door");
            Rect2 region = sprite.getTexture().getSize();
            assertArrayEquals(new float[]{10, 20, 30, 40}, new float[]{region.getX(), region.getY(), region.getWidth(), region.getHeight()}, 0f);
            assertEquals(5f, sprite.getX(), 0f);
            assertEquals(2f, sprite.getScaleX(), 0f);
            assertEquals("an absent number keeps its default", 1f, sprite.getScaleY(), 0f);
            assertTrue(built.getChildByName("roof") instanceof DisplayObjectContainer);

            // Each buildDob call makes a new tree rather than returning the earlier one.
            assertNotSame(built, tree.buildDob("house"));
            assertNull("a part of another symbol is no symbol", tree.buildDob("chimney"));
            assertNull(tree.buildDob("garden"));
            return null;
        });
    }

    @Test
    public void atlasRegionsStartingWithAPrefixAreSortedIgnoringCase() {
        // HashMap order is arbitrary, so only the sort fixes the listed order.
        HashMap<String, Rect2> regions = new HashMap<>();
        for (String name : new String[]{"tree_B", "tree_a", "Tree_c", "bush"}) {
            regions.put(name, new Rect2(0, 0, 1, 1));
        }
        SpriteAtlas atlas = new SpriteAtlas(new Texture(null), regions);
        // Tree_c is left out, so the prefix match is case-sensitive, while the sort ignores case
        // and puts tree_a before tree_B.
        assertEquals("[tree_a, tree_B]", atlas.listRegionNames("tree").toString());
        // An empty prefix matches all four names.
        assertEquals(4, atlas.getRegions("").length);
        // the application's host sets the BETA store (Flags.extraFlag): a missing region fails loudly
        assertTrue(Flags.extraFlag);
        assertThrows(RuntimeException.class, () -> atlas.findRegion("rock"));
    }
}
