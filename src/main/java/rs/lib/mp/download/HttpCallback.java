/*
 * Receives the network result of an HttpDownloadTask call and turns it into a SuccessTask or
 * ErrorTask for a response, or a FailureTask for an I/O failure. It then posts that function
 * through the shared factory, so the task's finish methods run from there instead of inside the
 * network callback.
 */
package rs.lib.mp.download;

import java.io.Closeable;
import java.io.IOException;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rs.lib.mp.PlatformUtils;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.LocaleStrings;

public final class HttpCallback implements Callback {
    final HttpDownloadTask task;

    HttpCallback(HttpDownloadTask httpDownloadTask) {
        this.task = httpDownloadTask;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Closeable closeable = response;
        Throwable th = null;
        try {
            Function0<Unit> resultTask;
            // isSuccessful covers status codes 200 to 299; the body is read fully into a string
            // here, before the finally closes the response, because SuccessTask runs later.
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    String text = body.string();
                    resultTask = new SuccessTask(text, this, response);
                } else {
                    throw new IllegalStateException("Required value was null.");
                }
            } else {
                // Other status codes become a "loadError" whose detail is the HTTP status message,
                // e.g. "Not Found" for 404.
                resultTask = new ErrorTask(new RsError("loadError", LocaleStrings.translate("Update error"), response.message()), this, response);
            }
            PlatformUtils.getSharedFactory().post(resultTask);
        } catch (Throwable th2) {
            th = th2;
            throw th2;
        } finally {
            // Closes the response on every path, keeping any exception thrown above as the primary
            // one.
            CloseableKt.closeFinally(closeable, th);
        }
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        PlatformUtils.getSharedFactory().post(new FailureTask(this, exception));
    }
}
