/*
 * Builds a skeleton's display tree from armature data and owns its bones, its animation and its
 * event listeners. The constructor makes one Bone per setup entry and nests each bone's root under
 * its parent's root or under the armature's display. Animation is made with this armature. It
 * reads the bones and frame rate back, poses them through setBonePose and reports loops and
 * completion through dispatchEvent. dispose stops the animation, drops the listeners and disposes
 * the display only if it is not already disposed.
 */
package dragonBones;

import java.util.ArrayList;
import java.util.HashMap;

import dragonBones.animation.Animation;
import dragonBones.objects.DragonBonesData;
import rs.lib.gl.atlas.SpriteTree;
import rs.lib.gl.flatbuffers.FbDob;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * A skeleton instance: bones nested as their parents say inside one display container, and the
 * animation that poses them.
 */
public final class Armature {
    public final String name;
    private final DragonBonesData.ArmatureData data;
    private final int frameRate;
    private final DisplayObjectContainer display = new DisplayObjectContainer();
    private final ArrayList<Bone> bones = new ArrayList<>();
    private final HashMap<String, Bone> boneMap = new HashMap<>();
    /**
     * This runs during field initialisation, before the constructor sets data or adds any bones;
     * Animation's constructor only stores the reference.
     */
    private final Animation animation = new Animation(this);
    /**
     * Listener lists are keyed by event type, and a given listener appears at most once in each
     * list.
     */
    private final HashMap<String, ArrayList<EventListener>> listeners = new HashMap<>();

    /**
     * node is the armature's node in the sprite tree; each bone takes its child of the bone's
     * name. With lazy set, bones start without skins; with pivot set, they keep their nodes' pivots.
     */
    public Armature(DragonBonesData.ArmatureData data, int frameRate, float scale, FbDob node, SpriteTree spriteTree, boolean lazy, boolean pivot) {
        this.name = data.name;
        this.data = data;
        this.frameRate = frameRate;
        display.name = data.name;
        display.setScaleX(scale);
        display.setScaleY(scale);
        for (DragonBonesData.TransformData setup : data.bones) {
            Bone bone = new Bone(setup, SpriteTree.findNode(node, setup.name), spriteTree, lazy, pivot);
            // A parent is found only if it came earlier in data.bones. A parent listed later or
            // missing leaves the bone directly under the display; for example, bones [arm (parent
            // body), body] puts arm at the top level.
            Bone parent = setup.parent == null ? null : boneMap.get(setup.parent);
            (parent == null ? display : parent.root).addChild(bone.root);
            bones.add(bone);
            // A later bone with the same name replaces the earlier one here, while both stay in
            // bones and in the display tree.
            boneMap.put(bone.name, bone);
        }
    }

    public DisplayObjectContainer getDisplay() {
        return display;
    }

    public Animation getAnimation() {
        return animation;
    }

    public ArrayList<Bone> getBones() {
        return bones;
    }

    public DragonBonesData.ArmatureData getArmatureData() {
        return data;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public Bone findBoneOrNull(String name) {
        return boneMap.get(name);
    }

    /**
     * Unlike findBoneOrNull, a missing name is an error that names both the bone and the armature.
     */
    public Bone findBone(String name) {
        Bone bone = boneMap.get(name);
        if (bone == null) {
            throw new IllegalStateException("Bone not found, name=" + name + ", armature=" + this.name);
        }
        return bone;
    }

    public void setBonePose(Bone bone, float dx, float dy, float dRotation, float scaleX, float scaleY) {
        bone.setPose(dx, dy, dRotation, scaleX, scaleY);
    }

    public void advanceTime(long dtMs) {
        animation.advanceTime(dtMs);
    }

    public void addEventListener(String type, EventListener listener) {
        ArrayList<EventListener> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        // Adding the same listener twice for one type has no further effect, so it is still called
        // once per dispatch.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void removeEventListener(String type, EventListener listener) {
        ArrayList<EventListener> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    @SuppressWarnings("unchecked")
    public void dispatchEvent(Event event) {
        ArrayList<EventListener> list = listeners.get(event.getType());
        if (list == null) {
            return;
        }
        // The loop runs over a copy, so a listener may add or remove listeners (itself included)
        // during dispatch; such changes apply from the next dispatch.
        for (EventListener listener : new ArrayList<>(list)) {
            listener.onEvent(event);
        }
    }

    public void dispose() {
        animation.stop();
        listeners.clear();
        if (!display.isDisposed()) {
            display.dispose();
        }
    }
}
