/*
 * Downloads a file from a URL into a directory as WorkManager work, with the URL and directory
 * path passed as input data. FileDownloadRequestFactory builds the request with those two keys, a
 * connected-network constraint and a linear one-hour backoff. startWork reads the keys back,
 * creates a FileDownloadClientTask and maps its finish to the work result. downloadTask is shared
 * between startWork, which creates it, and onStopped, which cancels it.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.core.SystemContext;
import app.download.FileDownloadClientTask;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

public final class FileDownloadWorker extends ListenableWorker {
    private FileDownloadClientTask downloadTask;
    /**
     * The one factory instance; its constructor is private, so requests are built only through
     * this field.
     */
    public static final FileDownloadWorker.FileDownloadRequestFactory factory = new FileDownloadWorker.FileDownloadRequestFactory();
    private static final String KEY_URL = "url";
    private static final String KEY_DIR_PATH = "dirPath";

    public static final String getKeyDirPath() {
        return KEY_DIR_PATH;
    }

    public static final String getKeyUrl() {
        return KEY_URL;
    }

    /**
     * Static accessors let the anonymous inner classes below read and replace downloadTask.
     */
    public static final FileDownloadClientTask getDownloadTask(FileDownloadWorker worker) {
        return worker.downloadTask;
    }

    public static final void setDownloadTask(FileDownloadWorker worker, FileDownloadClientTask downloadTask) {
        worker.downloadTask = downloadTask;
    }

    public FileDownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public void onStopped() {
        // Posted to the SystemContext handler so cancel runs on the same thread as the task. It
        // does nothing if the worker stops before startWork has created the task.
        SystemContext.companion.getInstance().getHandler().post(new Runnable() {
            public final void run() {
                FileDownloadClientTask task = FileDownloadWorker.getDownloadTask(FileDownloadWorker.this);
                if (task != null && task.isRunning()) {
                    task.cancel();
                }
            }
        });
    }

    @Override
    public ListenableFuture<Result> startWork() {
        ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            public final Object attachCompleter(CallbackToFutureAdapter.Completer<Result> completer) {
                Data inputData = FileDownloadWorker.this.getInputData();
                String url = inputData.getString(FileDownloadWorker.getKeyUrl());
                // A missing key throws inside attachCompleter, which CallbackToFutureAdapter turns
                // into an exceptional completion of the returned future, so the work fails instead
                // of retrying.
                if (url == null) {
                    throw new IllegalArgumentException("URL is null");
                }

                String dirPath = inputData.getString(FileDownloadWorker.getKeyDirPath());
                if (dirPath == null) {
                    throw new IllegalArgumentException("DIR_PATH is null");
                }

                File dir = new File(dirPath);
                FileDownloadWorker.setDownloadTask(FileDownloadWorker.this, new FileDownloadClientTask(url, dir, app.download.DefaultMasterTaskFactory.INSTANCE));
                FileDownloadWorker.getDownloadTask(FileDownloadWorker.this).onFinishCallback = new rs.lib.mp.task.Task2.FinishCallback() {
                    @Override
                    public void onFinish(TaskEvent event) {
                        Task2 task = FileDownloadWorker.getDownloadTask(FileDownloadWorker.this);
                        // Cancellation becomes a cancelled future, an error becomes retry so the
                        // backoff set by the factory applies, and anything else becomes success.
                        if (task.isCancelled()) {
                            completer.setCancelled();
                        } else if (task.getError() != null) {
                            completer.set(Result.retry());
                        } else {
                            completer.set(Result.success());
                        }

                    }
                };
                FileDownloadWorker.getDownloadTask(FileDownloadWorker.this).start();
                // The returned string only labels the future for debugging.
                return "File download";
            }
        });
        return future;
    }

    public static final class FileDownloadRequestFactory {
        /**
         * Returns a builder rather than a built request, so the caller can add settings and must
         * call build and enqueue it.
         */
        public final OneTimeWorkRequest.Builder buildRequest(String url, File dir) {
            Data data = (new Data.Builder()).putString(FileDownloadWorker.getKeyUrl(), url).putString(FileDownloadWorker.getKeyDirPath(), dir.getAbsolutePath()).build();
            Constraints constraints = (new Constraints.Builder()).setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest.Builder builder = (new OneTimeWorkRequest.Builder(FileDownloadWorker.class)).setConstraints(constraints).setInputData(data);
            // LINEAR backoff adds one hour per attempt: a retry waits about 1 hour, then 2, then
            // 3, and so on.
            builder.setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.HOURS);
            return builder;
        }

        private FileDownloadRequestFactory() {
        }
    }
}
