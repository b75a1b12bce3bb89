/*
 * Opens a blocking HTTP GET for a URI through a shared OkHttp client and returns the response body
 * as a stream. It returns null when internet access is locked, the URL is malformed, the request
 * fails or the status is unsuccessful. On success the caller owns the stream and must close it to
 * release the response.
 */
package k.a.net;

import android.net.Uri;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import app.core.DebugLog;

import rs.lib.mp.download.InternetAccessLock;
import rs.lib.mp.download.HttpClientHolder;

public class OkHttpUtil {
	public static InputStream fetchStream(Uri uri) {
		log("fromOKHttp: uri=%s", uri);
		InputStream result = null;
        try {
            OkHttpClient client = HttpClientHolder.getClient();
            URL url = new URL(uri.toString());
            Request request = new Request.Builder().url(url).build();
	        // The lock is checked after the request is built but before anything is sent.
	        if (InternetAccessLock.isLocked()) return null;
	        Response response = client.newCall(request).execute();
			if (response == null) {
				log("fromOKHttp: response null");
			}
            else if (!response.isSuccessful()) {
	            log("fromOKHttp: response code=%d, success=%b", response.code(), response.isSuccessful());
	            // An unsuccessful response is closed here because its body is never returned.
	            response.close();
            }
			else{
				result = response.body().byteStream();
			}
        }
        catch (MalformedURLException e) {
        	DebugLog.logThrowable(e);
        }
        catch (IOException e) {
        	DebugLog.logThrowable(e);
        }
	    return result;
	}

	private static void log(String s, Object... params) {
		DebugLog.logDebug(String.format("OkHttpUtil: " + s, params));
	}
}
