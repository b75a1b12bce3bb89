/*
 * Records when appdata files should expire. Each call turns an expiration time into a GMT string
 * and inserts a row into the appdata files table from a background ThreadedTask. The two
 * expiration ages are public, mutable statics.
 */
package yo.lib.model.appdata;

import app.res.db.local.access.DatabaseHolder;

import rs.lib.mp.Log2;
import rs.lib.mp.task.ThreadedTask;
import rs.lib.mp.time.Clock;

public final class AppdataRepository {
    public static final Companion Companion = new Companion();
    /**
     * 604800000 ms is seven days (7 × 24 × 3600 × 1000).
     */
    public static long LANDSCAPE_EXPIRATION_AGE_MS = 604800000;
    public static long TEXTURE_EXPIRATION_AGE_MS = 604800000;

    /**
     * The expiry is measured from Clock.now(). For example, passing LANDSCAPE_EXPIRATION_AGE_MS
     * sets it seven days from now.
     */
    public final void markFileUsage(String filePath, long expirationAgeMs) {
        setFileExpirationGmt(filePath, Clock.now() + expirationAgeMs);
    }

    /**
     * The GMT string is formatted on the caller's thread, so the worker only runs the insert. If
     * formatting returns null, the method throws before any task starts. It returns without
     * waiting for the insert to complete.
     */
    public final void setFileExpirationGmt(String filePath, long gmt) {
        Log2.info("AppdataRepository.setFileExpirationGmt(), filePath=" + filePath + ", gmt=" + Clock.formatGmt(gmt));
        String gmtString = Clock.formatGmt(gmt);
        if (gmtString != null) {
            new InsertTask(filePath, gmtString).start();
            return;
        }
        throw new IllegalStateException("gmtString is null");
    }

    private static final class InsertTask extends ThreadedTask {
        private final String expirationGmt;
        private final String filePath;

        public InsertTask(String filePath, String expirationGmt) {
            super();
            this.filePath = filePath;
            this.expirationGmt = expirationGmt;
        }

        @Override
        public void doRun() {
            DatabaseHolder.INSTANCE.getDatabase().getAppdataFilesQueries().insert(this.filePath, this.expirationGmt);
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
