package yo.host.location;

import rs.lib.mp.location.GeoLocation;
import yo.lib.mp.model.location.LocationSource;

/**
 * The host's holder of the location model's last geo-location: the location and whether it is
 * ready, set together.
 */
public class WorkerLocationInfoDownloader extends LocationSource {
    private GeoLocation location;
    private boolean ready;

    @Override
    public void reset() {
        location = null;
        ready = false;
    }

    @Override
    public void applyData(GeoLocation value, boolean ready) {
        this.location = value;
        this.ready = ready;
    }

    @Override
    public GeoLocation getData() {
        return location;
    }

    @Override
    public boolean isReady() {
        return ready;
    }
}
