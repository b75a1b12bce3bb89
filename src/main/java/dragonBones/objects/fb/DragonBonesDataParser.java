/*
 * Converts a root FbArmature table into DragonBonesData in one pass. Each nested armature becomes
 * ArmatureData with its bones in file order and its animations keyed by name. Each animation's
 * timelines become lists of key frames keyed by timeline name. Setup bones and key frames both
 * pass through parseTransform, so they share defaults such as scale 1.
 */
package dragonBones.objects.fb;

import java.util.ArrayList;

import dragonBones.objects.DragonBonesData;

/**
 * Reads a skeleton file table into DragonBonesData.
 */
public final class DragonBonesDataParser {
    public static final DragonBonesDataParser INSTANCE = new DragonBonesDataParser();

    private DragonBonesDataParser() {
    }

    public DragonBonesData parseSkeletonData(FbArmature root) {
        DragonBonesData data = new DragonBonesData();
        data.name = root.name();
        // When the field is absent, FbArmature falls back to 24. Scale is not read here and keeps
        // its default of 1.
        data.frameRate = root.frameRate();
        for (int i = 0; i < root.armaturesLength(); i++) {
            FbArmature fa = root.armatures(i);
            DragonBonesData.ArmatureData armature = new DragonBonesData.ArmatureData();
            armature.name = fa.name();
            for (int j = 0; j < fa.bonesLength(); j++) {
                // File order is kept, and Armature relies on it to find a parent that was listed
                // earlier.
                armature.bones.add(parseTransform(fa.bones(j)));
            }
            for (int j = 0; j < fa.animationsLength(); j++) {
                FbAnimation fan = fa.animations(j);
                DragonBonesData.AnimationData animation = new DragonBonesData.AnimationData();
                animation.name = fan.name();
                animation.duration = fan.duration();
                animation.playTimes = fan.playTimes();
                for (int k = 0; k < fan.timelinesLength(); k++) {
                    FbAnimation timeline = fan.timelines(k);
                    ArrayList<DragonBonesData.TransformData> frames = new ArrayList<>();
                    for (int f = 0; f < timeline.framesLength(); f++) {
                        // Key frames keep file order and are not sorted; Animation's lookup
                        // expects them ordered by frame.
                        frames.add(parseTransform(timeline.frames(f)));
                    }
                    // A repeated timeline name replaces the earlier list; the same holds for
                    // animation and armature names below.
                    animation.timelines.put(timeline.name(), frames);
                }
                armature.animations.put(animation.name, animation);
            }
            data.armatures.put(armature.name, armature);
        }
        return data;
    }

    private DragonBonesData.TransformData parseTransform(FbTransform ft) {
        DragonBonesData.TransformData t = new DragonBonesData.TransformData();
        t.name = ft.name();
        // This is null for root bones and for key frames, which Armature treats as no parent.
        t.parent = ft.parent();
        t.frame = ft.frame();
        t.x = ft.x();
        t.y = ft.y();
        t.rotation = ft.rotation();
        t.scaleX = ft.scaleX();
        t.scaleY = ft.scaleY();
        return t;
    }
}
