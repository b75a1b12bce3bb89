package app.radar.tile;

/**
 * Radar layers and the source each belongs to.
 *
 * @property radarSource the broad source (NWS vs Rallelix).
 * @property index layer index passed to Rallelix tile requests.
 */
public enum RadarLayer {
    NWS_RADAR(RadarSource.NWS_RADAR, 0),
    RALLELIX_PRECIP_FORECAST(RadarSource.RALLELIX, 1),
    /**
     * Indexes are not sequential; they are sent as-is with each tile request.
     */
    RALLELIX_PRECIP_FORECAST_15MIN(RadarSource.RALLELIX, 22),
    RALLELIX_EU_RADAR(RadarSource.RALLELIX, 5),
    RALLELIX_NA_RADAR(RadarSource.RALLELIX, 10),
    RALLELIX_JAPAN_RADAR(RadarSource.RALLELIX, 20),
    RALLELIX_AUSTRALIA_RADAR(RadarSource.RALLELIX, 21);

    private final RadarSource source;
    private final int index;

    RadarLayer(RadarSource radarSource, int index) {
        this.source = radarSource;
        this.index = index;
    }

    public final RadarSource getSource() {
        return this.source;
    }

    public final int getIndex() {
        return this.index;
    }
}
