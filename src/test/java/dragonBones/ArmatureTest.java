/*
 * Builds a small DragonBones skeleton and a matching sprite tree by hand in FlatBuffers, then
 * checks what ArmatureFactory builds from them. The tests cover how bone displays nest, skins
 * taken from the sprite tree either at build time or lazily, showing an armature again after it is
 * re-selected in an ArmatureContainer, and animation timing with its complete event. skeleton()
 * and skins() use the same names (man, Front, Body, Head) as factory() and the tests. Every test
 * does its GL work inside GlThread.run, with a 16×16 texture made on that thread.
 */
package dragonBones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.flatbuffers.FlatBufferBuilder;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.gl.GlThread;
import dragonBones.objects.DragonBonesData;
import dragonBones.objects.fb.DragonBonesDataParser;
import dragonBones.objects.fb.FbArmature;
import rs.lib.gl.atlas.SpriteTree;
import rs.lib.gl.atlas.SpriteTreeTest;
import rs.lib.gl.dragonbones.ArmatureContainer;
import rs.lib.gl.flatbuffers.FbDob;
import rs.lib.mp.display.DisplayObjectContainer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = app.gl.ShadowGles20.class)
public class ArmatureTest {
    /**
     * Writes one table with 8 slots: name in slot 0, parent in 1, frame in 2 and y in 4. A null
     * name or parent gives offset 0, which equals the default, so addOffset leaves that field out.
     * The strings are created before startObject because FlatBuffers does not allow creating them
     * while a table is open. The same shape serves both for bones (name, parent, y) and for key
     * frames (frame, y).
     */
    static int transform(FlatBufferBuilder b, String name, String parent, int frame, float y) {
        int n = name == null ? 0 : b.createString(name);
        int p = parent == null ? 0 : b.createString(parent);
        b.startObject(8);
        b.addOffset(0, n, 0);
        b.addOffset(1, p, 0);
        b.addInt(2, frame, 0);
        b.addFloat(4, y, 0);
        return b.endObject();
    }

    /** Skeleton "man" at 10 frames a second: armature Front with Body and Head on it; walk moves Head down 4 in 10 frames, once. */
    static DragonBonesData skeleton() {
        FlatBufferBuilder b = new FlatBufferBuilder();
        // Two unnamed key frames: frame 0 at y 0 and frame 10 at y 4.
        int frames = b.createVectorOfTables(new int[]{transform(b, null, null, 0, 0), transform(b, null, null, 10, 4)});
        int headName = b.createString("Head");
        // The timeline table holds the bone name Head in slot 0 and the key frames in slot 4.
        b.startObject(5);
        b.addOffset(0, headName, 0);
        b.addOffset(4, frames, 0);
        int timeline = b.endObject();
        int timelines = b.createVectorOfTables(new int[]{timeline});
        int walkName = b.createString("walk");
        b.startObject(5);
        b.addOffset(0, walkName, 0);
        // Slot 1 gets 10 and slot 2 gets 1. This fits the animation test, where walk completes
        // once after 1000 ms at 10 frames a second.
        b.addInt(1, 10, 0);
        b.addInt(2, 1, 0);
        b.addOffset(3, timelines, 0);
        int walk = b.endObject();
        int animations = b.createVectorOfTables(new int[]{walk});
        // Body has no parent. Head hangs on Body with a rest y of -10, which the animation test's
        // key frame offsets are added to.
        int bones = b.createVectorOfTables(new int[]{transform(b, "Body", null, 0, 0), transform(b, "Head", "Body", 0, -10)});
        int frontName = b.createString("Front");
        b.startObject(5);
        b.addOffset(0, frontName, 0);
        b.addOffset(3, bones, 0);
        b.addOffset(4, animations, 0);
        int front = b.endObject();
        int armatures = b.createVectorOfTables(new int[]{front});
        int manName = b.createString("man");
        b.startObject(3);
        b.addOffset(0, manName, 0);
        // The default of 24 only decides whether the field is written; 10 differs from it, so 10
        // is stored.
        b.addInt(1, 10, 24);
        b.addOffset(2, armatures, 0);
        b.finish(b.endObject());
        // The finished buffer is read back as a root table and turned into DragonBonesData by the
        // parser.
        return DragonBonesDataParser.INSTANCE.parseSkeletonData(FbArmature.getRootAsFbArmature(b.dataBuffer()));
    }

    /** Symbol man > Front > Body (skin coat) and Head (skin hat). */
    static FbDob skins() {
        FlatBufferBuilder b = new FlatBufferBuilder();
        // Each skin is an 8×8 rectangle at the origin, which fits inside the 16×16 test texture.
        String[] rect = {"0", "0", "8", "8"};
        int body = SpriteTreeTest.node(b, "Body", null, null, null, SpriteTreeTest.node(b, "coat", null, rect, null));
        int head = SpriteTreeTest.node(b, "Head", null, null, null, SpriteTreeTest.node(b, "hat", null, rect, null));
        int front = SpriteTreeTest.node(b, "Front", null, null, null, body, head);
        // The node path root > man > Front > Body/Head matches the factory's skeletonName "man"
        // and the armature name "Front".
        b.finish(SpriteTreeTest.node(b, "root", null, null, null, SpriteTreeTest.node(b, "man", null, null, null, front)));
        return FbDob.getRootAsDob(b.dataBuffer());
    }

