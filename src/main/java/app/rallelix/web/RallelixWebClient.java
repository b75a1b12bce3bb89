package app.rallelix.web;

import i.a0;
import i.d0;
import i.v;
import i.x;

import java.io.IOException;

import app.radar.log.RadarLog;

import kotlin.f0.n;
import kotlin.z.d.q;

import kotlinx.serialization.r.l_2;

import retrofit2.t;
import retrofit2.u;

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
    /**
     * Cache, when set, short-circuits authentication and capabilities but never tiles.
     */
    private RallelixWebService service;
    private RallelixCache cache;

    public RallelixWebClient(String baseUrl) {
        q.f(baseUrl, "baseUrl");
        // Builds Retrofit with a JSON converter for application/json and the shared HTTP client,
        // which must already exist.
        kotlinx.serialization.r.a json = l_2.b(null, JsonConfigBlock.INSTANCE, 1, null);
        v mediaType = v.c("application/json");
        u.b_2 builder = new u.b_2().b(baseUrl);
        q.e(mediaType, "mediaType");
        builder = builder.a(c.c.a.a.a.a.c_2.a(json, mediaType));
        x httpClient = HttpClientHolder.getClient();
        if (httpClient == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        u retrofit = builder.f(httpClient).d();
        Object v = retrofit.b(RallelixWebService.class);
        q.e(v, "retrofit.create(RallelixWebService::class.java)");
        this.service = (RallelixWebService) v;
    }



    /**
     * Returns null instead of throwing when the bytes cannot be decoded.
     */
    private String decodeString(byte[] bytes) {
        String result = null;
        try {
            result = new String(bytes, kotlin.f0.d_2.a);
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    /**
     * Only a 400 whose body mentions an invalid date format is logged and reported; every path
     * returns an empty array, not null.
     */
    private byte[] handleTileErrorResponse(a0 request, t<d0> response) throws IOException {
        // we have 400 bad request error for invalid date format
        if (response.b() == 400) {
            d0 body = response.d();
            if (body != null) {
                byte[] bytes = body.d();
                q.e(bytes, "bytes");
                String errorText = decodeString(bytes);
                if (errorText != null && n.F(errorText, "Invalid date format", false, 2, null)) {
                    RadarLog.Companion.error("RallelixRetrofitWebClient", "handleTileErrorResponse: url=" +  request.j() + ", " + errorText);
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
        q.f(login, "login");
        q.f(password, "password");
        RallelixCache rallelixCache = this.cache;
        if (rallelixCache != null) {
            // A set cache wins even if it returns null; no network call is made then.
            return rallelixCache.getAuthentication();
        }
        retrofit2.d_2<AuthenticationData> call = service.authorize(login, password);
        if (call == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        t<AuthenticationData> response =  call.execute();
        RadarLog.debug("RallelixRetrofitWebClient", "authenticate: resp code=" + response.b());
        // Returns null body on non-success codes rather than throwing.
        return response.a();
    }

    public final CapabilitiesData getCapabilities(String authHeader) throws IOException {
        q.f(authHeader, "authHeader");
        RallelixCache rallelixCache = this.cache;
        if (rallelixCache != null) {
            CapabilitiesData capabilities = rallelixCache != null ? rallelixCache.getCapabilities() : null;
            return capabilities;
        }
        retrofit2.d_2 call = service.getCapabilities(authHeader);
        if (call == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        a0 request = call.a();
        RadarLog.debug("RallelixRetrofitWebClient", "getCapabilities: " + request.j());
        t<CapabilitiesData> response = call.execute();
        RadarLog.debug("RallelixRetrofitWebClient", "getCapabilities: resp code=" + response.b());
        return (CapabilitiesData) response.a();
    }

    /**
     * @throws IOException
     */
    public final byte[] getTile(int z, int x, int y, String requestTimeString, int layer, String authHeaderValue) throws IOException {
        q.f(requestTimeString, "requestTimeString");
        q.f(authHeaderValue, "authHeaderValue");
        retrofit2.d_2 call = service.getTileImage(z, x, y, requestTimeString, layer, authHeaderValue);
        if (call == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        a0 request = call.a();
        RadarLog.debug("YoRadar::RallelixWebClient", "getTile: " + request.j());
        t<d0> response = call.execute();
        String image = "x=" + x + ", y=" + y + ", z=" + z + ", id=" + layer + "  " + requestTimeString;
        RadarLog.debug("YoRadar::RallelixWebClient", "getTile: resp code=" + response.b() + " for " + image);
        d0 body = response.a();
        q.e(response, "response");
        // A 400 yields an empty array while other failures yield null, letting callers tell them
        // apart.
        if ((!response.e()) || (body == null)) {
            String error;
            if (response.b() == 400) {
                q.e(request, "call.request()");
                return handleTileErrorResponse(request, response);
            }
            Object temp = response.d();
            if (temp == null) temp = "";
            error = temp.toString();
            RadarLog.debug("YoRadar::RallelixWebClient", "getTile: error=" + error);
            return null;
        }
        // An empty but successful body returns an empty array.
        return body.d();
    }

    public final void setCache(RallelixCache cache) {
        this.cache = cache;
    }

}
