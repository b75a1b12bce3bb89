package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import app.core.DebugLog;
import app.weather.current.WeatherServices;

/**
 * Once a day drops the weather records kept in memory, on the main thread where the cache is used;
 * the database keeps them, so a record is read back when it is asked for again.
 */
public class WeatherCachePurgeWorker extends Worker {
    public WeatherCachePurgeWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context context) {
        DebugLog.logTagged("WeatherCachePurgeWorker", "enqueue");
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, 24, TimeUnit.HOURS)
                .addTag("weather_cache_purge")
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("weather_cache_purge", ExistingPeriodicWorkPolicy.KEEP, work);
    }

    @NonNull
    @Override
    public Result doWork() {
        MainThreadExecutor.Companion.getInstance().execute(() -> WeatherServices.INSTANCE.getCache().clearMemory());
        return Result.success();
    }
}
