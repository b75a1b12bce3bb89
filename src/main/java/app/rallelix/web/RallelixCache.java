package app.rallelix.web;

import rs.weather.radar.rallelix.model.AuthenticationData;
import rs.weather.radar.rallelix.model.CapabilitiesData;

/**
 * Supports the idea of caching intermediate results.
 */
public interface RallelixCache {
    /**
     * Either method may return null, and callers return that value without falling back to the
     * network.
     */
    public AuthenticationData getAuthentication();

    public CapabilitiesData getCapabilities();
}
