/*
 * Checks whether a remote landscape has a newer version on the server than its local manifest. On
 * init it rejects ids that are not remote, then queues a JSON download of the server manifest as a
 * child task. When that download succeeds, the server version is compared with the locally stored
 * manifest version. If the local one is older, the landscape info is flagged for redownload and
 * applied. A failed download ends without touching the info.
 */
package yo.lib.gl.stage.landscape;

import kotlinx.serialization.json.JsonObject;

import storage.res.landscape.remote.paths.ShortIdCodec;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonValues;
import rs.lib.mp.task.CompositeTask;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

public class CheckLandscapeServerVersionTask extends CompositeTask {
    private String landscapeId;

    public CheckLandscapeServerVersionTask(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    /**
     * Downloads the landscape manifest from the server.
     */
    private void loadManifest() {
        // The URL is built from the short id parsed out of the landscape id, pointing at that
        // landscape's manifest file.
        String url = ShortIdCodec.getDownloadUrl(PhotoLandscape.parseShortId(this.landscapeId), "landscape.ywlj");
        JsonDownloadTask downloadTask = new JsonDownloadTask(url);
        downloadTask.onFinishCallback = e -> {
            if (!downloadTask.isSuccess()) {
                return;
            }
            onManifestJsonReady(downloadTask.getJsonObject());
        };
        this.add(downloadTask, false, "successive");
    }

    private void onManifestJsonReady(JsonObject json) {
        // A server manifest without a version field counts as version 1, so any local manifest at
        // version 1 or higher is left alone.
        int serverVersion = JsonValues.getIntOr(json, "version", 1);
        LandscapeInfo info = LandscapeInfoCollection.get(this.landscapeId);
        LandscapeManifest manifest = info.getManifest();
        if (manifest == null && info.getManifest() == null) {
            Crashlytics.setString("landscapeId", this.landscapeId);
            Crashlytics.recordException(new IllegalStateException("CheckLandscapeServerVersionTask, info.getManifest() is null"));
            return;
        }

        // Only a strictly newer server version marks the redownload. For example, local 2 and
        // server 3 sets the flag, while server 2 does not.
        if (manifest.getVersion() < serverVersion) {
            info.setRedownloadPending(true);
            info.apply();
        }
    }

    @Override
    protected void doInit() {
        super.doInit();
        if (!LandscapeInfo.isRemote(this.landscapeId)) {
            Crashlytics.setString("landscapeId", this.landscapeId);
            throw new IllegalStateException("Only remote landscapes expected");
        }

        this.loadManifest();
    }

    public String getLandscapeId() {
        return landscapeId;
    }
}
