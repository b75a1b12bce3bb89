/*
 * Opens a stream for one entry of an already open ZipFile; the ZipFile must stay open while the
 * stream is read, because the entry's data is read from it.
 */
package yo.valdero.core.source;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipEntryInputSource extends InputSource {
    private final ZipEntry entry;
    private final ZipFile zipFile;

    public ZipEntryInputSource(ZipEntry entry, ZipFile zipFile) {
        this.entry = entry;
        this.zipFile = zipFile;
    }

    @Override
    public InputStream openStream() throws IOException {
        return zipFile.getInputStream(entry);
    }
}
