/*
 * Schedules a daily cleanup of app files through FilePurgeManager, and only when the next-purge
 * time saved in GeneralOptions has passed. The work is a CompositeTask. It holds an app-data file
 * purge when the "purge_appdata" state flag is on, plus a task that deletes photo-landscape
 * directories that nothing currently uses. Those unused directories are chosen when the task is
 * built. The keep-set is made from the short ids of remote landscapes used by known locations, the
 * village landscape, the wallpaper, the IP location and the random scheduler. The matching
 * directories are deleted later, when the delayed task runs.
 */
package yo.host;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import yo.valdero.ui.FileUtils;

import rs.lib.mp.task.Task2;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.time.Clock;
import rs.lib.mp.task.CompositeTask;

import app.core.DebugLog;

import app.download.FilePurgeManager;

import app.core.task.DelayedTask;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.appdata.PurgeAppdataFilesTask;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.host.options.GeneralOptions;
import yo.wallpaper.model.settings.WallpaperSettings;
import storage.res.landscape.remote.paths.ShortIdCodec;

public class AppdataPurger {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. This still fits in int arithmetic
     * before it is widened to long.
     */
    private static long purgeIntervalMs = 24 * 60 * 60 * 1000;

    /**
     * The composite can be empty: the flag may be off and the photo task may be null at the same
     * time.
     */
    private Task2 createPurgeTask() {
        CompositeTask compositeTask = new CompositeTask();
        if (HostManager.getInstance().getStateManager().isFlagEnabled("purge_appdata")) {
            compositeTask.add(new PurgeAppdataFilesTask());
        }
        // A null result means the photo directory is missing or could not be listed, so no photo
        // cleanup is added.
        Task2 purgeUnusedFlickrTask = createPurgeUnusedPhotosTask(LocationInfoCollection.getLocationIds());
        if (purgeUnusedFlickrTask != null) {
            compositeTask.add(purgeUnusedFlickrTask);
        }
        return compositeTask;
    }

    /**
     * Builds the set of directory names (short ids) that must be kept, then lists every
     * subdirectory of the photo directory outside that set. It returns null when there is nothing
     * to scan.
     */
    private Task2 createPurgeUnusedPhotosTask(Set<String> locationIds) {
        File parentDir = new File(ShortIdCodec.getPhotoDirectory());
        if (!parentDir.exists()) {
            return null;
        }
        Set<String> ids = new HashSet<>();
        for (String locationId: locationIds) {
            LocationInfo info = LocationInfoCollection.requireInfo(locationId);
            Location2 serverLocation = info.getServerInfo();
            // For a location with a server city, the normalized city id must resolve to an info.
            // If it doesn't, the ids are reported to Crashlytics and the location is skipped, so
            // its landscape adds nothing to the keep-set in this pass.
            if (serverLocation.hasCity()) {
                String cityId = LocationIds.normalizeId(serverLocation.getCity());
                LocationInfo cityInfo = LocationInfoCollection.requireInfo(cityId);
                if (cityInfo == null) {
                    Crashlytics.setString("locationId", locationId);
                    Crashlytics.setString("cityId", cityId);
                    Crashlytics.recordException(new IllegalStateException("cityInfo missing"));
                    continue;
                }
            }
            String landscapeId = info.getResolvedLandscapeId();
            // Only remote landscapes are kept here, and parseShortId turns the landscape id into
            // the directory name used under the photo directory.
            if (landscapeId != null && LandscapeInfo.isRemote(landscapeId)) {
                ids.add(PhotoLandscape.parseShortId(landscapeId));
            }
        }
        // The village landscape is protected whether or not any location refers to it.
        String villageLandscapeId = "com.yowindow.village";
        if (LandscapeInfo.isRemote(villageLandscapeId)) {
            ids.add(PhotoLandscape.parseShortId(villageLandscapeId));
        }
        String wallpaperId = WallpaperSettings.getSelectedLandscapeId();
        if (wallpaperId != null && LandscapeInfo.isRemote(wallpaperId)) {
            ids.add(PhotoLandscape.parseShortId(wallpaperId));
        }
        LocationManager2 myLoc = HostManager.getInstance().getModel().getLocationModel();
        GeoLocationInfo ipLocationSource = myLoc.getIpLocationSource();
        if (ipLocationSource != null) {
            String landscapeId = ipLocationSource.getLandscape();
            if (landscapeId != null && LandscapeInfo.isRemote(landscapeId)) {
                ids.add(PhotoLandscape.parseShortId(landscapeId));
            }
        }
        RandomLandscapeScheduler randomScheduler = HostManager.getInstance().getSessionHelper().getRandomLocations();
        String currentId = randomScheduler.getCurrentId();
        if (LandscapeInfo.isRemote(currentId)) {
            ids.add(PhotoLandscape.parseShortId(currentId));
        }
        String nextId = randomScheduler.getNextId();
        if (nextId != null && LandscapeInfo.isRemote(nextId)) {
            ids.add(PhotoLandscape.parseShortId(nextId));
        }
        // The filter accepts entries that are directories and whose name is not in the keep-set.
        // For example, with ids = {"a1"}, subdirectories "a1" and "b2" yield only "b2", and a
        // plain file "c3" is rejected.
        File[] unusedServerPhotosDirs = parentDir.listFiles((File dir, String name) -> {
            if (!new File(dir, name).isDirectory()) {
                return false;
            }
            if (ids.contains(name)) {
                return false;
            }
            String landscapeId = ShortIdCodec.toLandscapeId(name);
            LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(landscapeId);
            return true;
        });
        // File.listFiles returns null when the path cannot be listed, for example after an I/O
        // error.
        if (unusedServerPhotosDirs == null) {
            return null;
        }
        if (unusedServerPhotosDirs.length > 0) {
            DebugLog.logDebug("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + unusedServerPhotosDirs.length);
        }
        // The array is fixed at this point. Directories created or referenced after this moment
        // are not reconsidered when doRun executes.
        return new DelayedTask<Object>() {
            @Override
            protected void doRun() {
                for (File dir : unusedServerPhotosDirs) {
                    DebugLog.logDebug("createPurgeUnusedServerPhotoLandscapesTask: removing " + dir.getAbsolutePath());
                    FileUtils.deleteRecursively(dir);
                }
            }
        };
    }

    public void purgeIfDue() {
        DebugLog.logDebug("onPurgeTime()");
        long purgeTime = GeneralOptions.getNextFilesPurgeTime();
        long now = Clock.now();
        // The purge runs when the clock reports the stored time as elapsed or when now is strictly
        // past it. For a fresh stored value of 0, any positive now qualifies.
        boolean purge = Clock.hasElapsed(purgeTime) || now > purgeTime;
        if (purge) {
            // The next time is saved before the task is built and scheduled. For example, now =
            // 1,000,000 stores 87,400,000, so further calls within that day do nothing, even if
            // this purge does not complete.
            GeneralOptions.setNextFilesPurgeTime(now + purgeIntervalMs);
            Task2 task = createPurgeTask();
            FilePurgeManager.instance.schedulePurge(task);
        }
    }
}
