/*
 * Opens the stream for a file, web or content Uri through InputStreamHelper, turning a missing Uri
 * or a null stream into IOException.
 */
package yo.valdero.core.source;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class UriInputSource extends InputSource {
    private final Context context;
    private Uri uri;

    public UriInputSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream openStream() throws IOException {
        if (uri == null) throw new IOException("No image has been loaded yet.");

        InputStream is = InputStreamHelper.openInputStream(context, uri);
        // A content provider can return null instead of throwing; this check turns that case into
        // an error.
        if (is == null) {
            throw new IOException("Problem opening input stream for " + uri.toString());
        }
        return is;
    }
}
