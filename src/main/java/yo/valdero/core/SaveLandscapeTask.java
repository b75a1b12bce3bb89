/*
 * Saves a PhotoData's landscape on a background thread through AsyncTask and reports on the main
 * thread. The constructor picks a document-storage saver when DebugLog.strictMode is on, and then
 * also marks the photo local. Otherwise it uses a file-storage saver. onPreExecute fills in a
 * default horizon level, doInBackground runs saver.save(), and onPostExecute stores the returned
 * path and passes saver.saved to the listener.
 */
package yo.valdero.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import yo.valdero.ui.ValdeRoLog;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.valdero.core.save.DocumentStorageSaver;
import yo.valdero.core.save.FileStorageSaver;
import yo.valdero.core.save.LandscapeSaver;
import app.core.DebugLog;

public class SaveLandscapeTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private boolean inPlace;
    private final PhotoData photo;
    private LandscapeSaver saver;
    private PhotoLandscapeHelper.ResultListener listener;
    private final PhotoLandscapeHelper photoLandscapeHelper;

    public SaveLandscapeTask(Context context, PhotoData photoData, PhotoLandscapeHelper.ResultListener resultListener) {
        photo = photoData;
        listener = resultListener;
        this.context = context;
        saver = new FileStorageSaver(photoData);
        if (DebugLog.strictMode) {
            // Marking the photo local makes onPostExecute skip writing the returned path into the
            // landscape info.
            photoData.setFromLocal(true);
            saver = new DocumentStorageSaver(photoData);
        }
        saver.setDeleteSource(inPlace);
        photoLandscapeHelper = new PhotoLandscapeHelper(context);
    }

    @SuppressLint({"NewApi"})
    protected String doInBackground(String... strings) {
        // The string arguments are ignored. A non-String result from save() throws
        // ClassCastException.
        ValdeRoLog.info("SaveLandscapeTask", "doInBackground");
        long currentTime = System.currentTimeMillis();
        String result = (String) saver.save();
        ValdeRoLog.info("SaveLandscapeTask", "doInBackground: finished in %d ms", System.currentTimeMillis() - currentTime);
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        ValdeRoLog.info("SaveLandscapeTask", "onPostExecute: result=%s", result);
        // Only a non-local photo gets the returned string as its local path; a null result is
        // stored as is.
        if (!photo.isFromLocal()) {
            photo.landscapeInfo.setLocalPath(result);
        }
        if (listener != null) {
            // The listener gets the saver's saved flag, not the returned path.
            listener.onResult(saver.saved);
        }
    }

    /**
     * Takes effect only if called before onPostExecute runs.
     */
    public void setListener(PhotoLandscapeHelper.ResultListener resultListener) {
        listener =resultListener;
    }

    public void setInPlace(boolean inPlace) {
        this.inPlace = inPlace;
    }

    /**
     * Runs on the main thread before doInBackground, so the horizon default is in place before
     * saving starts; photo.landscapeInfo must not be null.
     */
    protected void onPreExecute() {
        LandscapeViewManifest defaultView = photo.landscapeInfo.getManifest().getDefaultView();
        if (!defaultView.isHorizonLevelSet()) {
            defaultView.setHorizonLevel(500);
        }
    }
}
