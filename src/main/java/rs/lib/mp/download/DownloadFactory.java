/*
 * Hands out download tasks; each one is an HttpDownloadTask for the given URL.
 */
package rs.lib.mp.download;

public final class DownloadFactory {
    public static final DownloadFactory instance = new DownloadFactory();

    private DownloadFactory() {
    }

    public final DownloadTask createTask(String url) {
        return new HttpDownloadTask(url);
    }
}
