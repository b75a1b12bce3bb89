/*
 * Static tile sizing in pixels: tileSize starts at 256 and tileCellSize at 256 / 4 = 64.
 */
package app.rallelix.settings;

public final class TileSettings {
    private static int defaultTileSize = 256;
    public static final TileSettings INSTANCE = new TileSettings();
    public static int tileSize = defaultTileSize;
    /**
     * 4 cells in a tile
     */
    public static int tileCellSize = (defaultTileSize / 4);

    private TileSettings() {
    }
}
