/*
 * Tracks one armature's current animation, its fractional frame position and its count of finished
 * loops. gotoAndPlay and gotoAndStop pick an animation by name and pose the bones at frame 0.
 * advanceTime moves the frame on, counts loops, sends loop and complete events through the
 * armature and poses every bone again. AnimationState's play reaches resume, which restarts only
 * if an animation was picked.
 */
package dragonBones.animation;

import java.util.ArrayList;

import dragonBones.Armature;
import dragonBones.events.AnimationEvent;
import dragonBones.objects.DragonBonesData;

/**
 * Plays an armature's animations: time advances in frames of the skeleton's frame rate, scaled by
 * timeScale, and each bone takes its pose from its timeline, interpolated linearly between key
 * frames. An animation played a given number of times stops on its last frame and sends
 * "complete"; with 0 times it loops.
 */
public final class Animation {
    private final Armature armature;
    private final AnimationState state = new AnimationState(this);
    private DragonBonesData.AnimationData current;
    private float timeScale = 1f;
    private float frame;
    private int playTimes;
    /**
     * Counts passes finished since the animation was last picked; it is compared against
     * playTimes.
     */
    private int loops;
    private boolean playing;

    public Animation(Armature armature) {
        this.armature = armature;
    }

    public void gotoAndPlay(String name) {
        gotoAndPlay(name, -1);
    }

    /**
     * playTimes -1 takes the animation's own count.
     */
    public void gotoAndPlay(String name, int playTimes) {
        // An unknown or null name leaves the current animation, its frame and its playing flag as
        // they were.
        if (!select(name)) {
            return;
        }
        // An explicit count overrides the data; for example, passing 0 loops forever even if the
        // animation says 3.
        this.playTimes = playTimes == -1 ? current.playTimes : playTimes;
        playing = true;
    }

    public void gotoAndStop(String name) {
        if (select(name)) {
            playing = false;
        }
    }

    private boolean select(String name) {
        DragonBonesData.AnimationData data = name == null ? null : armature.getArmatureData().animations.get(name);
        if (data == null) {
            return false;
        }
        current = data;
        frame = 0f;
        loops = 0;
        // The pose is applied at once, so a stopped animation shows frame 0 without any call to
        // advanceTime.
        applyPose();
        return true;
    }

    public void stop() {
        playing = false;
    }

    void resume() {
        if (current != null) {
            playing = true;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public AnimationState getState() {
        return state;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    /**
     * Moves the current animation on by dtMs milliseconds.
     */
    public void advanceTime(long dtMs) {
        if (!playing || current == null) {
            return;
        }
        // For example, 500 ms at 24 fps with timeScale 1 adds 12 frames. timeScale 0 freezes the
        // animation; a negative value moves the frame back and never wraps below 0.
        frame += dtMs / 1000f * armature.getFrameRate() * timeScale;
        // A duration of 0 or less counts as 1, so the loop below always ends.
        int duration = Math.max(1, current.duration);
        String completed = null;
        // One large step can pass several loops. Example: duration 10, playTimes 2, frame going
        // from 0 to 25 sends one loopComplete, then holds the frame at 10 and stops with complete.
        while (frame >= duration) {
            loops++;
            if (playTimes > 0 && loops >= playTimes) {
                frame = duration;
                playing = false;
                completed = AnimationEvent.COMPLETE;
                break;
            }
            frame -= duration;
            armature.dispatchEvent(new AnimationEvent(AnimationEvent.LOOP_COMPLETE, current.name));
        }
        applyPose();
        // complete is sent after the final pose is applied, so listeners see the last frame and
        // may start another animation.
        if (completed != null) {
            armature.dispatchEvent(new AnimationEvent(completed, current.name));
        }
    }

    private void applyPose() {
        for (int i = 0; i < armature.getBones().size(); i++) {
            dragonBones.Bone bone = armature.getBones().get(i);
            ArrayList<DragonBonesData.TransformData> frames = current.timelines.get(bone.name);
            if (frames == null || frames.isEmpty()) {
                // A bone without key frames in this animation goes back to its setup pose.
                armature.setBonePose(bone, 0f, 0f, 0f, 1f, 1f);
                continue;
            }
            DragonBonesData.TransformData a = frames.get(0);
            DragonBonesData.TransformData b = a;
            // a ends as the last key frame at or before the current frame, given that frames are
            // ordered; before the first key frame, a stays the first one.
            for (int k = 1; k < frames.size() && frames.get(k).frame <= frame; k++) {
                a = frames.get(k);
            }
            int next = frames.indexOf(a) + 1;
            // Past the last key frame, b stays the first frame, whose lower frame number makes t
            // 0, so the last key is held.
            if (next < frames.size()) {
                b = frames.get(next);
            }
            // Example: keys at frames 0 and 10 with x from 0 to 8, at frame 2.5, give t 0.25 and x
            // 2. Equal frame numbers give t 0.
            float t = b.frame > a.frame ? Math.min(1f, Math.max(0f, (frame - a.frame) / (b.frame - a.frame))) : 0f;
            armature.setBonePose(bone, a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t,
                    a.rotation + (b.rotation - a.rotation) * t,
                    a.scaleX + (b.scaleX - a.scaleX) * t, a.scaleY + (b.scaleY - a.scaleY) * t);
        }
    }
}
