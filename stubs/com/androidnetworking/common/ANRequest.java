/*
 * Downloads one URL to a file on a thread of its own for each startDownload, and posts progress
 * and the outcome to the main thread. The priority and tag a DownloadBuilder holds are never read,
 * whereas Fast Android Networking orders its request queue by priority and lets AndroidNetworking
 * cancel requests by tag.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for Fast Android Networking's request (see AndroidNetworking): a GET whose body is
 * written to dirPath/fileName on a background thread; progress and the outcome reach the listeners
 * on the main thread. After cancel or destroy nothing more is delivered but the cancel error.
 */
public class ANRequest<T> {
    private final DownloadBuilder builder;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile DownloadProgressListener progressListener;
    private volatile DownloadListener downloadListener;
    private volatile boolean cancelled;
    private volatile Call call;

    ANRequest(DownloadBuilder builder) {
        this.builder = builder;
    }

    public ANRequest<T> setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public void startDownload(DownloadListener listener) {
        downloadListener = listener;
        Thread thread = new Thread(this::run, "ANRequest " + builder.url);
        thread.setDaemon(true);
        thread.start();
    }

    public void cancel(boolean forceCancel) {
        cancelled = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    /** Drops the listeners: nothing is delivered any more. */
    public void destroy() {
        progressListener = null;
        downloadListener = null;
    }

    private void run() {
        Request.Builder request = new Request.Builder().url(builder.url);
        for (String[] h : builder.headers) {
            request.addHeader(h[0], h[1]);
        }
        if (builder.noCache) {
            request.header("Cache-Control", "no-cache");
        }
        OkHttpClient client = builder.client != null ? builder.client : AndroidNetworking.getClient();
        Response response;
        try {
            call = client.newCall(request.build());
            response = call.execute();
        } catch (IOException e) {
            deliverError(new ANError(cancelled ? ANError.REQUEST_CANCELLED_ERROR : ANError.CONNECTION_ERROR, 0, e));
            return;
        }
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                deliverError(new ANError(ANError.RESPONSE_FROM_SERVER_ERROR, response.code(), null));
                return;
            }
            File dir = new File(builder.dirPath);
            dir.mkdirs();
            long total = body.contentLength();
            long loaded = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(new File(dir, builder.fileName))) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                    loaded += n;
                    final long l = loaded;
                    main.post(() -> {
                        DownloadProgressListener p = progressListener;
                        if (p != null && !cancelled) {
                            p.onProgress(l, total);
                        }
                    });
                }
            }
        } catch (IOException e) {
            deliverError(new ANError(cancelled ? ANError.REQUEST_CANCELLED_ERROR : ANError.CONNECTION_ERROR, 0, e));
            return;
        }
        main.post(() -> {
            DownloadListener l = downloadListener;
            if (l != null && !cancelled) {
                l.onDownloadComplete();
            }
        });
    }

    private void deliverError(ANError error) {
        main.post(() -> {
            DownloadListener l = downloadListener;
            if (l != null) {
                l.onError(error);
            }
        });
    }

    /** What a download is built from. */
    public static class DownloadBuilder {
        final String url;
        final String dirPath;
        final String fileName;
        final java.util.List<String[]> headers = new java.util.ArrayList<>();
        Object tag;
        OkHttpClient client;
        Priority priority = Priority.MEDIUM;
        boolean noCache;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public DownloadBuilder doNotCacheResponse() {
            noCache = true;
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public DownloadBuilder addHeaders(String key, String value) {
            headers.add(new String[]{key, value});
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
