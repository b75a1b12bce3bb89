/*
 * Load states of a TileData, read by its isError, isLoaded and isLoading checks.
 */
package app.tile.repository;

public enum TileState {
    STATE_DEFAULT,
    STATE_LOADING,
    STATE_LOADED,
    STATE_ERROR;
}
