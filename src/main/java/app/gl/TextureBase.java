/*
 * Base task for loading one Texture; its Factory creates such tasks on demand.
 */
package app.gl;

import rs.lib.mp.task.Task2;

public abstract class TextureBase extends Task2 {
    public final Texture texture;

    public static abstract class Factory {
        public abstract TextureBase create();
    }

    protected TextureBase(Texture texture) {
        this.texture = texture;
    }
}
