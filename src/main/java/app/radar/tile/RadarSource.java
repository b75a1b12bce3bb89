package app.radar.tile;

/**
 * Radar data source: NWS or Rallelix.
 *
 * @property index numeric index of the source.
 * @property folderName folder name for this source.
 */
public enum RadarSource {
    NWS_RADAR(0, false, false, "radar_nws"),
    /**
     * The constructor takes highRes before animated, so these literals are highRes first, then
     * animated.
     */
    RALLELIX(1, true, true, "radar_rallelix");

    private final int index;
    private final boolean animated;
    private final boolean highRes;
    private final String folderName;

    RadarSource(int index, boolean highRes, boolean animated, String folderName) {
        this.index = index;
        this.highRes = highRes;
        this.animated = animated;
        this.folderName = folderName;
    }

    public final String getFolderName() {
        return this.folderName;
    }

    public final int getIndex() {
        return this.index;
    }
}
