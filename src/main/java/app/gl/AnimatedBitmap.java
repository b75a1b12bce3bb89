/*
 * Plays a fixed array of texture frames on a sprite. While playing, each transform update moves
 * the index forward one step and shows the frame at the index modulo the frame count; gotoFrame or
 * stop ends playback.
 */
package app.gl;

public final class AnimatedBitmap
        extends TextureSprite {
    private final TextureFrame[] textures;
    private int index = 0;
    private final int step;
    private final boolean looping;
    private boolean playing = false;

    public AnimatedBitmap(TextureFrame[] textures) {
        // The first frame is shown at construction, so the array needs at least one entry.
        super(textures[0], false, 2, null);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(textures, "textures");
        this.textures = textures;
        this.isUpdateEnabled = true;
        this.index = 0;
        this.step = 1;
        this.looping = true;
        this.playing = true;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int getCount() {
        return this.textures.length;
    }

    public final TextureFrame[] getTextures() {
        return this.textures;
    }

    public final void gotoFrame(int index) {
        this.playing = false;
        this.index = index;
        // Only the lookup wraps: with 3 frames, gotoFrame(4) keeps index 4 and shows frame 1.
        setTexture(this.textures[index % this.textures.length]);
    }

    @Override
    protected void doUpdateTransform() {
        if (!this.playing) {
            return;
        }
        // The index grows without wrapping, and the modulo at the lookup keeps it in range: with 4
        // frames, index 9 shows frame 1.
        int current = this.index;
        int increment = this.step;
        this.index = current + increment;
        if (this.looping || current + increment < this.textures.length) {
            setTexture(this.textures[this.index % this.textures.length]);
            return;
        }
        if (this.index <= this.textures.length - 1) {
            return;
        }
        // not looping: stay on the last frame
        gotoFrame(this.textures.length - 1);
    }

    public final void stop() {
        this.playing = false;
    }
}
