package app.radar.tile;

/** Lifecycle states of a radar tile. */
public enum TileState {
    /** No state recorded yet. */
    DEFAULT,
    /** Loading is in progress. */
    LOADING,
    /** Loading failed. */
    ERROR,
    /** Loaded, not at high resolution. */
    LOADED_LOW_RES,
    /** Loaded at high resolution. */
    LOADED_HIGH_RES;

    /**
     * Only ERROR counts; the other states return false.
     */
    public final boolean isError() {
        return this == ERROR;
    }
}
