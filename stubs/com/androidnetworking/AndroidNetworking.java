package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

/**
 * Stand-in for Fast Android Networking (com.androidnetworking), which Maven Central doesn't serve:
 * file downloads only, through OkHttp, with the members the app calls.
 */
public final class AndroidNetworking {
    static OkHttpClient defaultClient;

    private AndroidNetworking() {
    }

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        defaultClient = okHttpClient;
    }

    public static OkHttpClient getClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient();
        }
        return defaultClient;
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
