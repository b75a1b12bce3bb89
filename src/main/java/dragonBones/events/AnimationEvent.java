package dragonBones.events;

import rs.lib.mp.x.Event;

/**
 * Sent by an armature when an animation completes its plays ("complete") or one loop of them
 * ("loopComplete").
 */
public final class AnimationEvent extends Event {
    public static final String COMPLETE = "complete";
    public static final String LOOP_COMPLETE = "loopComplete";

    private final String animationName;

    public AnimationEvent(String type, String animationName) {
        super(type);
        this.animationName = animationName;
    }

    public String getAnimationName() {
        return animationName;
    }
}
