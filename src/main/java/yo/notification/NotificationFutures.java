package yo.notification;

import androidx.work.ListenableWorker;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

import app.core.DebugLog;

/**
 * Reads a finished worker future.
 */
public class NotificationFutures {
    /**
     * The result, or null when the future was cancelled or failed with an exception.
     */
    public static ListenableWorker.Result getResult(ListenableFuture<ListenableWorker.Result> future) {
        try {
            return future.get();
        } catch (ExecutionException | InterruptedException | java.util.concurrent.CancellationException e) {
            DebugLog.logThrowable(e);
            return null;
        }
    }
}
