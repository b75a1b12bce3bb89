package rs.lib.gl.display;

import rs.lib.gl.atlas.SpriteAtlas;

/**
 * The textures horses of one role are built from: the atlas loaded for that role.
 */
public final class HorseSource {
    public interface Callback {
        /**
         * Gets null when the atlas failed to load.
         */
        void onReady(HorseSource source);
    }

    public final int role;
    public final SpriteAtlas atlas;

    public HorseSource(int role, SpriteAtlas atlas) {
        this.role = role;
        this.atlas = atlas;
    }

    /**
     * The atlas stays with its load task, which frees it.
     */
    public void dispose() {
    }
}
