package dragonBones.animation;

/**
 * The playing state of an armature's current animation.
 */
public final class AnimationState {
    private final Animation animation;

    AnimationState(Animation animation) {
        this.animation = animation;
    }

    /**
     * Resumes the current animation from where it stopped.
     */
    public void play() {
        animation.resume();
    }
}
