package dragonBones.objects;

import java.util.HashMap;

/**
 * A parsed skeleton: its armatures by name, the frame rate of their animations and the scale the
 * loader gives its armatures.
 */
public final class DragonBonesData {
    public String name;
    public int frameRate = 24;
    public float scale = 1f;
    public final HashMap<String, ArmatureData> armatures = new HashMap<>();

    public ArmatureData getArmature(String name) {
        return armatures.get(name);
    }

    public void dispose() {
        armatures.clear();
    }

    /** One armature: bones in drawing order with their setup pose, and its animations. */
    public static final class ArmatureData {
        public String name;
        public final java.util.ArrayList<TransformData> bones = new java.util.ArrayList<>();
        public final HashMap<String, AnimationData> animations = new HashMap<>();
    }

    /** A bone's setup pose (name, parent) or one key frame (frame) of a timeline. */
    public static final class TransformData {
        public String name;
        public String parent;
        public int frame;
        public float x;
        public float y;
        public float rotation;
        public float scaleX = 1f;
        public float scaleY = 1f;
    }

    /** Key frames are offsets from the setup pose, per bone, ordered by frame. */
    public static final class AnimationData {
        public String name;
        public int duration;
        public int playTimes;
        public final HashMap<String, java.util.ArrayList<TransformData>> timelines = new HashMap<>();
    }
}
