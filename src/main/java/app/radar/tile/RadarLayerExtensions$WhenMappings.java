package app.radar.tile;

/**
 * Case numbers of the layer switches in TimelineFactory, by RadarLayer ordinal (0 = default
 * branch).
 */
public final class RadarLayerExtensions$WhenMappings {
    /**
     * buildFromCapabilities: 1-4 the regional radars (their past frames, then the 15-minute
     * forecast), 5-6 the forecast layers (their own times); NWS has no capabilities timeline.
     */
    public static final int[] radarLayerOrdinals = new int[RadarLayer.values().length];
    /**
     * buildTimeline: 1 the hourly precipitation forecast, 2-4 the regional radars with their
     * forecast hours, 5 the 15-minute forecast; the others take the base timeline.
     */
    public static final int[] timesLayerOrdinals = new int[RadarLayer.values().length];

    static {
        radarLayerOrdinals[RadarLayer.RALLELIX_EU_RADAR.ordinal()] = 1;
        radarLayerOrdinals[RadarLayer.RALLELIX_NA_RADAR.ordinal()] = 2;
        radarLayerOrdinals[RadarLayer.RALLELIX_JAPAN_RADAR.ordinal()] = 3;
        radarLayerOrdinals[RadarLayer.RALLELIX_AUSTRALIA_RADAR.ordinal()] = 4;
        radarLayerOrdinals[RadarLayer.RALLELIX_PRECIP_FORECAST.ordinal()] = 5;
        radarLayerOrdinals[RadarLayer.RALLELIX_PRECIP_FORECAST_15MIN.ordinal()] = 6;

        timesLayerOrdinals[RadarLayer.RALLELIX_PRECIP_FORECAST.ordinal()] = 1;
        timesLayerOrdinals[RadarLayer.RALLELIX_EU_RADAR.ordinal()] = 2;
        timesLayerOrdinals[RadarLayer.RALLELIX_NA_RADAR.ordinal()] = 3;
        timesLayerOrdinals[RadarLayer.RALLELIX_AUSTRALIA_RADAR.ordinal()] = 4;
        timesLayerOrdinals[RadarLayer.RALLELIX_PRECIP_FORECAST_15MIN.ordinal()] = 5;
    }

    private RadarLayerExtensions$WhenMappings() {
    }
}
