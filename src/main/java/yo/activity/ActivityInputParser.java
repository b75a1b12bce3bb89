/*
 * Turns an incoming Intent into launch parameters by filling the public fields, which callers read
 * after parseIntent returns. For a VIEW intent, the location comes from one of three places, in
 * this order: the locationId extra, then a JSON payload's geoname_id, then the location_id query
 * parameter of an http weather link. Data that is neither JSON nor a web or image URL is taken as
 * a local file or content uri. Notification categories are logged and can map the home id to
 * "#home". The id is then normalized, and isPlainLaunch is derived from all of the fields.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.DebugLog;
import app.core.SystemContext;
import app.json.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.Analytics2;
import rs.lib.mp.support.FileUtils;
import rs.lib.mp.time.Clock;
import rs.lib.util.CommonUtils;

import yo.host.HostManager;
import yo.host.ui.landscape.cardimage.LandscapeFileInfoReader;
import yo.lib.mp.model.location.LocationIds;

public class ActivityInputParser {

    public Uri uri;

    public String locationId;

    public long time;

    public long date;

    public boolean isPlainLaunch;

    private static final Pattern weatherUrlPattern = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE);

    private Context context = SystemContext.requireInstance().getContext();

    public ActivityInputParser() {
    }

    public void parseIntent(Intent intent) throws YoActivityInputException {
        String action = intent.getAction();
        String something = intent.getDataString();
        locationId = intent.getStringExtra("locationId");

        if (Intent.ACTION_VIEW.equals(action) && something != null && !CommonUtils.safeEquals(something, "error")) {
            JSONObject geoNameInfo = null;
            // An explicit locationId extra wins; the data string is searched for an id only when
            // the extra is absent.
            if (locationId == null) {
                try {
                    geoNameInfo = new JSONObject(something);
                    locationId = JsonUtil.getString(geoNameInfo, "geoname_id");
                }
                catch (JSONException e) {
                    // The data is not JSON, so geoNameInfo stays null and the data is handled as a
                    // link or uri below.
                    geoNameInfo = null;
                }

                if (locationId == null && something.indexOf("http://") != -1) {
                    Uri uri = Uri.parse(something);
                    Matcher matcher = weatherUrlPattern.matcher(something);
                    if (matcher.matches()) {
                        locationId = uri.getQueryParameter("location_id");
                    }
                }
            }

            // This block also runs when the id came from the extra, because geoNameInfo stays null
            // then; only a parsed JSON payload skips uri handling.
            if (geoNameInfo == null) {
                String url = something;
                // Web links and image URLs are never opened as local files.
                if (something.indexOf("http://") == 0 || something.indexOf("https://") == 0 || FileUtils.isImageUrl(something)) {
                    url = null;
                }

                if (url != null) {
                    DebugLog.logFormattedTagged("YoActivityInput", "parse: view %s", url);
                    Uri data = intent.getData();
                    String scheme = data.getScheme();
                    boolean isFile = scheme != null && scheme.startsWith("file");
                    if (isFile) {
                        uri = data;
                    }
                    boolean isContent = scheme != null && scheme.startsWith("content");
                    if (isContent) {
                        // Content uris are inspected before use; one that yields no info clears
                        // uri and aborts parsing with YoActivityInputException.
                        LandscapeFileInfoReader.LandscapeFileInfo fileInfo = LandscapeFileInfoReader.INSTANCE.getInfo(context, data);
                        if (fileInfo == null) {
                            uri = null;
                            throw new YoActivityInputException("Can not open uri");
                        }
                        else if (fileInfo.isImage() || fileInfo.isYla()) {
                            uri = data;
                        }
                    }
                }
            }
        }

        if (intent.hasCategory("rain_notification")
                || intent.hasCategory("temperature_leap_notification")) {
            if (intent.hasCategory("rain_notification")) {
                Analytics2.logEvent("morning_rain_notification_app_opened", null);
            }
            if (intent.hasCategory("temperature_leap_notification")) {
                Analytics2.logEvent("temperature_leap_notification_app_opened", null);
            }

            // Opening from a notification for the home location selects it through the "#home"
            // alias rather than its concrete id.
            if (locationId != null) {
                String homeId = HostManager.getInstance().getModel().getLocationModel().getHomeId();
                if (locationId.equals(homeId)) {
                    locationId = "#home";
                }
            }
        }
        // links carry the plain geoname number; the location manager takes ids as "gn:<number>"
        locationId = LocationIds.normalizeNullableId(locationId);
        date = Clock.parseTime(intent.getStringExtra("date"));
        time = Clock.parseTime(intent.getStringExtra("time"));

        // For example, a MAIN launch with no extras gives true; any date, time, uri, origin extra
        // or non-home location makes it false.
        isPlainLaunch = (action == null || Intent.ACTION_MAIN.equals(action)) && (locationId == null || "#home".equals(locationId)) && Clock.isUnset(time) && Clock.isUnset(date) && uri == null && intent.getStringExtra("origin") == null;
    }
}
