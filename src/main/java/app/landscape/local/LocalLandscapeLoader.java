/*
 * Loads every landscape found directly in a directory, newest file first. Each entry's
 * modification time is read once and used to sort. Each entry is then passed to
 * LandscapeInfoLoader as a local landscape id built from the file. Entries that fail to load or
 * have no manifest are logged and skipped. The result holds only the successfully loaded infos, in
 * that order.
 */
package app.landscape.local;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import app.core.DebugLog;
import yo.lib.gl.stage.landscape.LandscapeInfo;

public class LocalLandscapeLoader {

    public List<LandscapeInfo> loadLandscapes(File outDir) {
        List<LandscapeInfo> infos = new LinkedList<>();
        List<File> brokens = new LinkedList<>();
        File[] files = outDir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read; the empty
        // list returned then is immutable, unlike the LinkedList returned otherwise.
        if (files == null) {
            return Collections.emptyList();
        }
        DebugLog.logFormattedTagged("LocalLandscapeHelper", "loadItems: files %d", files.length);
        // Each timestamp is captured once here, so the comparator sees fixed values even if files
        // change while sorting.
        List<FileItem> items = new ArrayList<>(files.length);
        for (int i = 0; i < files.length; i++) {
            FileItem item = new FileItem();
            item.file = files[i];
            item.lastModified=files[i].lastModified();
            items.add(item);
        }
        // The comparator returns 1 when the first item is older, which sorts newest first: times
        // 100 and 200 end up as 200, 100; Collections.sort is stable, so ties keep listFiles
        // order.
        Collections.sort(items, (item, item1) -> item.lastModified < item1.lastModified ? 1 : (item.lastModified == item1.lastModified ? 0 : -1));

        LandscapeInfoLoader loader = new LandscapeInfoLoader();
        for (FileItem item: items) {
            File file = item.file;
            DebugLog.logFormat("LocalLandscapeHelper", "loadItems: reading %s", file.getAbsolutePath());
            // The loader takes an id built from the file, not the File itself.
            LandscapeInfo info = loader.loadFromFile(LandscapeInfo.buildLocalLandscapeId(file));
            if (info == null) {
                DebugLog.logSevereTagged("LocalLandscapeHelper", "loadItems: ERROR loading file " + file.getAbsolutePath());
            } else if (!info.hasManifest()) {
                DebugLog.logSevereTagged("LocalLandscapeHelper", "loadItems: ERROR manifest not loaded " + file.getAbsolutePath());
            } else {
                infos.add(info);
            }
        }

        for (File broken : brokens) {
            if (!broken.delete()) {
                Log.wtf("LocalLandscapeHelper", "Can't delete file: " + broken);
            } else {
                Log.d("LocalLandscapeHelper", "Deleted malformed file: " + broken);
            }
        }
        DebugLog.logFormattedTagged("LocalLandscapeHelper", "loadItems: loaded %d landscapes", infos.size());
        return infos;
    }

    /**
     * Pairs a file with the modification time it had when listed.
     */
    private class FileItem {
        public File file;
        public long lastModified;
    }

}
