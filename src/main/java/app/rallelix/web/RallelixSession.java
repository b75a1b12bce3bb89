/*
 * Gives callers token-managed access to the web client: each public request first ensures a valid
 * bearer token, then calls the client and logs an analytics event. The token lives in one field,
 * is fetched with the login and password from RallelixCredentials, stamped with the local receipt
 * time and replaced once expiresIn seconds have passed. Failures come back as false or null
 * instead of exceptions, except a SerializationException while Flags.extraFlag is set.
 */
package app.rallelix.web;

import java.io.IOException;

import app.rallelix.settings.RallelixCredentials;
import app.radar.log.RadarLog;
import app.radar.request.TimeContext;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.SerializationException;

import rs.lib.mp.Analytics2;
import rs.lib.mp.Flags;
import rs.lib.mp.Log2;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.time.CalendarWrapper;
import rs.lib.mp.time.IsoDateFormat;
import rs.weather.radar.rallelix.model.AuthenticationData;
import rs.weather.radar.rallelix.model.CapabilitiesData;

/**
 * Wraps RallelixWebClient usage with authentication and analytics.
 */
public final class RallelixSession {
    public static final Companion Companion = new Companion();

    /**
     * Current token; null before the first success and from the moment a refresh starts.
     */
    private AuthenticationData authentication;
    private final RallelixWebClient webClient;

    public RallelixSession(RallelixWebClient webClient) {
        Intrinsics.checkNotNullParameter(webClient, "webClient");
        this.webClient = webClient;
    }

    private final boolean isAuthValid() {
        AuthenticationData data = this.authentication;
        if (data == null) {
            return false;
        }
        // Whole seconds since receipt; integer division truncates, so with expiresIn 3600 a token
        // aged 3599.9 s still counts as valid and one aged 3600 s does not.
        long seconds = (PlatformUtils.currentTimeMillis() - data.timestamp) / 1000;
        return seconds < (long)data.expiresIn;
    }

    private final boolean authenticate() throws IOException {
        if (this.authentication != null && isAuthValid()) {
            return true;
        }
        // Cleared before the new request, so a refresh that fails or throws leaves no stale token
        // behind.
        this.authentication = null;
        String login = RallelixCredentials.INSTANCE.getLogin();
        // Missing credentials throw here; ensureAuthenticated catches this and returns false.
        if (login == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String password = RallelixCredentials.INSTANCE.getPassword();
        if (password == null) {
            throw new IllegalStateException("Required value was null.");
        }
        AuthenticationData data = this.webClient.authenticate(login, password);
        // The event is logged whenever the call returns, including when the body was null.
        trackAction("auth");
        RadarLog.info("YoRadar::RallelixWebClient", "authenticate: success=" + (data != null));
        if (data != null) {
            // The receipt time set here is what isAuthValid measures expiry from.
            data.timestamp = PlatformUtils.currentTimeMillis();
            data.authHeaderValue = "Bearer " + data.accessToken;
            this.authentication = data;
            return true;
        }
        return false;
    }


    private final CapabilitiesData loadCapabilities() throws IOException {
        // Authenticates when no token exists or the stored one has expired.
        if (!ensureAuthenticated()) {
            return null;
        }
        AuthenticationData header = this.authentication;
        if (header != null) {
            String headerValue = header.authHeaderValue;
            if (headerValue != null) {
                CapabilitiesData capabilities = this.webClient.getCapabilities(headerValue);
                trackAction("caps");
                return capabilities;
            }

        }
        return null;
    }

    /**
     * Synchronized so concurrent callers do not fetch tokens in parallel; with Flags.extraFlag set
     * a SerializationException is rethrown wrapped, and every other failure is logged and yields
     * false.
     */
    public final synchronized boolean ensureAuthenticated() {
        try {
            return authenticate();
        } catch (SerializationException e) {
            if (Flags.extraFlag) {
                throw new IllegalStateException(e);
            } else {
                Log2.logException(e);
            }
        } catch (Exception e) {
            Log2.logException(e);
        }
        return false;
    }

    public final byte[] getTile(int x, int y, int z, int layer, long timeMillis) {
        String authHeaderValue;
        String timeString;
        // Like capabilities, an expired token is refreshed on this path.
        if (!ensureAuthenticated()) {
            return null;
        }
        // Returns null when the time holder has no calendar; otherwise the calendar is set to
        // timeMillis and formatted, with a literal Z appended for the request path.
        CalendarWrapper calendar = TimeContext.instance.getTimeHolder().get();
        if (calendar != null) {
            calendar.setTime(timeMillis);
            StringBuilder sb = new StringBuilder();
            String formatDateTime = IsoDateFormat.INSTANCE.formatDateTime(calendar);
            if (formatDateTime == null) {
                throw new IllegalStateException("Required value was null.");
            }
            sb.append(formatDateTime);
            sb.append("Z");
            timeString = sb.toString();
        } else {
            return null;
        }
        AuthenticationData authentication = this.authentication;
        if (authentication != null && (authHeaderValue = authentication.authHeaderValue) != null) {
            byte[] tile = null;
            try {
                // The client takes z first, so this method's x, y, z order is rearranged here;
                // client failures are logged and give null.
                tile = this.webClient.getTile(z, x, y, timeString, layer, authHeaderValue);
                trackAction("tile");
            } catch (Exception e) {
                Log2.logException(e);
            }
            // Passes on the client's result: bytes on success, an empty array after a 400
            // response, null after other failed responses.
            return tile;
        }
        return null;
    }

    private final void trackAction(String action) {
        Analytics2.Companion.logEvent("radar_rallelix", MapsKt.mapOf(kotlin.TuplesKt.to("action", action)));
    }

    /**
     * null result is possible
     */
    public final CapabilitiesData getCapabilities() {
        // Same exception policy as ensureAuthenticated; null also results when no token could be
        // obtained.
        CapabilitiesData capabilitiesData = null;
        try {
            capabilitiesData = loadCapabilities();
        } catch (SerializationException e) {
            if (Flags.extraFlag) {
                throw new IllegalStateException(e);
            } else {
                Log2.logException(e);
            }
        } catch (Exception e) {
            Log2.logException(e);
        }
        return capabilitiesData;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
