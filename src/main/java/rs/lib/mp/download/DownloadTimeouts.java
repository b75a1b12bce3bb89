/*
 * Holds the timeouts, in milliseconds, that each HttpDownloadTask reads in its constructor, so a
 * change affects only tasks built afterwards.
 */
package rs.lib.mp.download;

public final class DownloadTimeouts {
    public static long callTimeout;
    public static long connectTimeout;
    public static final DownloadTimeouts instance = new DownloadTimeouts();
    public static long readTimeout;
    public static long writeTimeout;

    static {
        long timeoutMs = 10000;
        connectTimeout = timeoutMs;
        writeTimeout = timeoutMs;
        callTimeout = timeoutMs;
    }

    private DownloadTimeouts() {
    }
}
