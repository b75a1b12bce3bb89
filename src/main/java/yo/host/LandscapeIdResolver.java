/*
 * Maps location ids to landscape ids and owns the RandomLandscapeScheduler that stands behind the
 * abstract "#random" landscape. Resolution has two stages. resolveLocationId picks a landscape for
 * a location, with fallbacks to the IP-location landscape and "com.yowindow.village".
 * resolveAbstractId then replaces "#random" with the scheduler's current id. The scheduler state
 * lives in Options JSON under locationManager.random. Changes are only flagged via markChanged and
 * are written once by flushPendingChanges. The public resolve methods assert the expected thread
 * through SystemContext.
 */
package yo.host;

import app.core.SystemContext;
import app.core.DeviceProfile;

import app.json.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.geo.GeoLocationInfo;

public final class LandscapeIdResolver {
    private final RandomLandscapeScheduler randomLocations;
    /**
     * Set by markChanged and cleared by flushPendingChanges, so several changes between flushes
     * cost a single write.
     */
    private boolean hasPendingChanges;

    public LandscapeIdResolver() {
        this.randomLocations = new RandomLandscapeScheduler(this);
    }

    public final void flushPendingChanges() {
        if (!this.hasPendingChanges) {
            return;
        }
        // Cleared before writing, so calling flushPendingChanges again after this does not write
        // again.
        this.hasPendingChanges = false;
        persistRandomSettings();
    }

    public final String resolveLocationId(String locationId) {
        SystemContext.companion.getInstance().checkThread();
        HostManager host = HostManager.getInstance();
        LocationManager2 myLoc = host.getModel().getLocationModel();
        // The alias is resolved first, so an id such as "#home" is looked up under whatever
        // location it currently stands for. An unknown location falls through to the village
        // landscape.
        String resolvedAlias = myLoc.resolveId(locationId);
        LocationInfo info = LocationInfoCollection.findInfo(resolvedAlias);
        if (info != null) {
            String landscapeId = info.getResolvedLandscapeId();
            GeoLocationInfo ipLocationSource = myLoc.getIpLocationSource();
            String ipLandscapeId = ipLocationSource.getLandscape();
            boolean isHome = "#home".equals(locationId) && myLoc.isEnabled();
            // A "#global" landscape is replaced at once. The IP-location landscape is used when
            // location is enabled and that landscape exists; otherwise "com.yowindow.village" is
            // used.
            boolean showAdDummy = "#global".equals(landscapeId);
            if (showAdDummy) {
                landscapeId = myLoc.isEnabled() && ipLandscapeId != null ? ipLandscapeId : "com.yowindow.village";
            }
            if (isHome) {
                landscapeId = DeviceProfile.isLeanback
                        ? (ipLandscapeId != null ? ipLandscapeId : "com.yowindow.village")
                        : (landscapeId != null && !showAdDummy)
                        ? landscapeId
                        : (ipLandscapeId != null ? ipLandscapeId : landscapeId);
            }
            return landscapeId != null ? landscapeId : "com.yowindow.village";
        }
        return "com.yowindow.village";
    }

    /**
     * Writes the scheduler's state into the writable Options JSON at locationManager.random.
     * getObjectOrCreate is called with true, so both nested objects are created when absent.
     */
    private final void loadRandomSettings() {
        Options write = Options.getWrite();
        JSONObject optionsJson = write.getJson();
        JSONObject locationManagerOptions = JsonUtil.getObjectOrCreate(optionsJson, "locationManager", true);
        JSONObject randomJson = JsonUtil.getObjectOrCreate(locationManagerOptions, "random", true);
        getRandomLocations().save(randomJson);
    }

    public final RandomLandscapeScheduler getRandomLocations() {
        return this.randomLocations;
    }

    public final void markChanged() {
        this.hasPendingChanges = true;
    }

    /**
     * The JSON is filled before Options.getWrite().invalidate() is called, so the invalidation
     * sees the updated random settings.
     */
    private final void persistRandomSettings() {
        loadRandomSettings();
        Options.getWrite().invalidate();
    }

    /**
     * Counterpart of the write path: it reads the same locationManager.random object from the
     * read-side Options and loads it into the scheduler.
     */
    public final void restoreRandomSettings() throws JSONException {
        Options options = Options.getRead();
        JSONObject json = options.getJson();
        JSONObject locationManager = JsonUtil.getObject(json, "locationManager");
        JSONObject random = JsonUtil.getObject(locationManager, "random");
        getRandomLocations().load(random);
    }

    public final String resolveAbstractId(String abstractLandscapeId) {
        SystemContext.companion.getInstance().checkThread();
        // Only the exact string "#random" is substituted. Every other value, including a concrete
        // id or null, is returned unchanged.
        return "#random".equals(abstractLandscapeId) ? getRandomLocations().getCurrentId() : abstractLandscapeId;
    }

    public final String resolveLandscapeId(String locationId) {
        SystemContext.companion.getInstance().checkThread();
        // The location is resolved first and the result passed through resolveAbstractId, so a
        // location whose landscape is "#random" yields the scheduler's current id.
        return resolveAbstractId(resolveLocationId(locationId));
    }

    /**
     * Null is returned as is. Only a non-null id goes through "#random" substitution.
     */
    public final String resolveNullableId(String landscapeId) {
        SystemContext.companion.getInstance().checkThread();
        if (landscapeId == null) {
            return null;
        }
        return resolveAbstractId(landscapeId);
    }

    public final void resetRandom() {
        SystemContext.companion.getInstance().checkThread();
        getRandomLocations().start();
    }
}
