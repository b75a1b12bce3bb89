/*
 * Builds location-autocomplete query strings under a given server directory. init() must run
 * first: it creates the singleton and stores the app's versionName and the client-id provider.
 * composeLocationSearchUrl reads both of these when it adds its optional parameters. geti()
 * returns null until init() has run.
 */
package yo.lib.model.server;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.core.DebugLog;

import rs.lib.util.TextUtil;

public class LocationServer {
    private static LocationServer ourInstance;

    public interface ParamsProvider {
        String getClientId();
    }

    /**
     * The app's versionName from PackageManager, or null if the package lookup failed; in that
     * case no build parameter is sent.
     */
    private String myBuild;
    private ParamsProvider myParamsProvider;

    private LocationServer() {
    }

    public static LocationServer geti() {
        return ourInstance;
    }

    /**
     * Each call replaces the singleton with a new object, so references a caller kept from an
     * earlier call keep their old settings.
     */
    public static void init(Context context, ParamsProvider paramsProvider) {
        ourInstance = new LocationServer();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ourInstance.myBuild = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ourInstance.myBuild = null;
        }

        ourInstance.myParamsProvider = paramsProvider;
    }

    public String composeLocationSearchUrl(String dir, String term, String language, int maxResponseCount, String serverErrorMessage) {
        String encodedTerm;
        try {
            String encoding = "utf-8";
            // URLEncoder form-encodes the term, so "a b" becomes "a+b" and non-ASCII characters
            // become percent-encoded UTF-8 bytes; no other parameter is encoded.
            encodedTerm = URLEncoder.encode(term, encoding);
        } catch (UnsupportedEncodingException e) {
            DebugLog.logThrowable(e);
            // Returns null so that callers can tell no URL could be built.
            return null;
        }

        // -1 is a marker meaning the min_term_length parameter is left out; otherwise the value
        // sent is 1.
        int minTermLength = TextUtil.Companion.isShortQueryAllowed(term) ? 1 : -1;

        StringBuilder sb = new StringBuilder();
        sb.append(dir);
        sb.append("/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=");
        sb.append(encodedTerm);
        sb.append("&max_response_count=");
        sb.append(maxResponseCount);
        if (minTermLength != -1) {
            sb.append("&min_term_length=");
            sb.append(minTermLength);
        }

        if (language != null) {
            sb.append("&lang=");
            sb.append(language);
        }

        // TextUtils.isEmpty treats null and "" alike, so either one skips the parameter.
        if (!TextUtils.isEmpty(myBuild)) {
            sb.append("&build=");
            sb.append(myBuild);
        }
        if (!TextUtils.isEmpty(serverErrorMessage)) {
            sb.append("&citem=");
            sb.append(serverErrorMessage);
        }

        sb.append("&output=json&format=2");

        // The provider is asked on every call, so a client id that changes shows up in the next
        // URL built.
        String clientId = myParamsProvider.getClientId();
        if (!TextUtils.isEmpty(clientId)) {
            sb.append("&cid=");
            sb.append(clientId);
        }

        return sb.toString();
    }
}