    static ArmatureFactory factory(SpriteTree tree, boolean lazy) {
        ArmatureFactory factory = new ArmatureFactory();
        factory.skeletonName = "man";
        // With lazy set to true, bone displays start without skin children; the first test checks
        // this.
        factory.lazyDisplayObjects = lazy;
        factory.setSpriteTree(tree);
        factory.setSkeletonData(skeleton());
        return factory;
    }

    @Test
    public void armaturesNestBonesAndTakeTheirSkinsFromTheSpriteTree() {
        GlThread gl = new GlThread(10, 10);
        gl.run(() -> {
            SpriteTree tree = new SpriteTree(gl.texture(16, 16), skins());
            Armature armature = factory(tree, false).buildArmature("Front");
            Bone body = armature.findBone("Body");
            Bone head = armature.findBone("Head");
            // Head's display sits in a container that is itself a child of the container holding
            // Body's display, so moving Body's level moves Head too.
            assertSame("a child bone moves with its parent", body.getDisplay().parent, head.getDisplay().parent.parent);
            // Built without lazy loading, Body's display already holds its skin "coat" at index 0.
            assertEquals("coat", ((DisplayObjectContainer) body.getDisplay()).getChildAt(0).name);

            Armature lazy = factory(tree, true).buildArmature("Front");
            DisplayObjectContainer lazyHead = (DisplayObjectContainer) lazy.findBone("Head").getDisplay();
            // Under lazy loading Head starts empty; addWithColor then adds "hat" with the given
            // colour.
            assertEquals(0, lazyHead.getChildren().size());
            lazy.findBone("Head").addWithColor("hat", 0xff0000);
            assertEquals(0xff0000, lazyHead.getChildAt(0).getColor());
            // A skin name that is not under Head's node gives null rather than an error.
            assertNull(lazy.findBone("Head").addDobOrNull("scarf"));
            // findBoneOrNull returns null for an unknown bone, while findBone throws
            // IllegalStateException.
            assertNull(lazy.findBoneOrNull("Tail"));
            try {
                lazy.findBone("Tail");
                fail();
            } catch (IllegalStateException expected) {
            }
            return null;
        });
    }

    @Test
    public void anArmatureDeselectedWhileStoppedShowsAgainWhenSelectedAgain() {
        GlThread gl = new GlThread(10, 10);
        gl.run(() -> {
            ArmatureContainer container = new ArmatureContainer(new DisplayObjectContainer());
            Armature front = factory(new SpriteTree(gl.texture(16, 16), skins()), true).buildArmature("Front");
            container.addArmature(front);
            // The armature is selected, deselected with null and selected again without any
            // animation playing. It must then be attached under container.display once more.
            container.selectArmature("Front");
            container.selectArmature(null);
            container.selectArmature("Front");
            assertSame(container.display, front.getDisplay().parent);
            return null;
        });
    }

    @Test
    public void animationPosesBonesBetweenKeyFramesAndCompletesAfterItsPlays() {
        GlThread gl = new GlThread(10, 10);
        gl.run(() -> {
            Armature armature = factory(new SpriteTree(gl.texture(16, 16), skins()), true).buildArmature("Front");
            ArrayList<String> events = new ArrayList<>();
            // Records the animation name of each complete event, so the test can count
            // completions.
            armature.addEventListener("complete", e -> events.add(((dragonBones.events.AnimationEvent) e).getAnimationName()));
            // Head's pose shows up in the y of its display's parent, not of the display itself.
            DisplayObjectContainer headRoot = armature.findBone("Head").getDisplay().parent;

            armature.getAnimation().gotoAndPlay("walk");
            // Time is in milliseconds: 500 ms at 10 frames a second is frame 5 of 10, so y = -10 +
            // 4 × 0.5 = -8.
            armature.advanceTime(500);
            assertEquals("half way from -10 to -6", -8f, headRoot.getY(), 0.001f);
            // A time scale of 2 turns the next 300 ms into 600 ms of animation time. 500 + 600 =
            // 1100 passes the 1000 ms end, so walk completes once, rests at the last frame (-10 +
            // 4 = -6) and stops playing.
            armature.getAnimation().setTimeScale(2f);
            armature.advanceTime(300);
            assertEquals("[walk]", events.toString());
            assertEquals(-6f, headRoot.getY(), 0.001f);
            assertFalse(armature.getAnimation().isPlaying());
            // More time after completion adds no second complete event, because walk plays only
            // once.
            armature.advanceTime(300);
            assertEquals("[walk]", events.toString());
            return null;
        });
    }
}
