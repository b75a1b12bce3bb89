/*
 * Performs the HTTP calls behind the session through a Retrofit service built on the shared OkHttp
 * client, decoding JSON with a lenient, unknown-key-tolerant configuration. Token and capability
 * requests run synchronously and return the parsed body, or null for an unsuccessful response;
 * when a RallelixCache is set they return its values instead and make no request. Tile requests go
 * to the network and return raw image bytes, an empty array for a 400 response, or null for other
 * failures. IOExceptions from execution propagate to the caller.
 */
package app.rallelix.web;

import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.IOException;

import app.radar.log.RadarLog;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonKt;

import retrofit2.Response;
import retrofit2.Retrofit;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.download.HttpClientHolder;
import rs.weather.radar.rallelix.model.AuthenticationData;
import rs.weather.radar.rallelix.model.CapabilitiesData;

/**
 * Retrofit-based rallelix client.
 * At the moment it accomplishes 2 tasks - http interactions and serialization.
 *
 */
public final class RallelixWebClient  {
    private RallelixWebService service;
    /**
     * Optional; set through setCache and consulted only by authenticate and getCapabilities.
     */
    private RallelixCache cache;

    public RallelixWebClient(String baseUrl) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        // Derives a Json instance from the default one with JsonConfigBlock's settings.
        kotlinx.serialization.json.Json json = JsonKt.Json(kotlinx.serialization.json.Json.Default, JsonConfigBlock.INSTANCE);
        MediaType mediaType = MediaType.get("application/json");
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl);
        Intrinsics.checkNotNullExpressionValue(mediaType, "mediaType");
        builder = builder.addConverterFactory(com.jakewharton.retrofit2.converter.kotlinx.serialization.KotlinSerializationConverterFactory.create(json, mediaType));
        // A missing shared client throws IllegalStateException, so the holder must be ready before
        // construction.
        OkHttpClient httpClient = HttpClientHolder.getClient();
        if (httpClient == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Retrofit retrofit = builder.client(httpClient).build();
        RallelixWebService service = retrofit.create(RallelixWebService.class);
        Intrinsics.checkNotNullExpressionValue(service, "retrofit.create(RallelixWebService::class.java)");
        this.service = service;
    }



    /**
     * Returns null instead of throwing when decoding fails.
     */
    private String decodeString(byte[] bytes) {
        String result = null;
        try {
            result = new String(bytes, kotlin.text.Charsets.UTF_8);
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    /**
     * Only 400 responses are inspected: the error body is read whole and, when it contains the
     * case-sensitive text Invalid date format, logged and recorded as an exception. Every path
     * returns an empty array, which callers can tell apart from the null returned for other
     * failures.
     */
    private byte[] handleTileErrorResponse(Request request, Response<ResponseBody> response) throws IOException {
        // we have 400 bad request error for invalid date format
        if (response.code() == 400) {
            ResponseBody body = response.errorBody();
            if (body != null) {
                // bytes() consumes the error body, so it can be read only once.
                byte[] bytes = body.bytes();
                Intrinsics.checkNotNullExpressionValue(bytes, "bytes");
                String errorText = decodeString(bytes);
                if (errorText != null && StringsKt.contains(errorText, "Invalid date format", false)) {
                    RadarLog.instance.error("RallelixRetrofitWebClient", "handleTileErrorResponse: url=" +  request.url() + ", " + errorText);
                    Crashlytics.Companion.recordException(new IllegalArgumentException(errorText));
                }
            }
        }

        return new byte[0];
    }

    /**
     * Load credentials. Throws exception on network, credentials error etc
     */
    public final AuthenticationData authenticate(String login, String password) throws IOException {
        Intrinsics.checkNotNullParameter(login, "login");
        Intrinsics.checkNotNullParameter(password, "password");
        RallelixCache rallelixCache = this.cache;
        if (rallelixCache != null) {
            // With a cache set, the cached value is returned and no request is made, whatever
            // login and password are given.
            return rallelixCache.getAuthentication();
        }
        retrofit2.Call<AuthenticationData> call = service.authorize(login, password);
        if (call == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // execute blocks the calling thread; network failures throw IOException.
        Response<AuthenticationData> response =  call.execute();
        RadarLog.debug("RallelixRetrofitWebClient", "authenticate: resp code=" + response.code());
        // Retrofit gives a null body for non-2xx responses, so a rejected login returns null.
        return response.body();
    }

    public final CapabilitiesData getCapabilities(String authHeader) throws IOException {
        Intrinsics.checkNotNullParameter(authHeader, "authHeader");
        RallelixCache rallelixCache = this.cache;
        if (rallelixCache != null) {
            return rallelixCache.getCapabilities();
        }
        retrofit2.Call call = service.getCapabilities(authHeader);
        if (call == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Request request = call.request();
        RadarLog.debug("RallelixRetrofitWebClient", "getCapabilities: " + request.url());
        Response<CapabilitiesData> response = call.execute();
        RadarLog.debug("RallelixRetrofitWebClient", "getCapabilities: resp code=" + response.code());
        // As with authenticate, an unsuccessful response yields null.
        return response.body();
    }

    /**
     * @throws IOException
     */
    public final byte[] getTile(int z, int x, int y, String requestTimeString, int layer, String authHeaderValue) throws IOException {
        Intrinsics.checkNotNullParameter(requestTimeString, "requestTimeString");
        Intrinsics.checkNotNullParameter(authHeaderValue, "authHeaderValue");
        retrofit2.Call call = service.getTileImage(z, x, y, requestTimeString, layer, authHeaderValue);
        if (call == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Request request = call.request();
        RadarLog.debug("YoRadar::RallelixWebClient", "getTile: " + request.url());
        Response<ResponseBody> response = call.execute();
        String image = "x=" + x + ", y=" + y + ", z=" + z + ", id=" + layer + "  " + requestTimeString;
        RadarLog.debug("YoRadar::RallelixWebClient", "getTile: resp code=" + response.code() + " for " + image);
        ResponseBody body = response.body();
        Intrinsics.checkNotNullExpressionValue(response, "response");
        // A success without a body is handled like an error response.
        if ((!response.isSuccessful()) || (body == null)) {
            String error;
            // A 400 is the only status routed to handleTileErrorResponse; other failures are
            // logged and return null.
            if (response.code() == 400) {
                Intrinsics.checkNotNullExpressionValue(request, "call.request()");
                return handleTileErrorResponse(request, response);
            }
            Object temp = response.errorBody();
            if (temp == null) temp = "";
            error = temp.toString();
            RadarLog.debug("YoRadar::RallelixWebClient", "getTile: error=" + error);
            return null;
        }
        // Reads the whole streamed body into memory.
        return body.bytes();
    }

    /**
     * Passing null switches the client back to network requests.
     */
    public final void setCache(RallelixCache cache) {
        this.cache = cache;
    }

}
