/*
 * Function posted by HttpCallback for a successful response. It carries the body text, read before
 * the response was closed, and when run hands it to HttpDownloadTask.notifySuccess, which
 * completes the task unless it was cancelled.
 */
package rs.lib.mp.download;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.Response;

final class SuccessTask extends Lambda<Unit> implements Function0<Unit> {
    final String text;
    final HttpCallback callback;
    final Response response;

    SuccessTask(String text, HttpCallback httpCallback, Response response) {
        super(0);
        this.text = text;
        this.callback = httpCallback;
        this.response = response;
    }

    @Override
    public Unit invoke() {
        deliverSuccess();
        return Unit.INSTANCE;
    }

    public final void deliverSuccess() {
        HttpDownloadTask task = this.callback.task;
        HttpDownloadTask.notifySuccess(task, this.text);
    }
}
