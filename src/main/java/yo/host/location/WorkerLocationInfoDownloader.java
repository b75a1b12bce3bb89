package yo.host.location;

import rs.lib.mp.location.GeoLocation;
import yo.host.work.DownloadGeoLocationInfoWorker;
import yo.lib.mp.model.location.LocationSource;

/**
 * The host's lookup of the location model's device fixes: applyData hands a fix to
 * DownloadGeoLocationInfoWorker, whose location info becomes the geo-location (the home while the
 * home follows the current location). While that work is enqueued or running the lookup is
 * pending (isReady) with its fix (getData); reset cancels it.
 */
public class WorkerLocationInfoDownloader extends LocationSource {
    private GeoLocation location;

    @Override
    public void reset() {
        location = null;
        DownloadGeoLocationInfoWorker.companion.cancel();
    }

    @Override
    public void applyData(GeoLocation value, boolean ready) {
        this.location = value;
        DownloadGeoLocationInfoWorker.companion.enqueue(value.getLatitude(), value.getLongitude(), value.getAltitude(), value.getAccuracy(), "geoLocation");
    }

    @Override
    public GeoLocation getData() {
        return location;
    }

    @Override
    public boolean isReady() {
        return location != null && DownloadGeoLocationInfoWorker.companion.isScheduled();
    }
}
