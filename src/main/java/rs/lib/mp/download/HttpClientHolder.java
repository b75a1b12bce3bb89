/*
 * Static holder for an OkHttpClient; getClient returns whatever was assigned to client, null until
 * something assigns it.
 */
package rs.lib.mp.download;

import okhttp3.OkHttpClient;

public final class HttpClientHolder {
    public static OkHttpClient client;
    public static final HttpClientHolder instance = new HttpClientHolder();

    private HttpClientHolder() {
    }

    public static final OkHttpClient getClient() {
        return client;
    }
}
