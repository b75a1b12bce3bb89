/*
 * Opens an InputStream for a Uri by choosing a transport from its scheme: local file paths,
 * HTTP(S) fetched through OkHttpUtil, or Android content providers. The static openInputStream
 * does the work. openInputStreamOrNull wraps it to log failures and return null instead. The
 * instance method openStream just passes a stored Context to the same call.
 */
package yo.valdero.core.source;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.core.DebugLog;
import k.a.net.OkHttpUtil;
import yo.valdero.ui.ValdeRoLog;
import rs.lib.mp.Crashlytics;

public class InputStreamHelper {
    private Context context;

    public InputStreamHelper(Context context) {
        this.context = context;
    }

    public static InputStream openInputStream(Context context, Uri uri) throws IOException {
        // A Uri without a scheme, such as a bare path like /sdcard/x.jpg, is treated as a file
        // path.
        if (uri.getScheme() == null) {
            ValdeRoLog.info("InputStreamHelper", "getInputStream: uri scheme null!!!");
            return new FileInputStream(uri.getPath());
        }
        switch (uri.getScheme()) {
            // The yowindow scheme shares the file branch and opens the Uri's path directly.
            case "yowindow":
            case "file":
                return new FileInputStream(uri.getPath());
            case "http":
            case "https":
                return OkHttpUtil.fetchStream(uri);
            case "content":
                try {
                    return context.getContentResolver().openInputStream(uri);
                } catch (SecurityException e) {
                    ValdeRoLog.info("InputStreamHelper", "getInputStream: error opening stream: %s", e);
                    e.printStackTrace();
                    throw new IOException(e);
                } catch (IllegalStateException e) {
                    Crashlytics.recordException(e);
                    break;
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }

            // Any other scheme, such as ftp, fails with IOException.
            default:
                ValdeRoLog.info("InputStreamHelper", "getInputStream: unsupported scheme %s", uri.getScheme());
                throw new IOException("getInputStream: unsupported scheme " + uri.getScheme());
        }
        return OkHttpUtil.fetchStream(uri);
    }

    @Nullable
    public static InputStream openInputStreamOrNull(@NonNull Context context, @NonNull Uri uri) {
        InputStream result = null;
        try {
            result = InputStreamHelper.openInputStream(context, uri);
        } catch (Throwable throwable) {
            DebugLog.logThrowable(throwable);
        }
        return result;
    }

    public InputStream openStream(Uri uri) throws IOException {
        return openInputStream(context, uri);
    }
}
