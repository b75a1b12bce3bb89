/*
 * Runs one HTTP GET through OkHttp and finishes its task with the body or an error. doStart
 * reports the start to DownloadsMonitor, checks InternetAccessLock and the URL, then enqueues the
 * call with an HttpCallback. Results come back through SuccessTask, ErrorTask or FailureTask,
 * which call handleSuccess, errorFinish or handleFailure. Each task builds its own client whose
 * network interceptor wraps the response body in ProgressResponseBody, so reading the body reports
 * progress to the task, and doCancel cancels the call that doStart stored.
 */
package rs.lib.mp.download;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.LocaleStrings;

public final class HttpDownloadTask extends DownloadTask {
    /**
     * Set by doStart when the call is enqueued; doCancel uses it.
     */
    private Call activeCall;
    private final OkHttpClient httpClient;

    // Reports the read progress of the wrapped body to the task
    private static final class ProgressResponseBody extends ResponseBody {
        private final HttpDownloadTask host;
        private final ResponseBody responseBody;
        /**
         * The source is built on first use and then reused, so the wrapped source and its byte
         * total exist once per body.
         */
        private final Lazy<BufferedSource> lazySource = LazyKt.lazy(new SourceInitializer());

        private final class SourceInitializer extends Lambda<BufferedSource> implements Function0<BufferedSource> {
            SourceInitializer() {
                super(0);
            }

            @Override
            public final BufferedSource invoke() {
                BufferedSource bufferedSource = ProgressResponseBody.this.responseBody.source();
                return Okio.buffer(ProgressResponseBody.this.wrapSource(bufferedSource));
            }
        }

        public ProgressResponseBody(HttpDownloadTask host, ResponseBody responseBody) {
            super();
            this.host = host;
            this.responseBody = responseBody;
        }

        @Override
        public MediaType contentType() {
            return this.responseBody.contentType();
        }

        private final BufferedSource getSource() {
            return this.lazySource.getValue();
        }

        @Override
        public BufferedSource source() {
            return getSource();
        }

        @Override
        public long contentLength() {
            return this.responseBody.contentLength();
        }

        /**
         * Each read adds its byte count to a running total and calls the task's progress with that
         * total and the body's content length, which is -1 when the length is unknown.
         */
        private final Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                private int totalBytesRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // Reads of 8192 and 1808 bytes on a 10000-byte body report 8192/10000 and then
                    // 10000/10000; the final read returns -1, adds nothing and reports 10000/10000
                    // again.
                    long bytesRead = super.read(sink, byteCount);
                    if (bytesRead != -1L) {
                        totalBytesRead += (int) bytesRead;
                    }
                    int contentLength = (int) ProgressResponseBody.this.responseBody.contentLength();
                    ProgressResponseBody.this.host.progress(totalBytesRead, contentLength);
                    return bytesRead;
                }
            };
        }
    }

    public HttpDownloadTask(String url) {
        super(url);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Timeouts are read from DownloadTimeouts here, so each task uses the values current at
        // its construction.
        long timeout = DownloadTimeouts.connectTimeout;
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        builder.connectTimeout(timeout, timeUnit);
        builder.readTimeout(DownloadTimeouts.readTimeout, timeUnit);
        builder.writeTimeout(DownloadTimeouts.writeTimeout, timeUnit);
        builder.callTimeout(DownloadTimeouts.callTimeout, timeUnit);
        // As a network interceptor it sees each response from the network, and the wrapped body is
        // what HttpCallback later reads, which drives the progress reports. A response without a
        // body makes it throw.
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public final Response intercept(Interceptor.Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                ResponseBody body = response.body();
                if (body != null) {
                    return response.newBuilder().body(new ProgressResponseBody(HttpDownloadTask.this, body)).build();
                }
                throw new IllegalStateException("Required value was null.");
            }
        });
        this.httpClient = builder.build();
    }

    /**
     * Static entry points used by FailureTask and SuccessTask to reach the private handlers.
     */
    public static final void notifyFailure(HttpDownloadTask task, IOException exception) {
        task.handleFailure(exception);
    }

    public static final void notifySuccess(HttpDownloadTask task, String text) {
        task.handleSuccess(text);
    }

    /**
     * Cancelled tasks ignore the failure, which matters because OkHttp also reports cancelled
     * calls through onFailure. Otherwise NetworkMonitor decides the code: "loadError" when
     * connected, "noConnection" when not, both with the exception message as detail.
     */
    private final void handleFailure(IOException exception) {
        if (!isCancelled()) {
            if (NetworkMonitor.instance.isConnected()) {
                errorFinish(new RsError("loadError", LocaleStrings.translate("Update error"), exception.getMessage()));
                return;
            }
            errorFinish(new RsError("noConnection", LocaleStrings.translate("No connection"), exception.getMessage()));
        }
    }

    private final void handleSuccess(String text) {
        // Results that arrive after cancellation are dropped, so a cancelled task is not
        // completed.
        if (!isCancelled()) {
            // The body text is kept through setContentType, so callers read it with getContentType
            // after done().
            setContentType(text);
            done();
        }
    }

    @Override
    protected void doCancel() {
        PlatformUtils.getSharedFactory().prepare();
        this.activeCall.cancel();
    }

    @Override
    protected void doStart() {
        PlatformUtils.getSharedFactory().prepare();
        // notifyStart runs first and can throw IllegalStateException when the same URL was
        // requested too often; that exception leaves doStart before any error finish.
        DownloadsMonitor.notifyStart(getUrl(), getException(), getStack(), isManual());
        // While the lock is set the task finishes with "internetAccessLocked" without touching the
        // network.
        if (InternetAccessLock.isLocked()) {
            RsError rsError = new RsError("internetAccessLocked", "Update error");
            rsError.setInternalMessage("InternetAccessLocked");
            errorFinish(rsError);
            return;
        }
        Request request;
        // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse, such as
        // one without an http or https scheme. That case is reported to the crash reporter with
        // the URL, and the task finishes with the error.
        try {
            request = new Request.Builder().url(getUrl()).build();
        } catch (IllegalArgumentException e) {
            Crashlytics.Companion companion = Crashlytics.Companion;
            companion.setString("url", getUrl());
            companion.recordException(e);
            errorFinish(new RsError(e, e.getMessage()));
            return;
        }
        // The call is stored before enqueue so doCancel can reach it once the request is in
        // flight.
        Call call = this.httpClient.newCall(request);
        this.activeCall = call;
        call.enqueue(new HttpCallback(this));
    }
}
