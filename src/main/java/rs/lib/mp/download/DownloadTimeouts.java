package rs.lib.mp.download;

/**
 * Shared timeouts in milliseconds used by each new HttpDownloadTask.
 */
public final class DownloadTimeouts {
    public static long callTimeout;
    public static long connectTimeout;
    public static final DownloadTimeouts instance = new DownloadTimeouts();
    public static long readTimeout;
    public static long writeTimeout;

    static {
        long j = 10000;
        connectTimeout = j;
        writeTimeout = j;
        callTimeout = j;
    }

    private DownloadTimeouts() {
    }
}
