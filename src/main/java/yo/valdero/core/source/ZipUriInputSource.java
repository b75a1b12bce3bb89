/*
 * Opens a zip archive through the ContentResolver and scans its entries in order until one's name
 * equals entryName exactly.
 */
package yo.valdero.core.source;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads a zip image from ContentResolver
 */
public class ZipUriInputSource extends InputSource {
    private final Context context;
    private final Uri uri;
    private final String entryName;

    public ZipUriInputSource(Context context, Uri uri, String entryName) {
        this.context = context;
        this.uri = uri;
        this.entryName = entryName;
    }

    @Override
    public InputStream openStream() throws IOException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        ZipInputStream stream = new ZipInputStream(is);
        ZipEntry entry;
        while ((entry = stream.getNextEntry()) != null) {
            if (entry.getName().equals(entryName)) {
                // The ZipInputStream is returned positioned at the matching entry, so reads yield
                // only that entry's bytes; closing it also closes the provider stream it wraps.
                return stream;
            }
        }
        // With no matching entry the stream is closed and null is returned rather than an
        // exception.
        stream.close();
        return null;
    }
}
