/*
 * Function that the HTTP callback posts for a non-success response; when run, it finishes the
 * callback's task with the stored error. It is built in HttpCallback.onResponse and run through
 * the shared factory's post.
 */
package rs.lib.mp.download;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.Response;

import rs.lib.mp.RsError;

final class ErrorTask extends Lambda<Unit> implements Function0<Unit> {
    final RsError error;
    final HttpCallback callback;
    final Response response;

    ErrorTask(RsError rsError, HttpCallback httpCallback, Response response) {
        super(0);
        this.error = rsError;
        this.callback = httpCallback;
        this.response = response;
    }

    @Override
    public Unit invoke() {
        deliverError();
        return Unit.INSTANCE;
    }

    public final void deliverError() {
        this.callback.task.errorFinish(this.error);
    }
}
