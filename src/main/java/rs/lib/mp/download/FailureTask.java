/*
 * Function posted by HttpCallback.onFailure; when run it passes the IOException to
 * HttpDownloadTask.notifyFailure, which chooses between a load error and a no-connection error
 * unless the task was cancelled.
 */
package rs.lib.mp.download;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FailureTask extends Lambda<Unit> implements Function0<Unit> {
    final HttpCallback callback;
    final IOException exception;

    FailureTask(HttpCallback callback, IOException exception) {
        super(0);
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public Unit invoke() {
        deliverFailure();
        return Unit.INSTANCE;
    }

    public final void deliverFailure() {
        HttpDownloadTask.notifyFailure(this.callback.task, this.exception);
    }
}
