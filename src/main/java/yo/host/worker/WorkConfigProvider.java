package yo.host.worker;

import android.util.Log;

import androidx.work.Configuration;

import rs.lib.mp.Flags;

/**
 * The configuration WorkManager starts with (the application provides it on demand): verbose
 * logging of the work when the app's verbose log is on.
 */
public final class WorkConfigProvider {
    private WorkConfigProvider() {
    }

    public static Configuration createWorkConfiguration() {
        return new Configuration.Builder()
                .setMinimumLoggingLevel(Flags.verboseLogEnabled ? Log.VERBOSE : Log.INFO)
                .build();
    }
}
