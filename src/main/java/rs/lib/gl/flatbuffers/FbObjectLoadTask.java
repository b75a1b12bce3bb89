/*
 * Loads one FlatBuffers object from a path (in the app's assets or on the file system) or from a
 * raw Android resource, and parses the bytes with a caller-supplied factory. doStart runs the read
 * on a TimeoutTask. Its finish callback either passes the inner error to errorFinish or stores the
 * parsed object and calls done, and does nothing when the inner task was cancelled. getResult is
 * meaningful only after a successful finish. Extras travel with the task for callers and are not
 * read here.
 */
package rs.lib.gl.flatbuffers;

import android.content.Context;
import android.os.Bundle;

import com.google.flatbuffers.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import app.core.SystemContext;

import app.core.timeout.TimeoutTask;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.RsError;
import rs.lib.mp.support.FileUtils;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

public class FbObjectLoadTask<T extends Table> extends Task2 {
    private Bundle extras;
    private String path;
    private boolean fromAssets;
    private Context context;
    /**
     * -1 marks the path-based constructor; doRun rejects a load that has no path while this is
     * still -1.
     */
    private int resourceId = -1;
    private TimeoutTask<T> task;
    private T result;
    private FbObjectFactory<T> factory;

    /**
     * Turns the whole input, wrapped at position 0, into a typed table, for example through
     * FbDob.getRootAsDob.
     */
    public interface FbObjectFactory<T extends Table> {
        T parse(ByteBuffer byteBuffer);
    }

    public FbObjectLoadTask(String path, boolean fromAssets, FbObjectFactory<T> factory) {
        this.path = path;
        this.fromAssets = fromAssets;
        this.factory = (FbObjectFactory<T>) factory;
        this.extras = new Bundle();
        setName("FbObjectLoadTask, path=" + path);
    }

    /**
     * Leaves path null, so doRun takes the resource branch.
     */
    public FbObjectLoadTask(Context context, int resourceId, FbObjectFactory<T> factory) {
        this.context = context;
        this.resourceId = resourceId;
        this.factory = (FbObjectFactory<T>) factory;
        this.extras = new Bundle();
        setName("FbObjectLoadTask, resourceId=" + resourceId);
    }

    public void putFloat(String key, float value) {
        this.extras.putFloat(key, value);
    }

    public Bundle getExtras() {
        return this.extras;
    }

    public T getResult() {
        return this.result;
    }

    /**
     * Runs when the inner task finishes. A cancelled inner task is ignored, so this task neither
     * fails nor completes from it.
     */
    private void onTaskFinished(TaskEvent e) {
        if (!this.task.isCancelled()) {
            RsError error = this.task.getError();
            if (error != null) {
                errorFinish(error);
                return;
            }
            this.result = this.task.getResult();
            done();
        }
    }

    /**
     * Cancels only an inner task that exists and is running; before doStart there is nothing to
     * cancel.
     */
    protected void doCancel() {
        if (this.task != null && this.task.isRunning()) {
            this.task.cancel();
        }
    }

    @Override
    protected void doStart() {
        System.currentTimeMillis();

        final TimeoutTask<T> timeoutTask = new TimeoutTask<T>() {
            @Override
            protected void doRun() {
                InputStream inputStream = null;
                T result = null;
                try {
                    // A non-null path takes precedence over a resource id, and fromAssets chooses
                    // between the asset manager and a plain file.
                    if (FbObjectLoadTask.this.path != null) {
                        if (FbObjectLoadTask.this.fromAssets) {
                            inputStream = SystemContext.requireInstance().getAssets().open(path);
                        } else {
                            inputStream = new FileInputStream(new File(path));
                        }
                    } else if (FbObjectLoadTask.this.context == null || FbObjectLoadTask.this.resourceId == -1) {
                        // Thrown inside the try, so it is caught and reported as a load error like
                        // any read failure.
                        throw new IllegalStateException("Unexpected input, myPath=" + FbObjectLoadTask.this.path + ", myResourceId=" + FbObjectLoadTask.this.resourceId);
                    } else {
                        inputStream = FbObjectLoadTask.this.context.getResources().openRawResource(FbObjectLoadTask.this.resourceId);
                    }
                    // The input is read until its end, so every byte is collected.
                    byte[] buffer = FileUtils.readAllBytes(inputStream);
                    result = FbObjectLoadTask.this.factory.parse(ByteBuffer.wrap(buffer));
                } catch (Exception e) {
                    // The exception goes to Crashlytics only when Flags.extraFlag is set; the
                    // RsError always keeps the exception message as its internal message.
                    if (Flags.extraFlag) {
                        Crashlytics.setString("myPath", FbObjectLoadTask.this.path);
                        Crashlytics.recordException(new IllegalStateException("FBObject load error"));
                    }
                    RsError error = new RsError("error", "FBObject load error");
                    error.setInternalMessage(e.getMessage());
                    threadError = error;
                } finally {
                    // A failure to close is ignored, so it cannot turn a successful parse into an
                    // error.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e2) {
                        }
                    }
                }
                // on failure the result stays null and the error is reported via threadError
                setResult(result);
            }
        };

        this.task = timeoutTask;
        // The callback is assigned before start, so it is in place for the whole run.
        timeoutTask.onFinishCallback =
                e -> {
                    onTaskFinished(e);
                };

        this.task.start();
    }
}
