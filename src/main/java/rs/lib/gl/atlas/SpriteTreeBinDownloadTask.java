/*
 * Makes sure a versioned sprite tree bin is on disk. If retry is off and the bin already sits in
 * dir or in the optional cache directory, the task returns at once. Otherwise it downloads the zip
 * over HTTP and streams each file entry into dir. Directory, status or write failures end the task
 * with a localized load error whose internal message carries the cause and the URL.
 */
package rs.lib.gl.atlas;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.mp.RsError;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.task.ThreadedTask;

/**
 * Makes sure the files of a sprite tree (fileName_version.bin and .png) are in dir: when dir, or
 * the cache directory of the options, holds no bin yet, the zip at zipUrl is downloaded and
 * unpacked into dir. A retry downloads again even when a bin is there.
 */
public final class SpriteTreeBinDownloadTask extends ThreadedTask {
    public static final class Options {
        public File cacheFile;
        public boolean retry;
    }

    private final String baseName;
    private final String zipUrl;
    private final File dir;
    private final Options options = new Options();

    public SpriteTreeBinDownloadTask(String fileName, int version, String zipUrl, File dir) {
        // For example, fileName "land" and version 3 give the base name land_3, so land_3.bin is
        // the file checked.
        this.baseName = fileName + "_" + version;
        this.zipUrl = zipUrl;
        this.dir = dir;
        setName("SpriteTreeBinDownloadTask, zipUrl=" + zipUrl);
    }

    public Options options() {
        return options;
    }

    @Override
    public void doRun() {
        // Only the bin is checked, so a present bin with no png still counts as done.
        if (!options.retry && (new File(dir, baseName + ".bin").exists()
                || (options.cacheFile != null && new File(options.cacheFile, baseName + ".bin").exists()))) {
            return;
        }
        try {
            download();
        } catch (IOException e) {
            RsError error = new RsError("error", LocaleStrings.translate("Landscape load error"));
            error.setInternalMessage(e.getMessage() + ", zipUrl=" + zipUrl);
            errorFinish(error);
        }
    }

    private void download() throws IOException {
        // An unmade directory becomes an IOException and thus the task's error finish.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(zipUrl).openConnection();
        try {
            // Any status other than 200, including other 2xx codes, is treated as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The trailing separator stops a sibling such as dirX from passing the prefix test
            // meant for dir.
            String canonicalDir = dir.getCanonicalPath() + File.separator;
            ZipInputStream zip = new ZipInputStream(new BufferedInputStream(connection.getInputStream()));
            try {
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File file = new File(dir, entry.getName());
                    // An entry whose resolved path leaves dir, such as ../x, aborts the whole
                    // unpack, and files already written are left in place.
                    if (!file.getCanonicalPath().startsWith(canonicalDir)) {
                        throw new IOException("Zip entry outside the directory, name=" + entry.getName());
                    }
                    // Directory entries create nothing. A file entry inside a folder is written
                    // only if that folder already exists under dir.
                    if (entry.isDirectory()) {
                        continue;
                    }
                    copy(zip, file, buffer);
                }
            } finally {
                zip.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File file, byte[] buffer) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            int n;
            // At the end of the current entry, read returns -1, which ends this copy. The buffer
            // is reused for every entry.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
