/*
 * Content provider that answers search suggestion queries by calling the location server and
 * mapping its JSON array of places to rows in the search suggestion column layout. query reads the
 * search text from the URI, rejects short queries without any request, then checks the internet
 * access lock and connectivity before one HTTP GET with short timeouts. A failure gives a single
 * error row, an empty result gives a single "Nothing was found" row, and a TV authority gets an
 * empty cursor in both cases. Server URL and language are read lazily on the first query and kept
 * in fields. Insert, update, delete and getType do nothing.
 */
package yo.host.ui.location.organizer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.core.DebugLog;
import rs.lib.mp.download.NetworkMonitor;
import app.json.JsonUtil;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.core.lib.model.server.ServerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.Flags;
import rs.lib.mp.RsError;
import rs.lib.mp.download.InternetAccessLock;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.TextUtil;

import yo.app.R;
import yo.lib.model.server.LocationServer;

public class LocationSuggestionProvider extends ContentProvider {
    /**
     * Filled together with myServerUrl on the first query, then reused by later queries.
     */
    private String myLanguage;
    private String myServerUrl;

    /**
     * Reads in 4096-byte chunks until read returns -1; neither stream is closed here, that is left
     * to the caller's finally block.
     */
    private void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[4096];
        while (true) {
            int read = inputStream.read(buffer);
            if (read != -1) {
                outputStream.write(buffer, 0, read);
            } else {
                return;
            }
        }
    }

    @Override // android.content.ContentProvider
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override // android.content.ContentProvider
    public String getType(Uri uri) {
        return null;
    }

    @Override // android.content.ContentProvider
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override // android.content.ContentProvider
    public boolean onCreate() {
        // Returns false without doing any setup; the server settings are read lazily in query
        // instead.
        return false;
    }

    @Override // android.content.ContentProvider
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DebugLog.logDebug("LocationSuggestionProvider.query()");
        // Both fields are loaded only while myServerUrl is null, so a null config value is read
        // again on the next query.
        if (this.myServerUrl == null) {
            this.myServerUrl = ServerConfig.locationServerUrl;
            this.myLanguage = LocaleStrings.getLanguageCode(LocaleStrings.getLanguage());
        }
        // Column names follow the SearchManager suggestion layout: display lines, intent data,
        // icon, card image and content type.
        String[] columns = {"_id", "suggest_text_1", "suggest_text_2", "suggest_intent_data", "suggest_icon_1", "suggest_result_card_image", "suggest_content_type"};
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        // Takes the search text from the last path segment, lowercased with the default locale; a
        // null path segment or authority would throw here.
        String query = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
        boolean isTv = false;
        // A segment equal to the framework's placeholder name means no text was typed, so it
        // becomes an empty query.
        if ("search_suggest_query".equals(query)) {
            query = "";
        }
        // Any authority containing ".tv" selects the TV behaviour, where error and empty results
        // come back as an empty cursor.
        if (uri.getAuthority().indexOf(".tv") != -1) {
            isTv = true;
        }
        try {
            // The encoded value is not used; the call only fails when UTF-8 is unsupported.
            URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.logException(e);
            return null;
        }
        if (this.myServerUrl == null) {
            DebugLog.logSevere("serverUrl is null");
            return null;
        }
        // Stops before any request: unless short queries are allowed for this text, a query of two
        // characters or fewer, such as "ab", gets an empty cursor.
        if (!TextUtil.Companion.isShortQueryAllowed(query) && query.length() <= 2) {
            return matrixCursor;
        }
        // Asks for at most 20 results in "full_search" mode with the lazily read language.
        String url = LocationServer.geti().composeLocationSearchUrl(this.myServerUrl, query, this.myLanguage, 20, "full_search");
        JSONArray jsonArray = null;
        Exception error = null;
        boolean isConnected = false;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            // Errors are checked in order, and each later step runs only while error is still
            // null: first the access lock, then connectivity, then the HTTP call.
            if (InternetAccessLock.isLocked()) {
                RsError lockError = new RsError("internetAccessLocked", "No connection");
                lockError.setInternalMessage("InternetAccessLock");
                error = lockError;
            }
            if (error == null) {
                isConnected = NetworkMonitor.INSTANCE.isConnected();
                if (!isConnected) {
                    error = new RsError("noConnection", "No connection");
                }
            }
            if (error == null) {
                DebugLog.logDebug("LocationSuggestionProvider.query(): urlString=" + url);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                TimeUnit timeUnit = TimeUnit.SECONDS;
                // Allows two seconds to connect and five seconds for writing and for the whole
                // call, so a slow server ends in an IOException caught below.
                builder.connectTimeout(2L, timeUnit).writeTimeout(5L, timeUnit).callTimeout(5L, timeUnit);
                OkHttpClient client = builder.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url);
                Response response = client.newCall(requestBuilder.build()).execute();
                if (response == null) {
                    DebugLog.logDebug("LocationSuggestionProvider.query(): response null!");
                    error = new Exception("response null!");
                } else {
                    DebugLog.logDebug(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", Integer.valueOf(response.code()), Boolean.valueOf(response.isSuccessful())));
                    // Any non-2xx status becomes an RsError carrying the code, for example "Http
                    // error 503".
                    if (!response.isSuccessful()) {
                        error = new RsError("httpError", "Http error " + response.code());
                    } else {
                        // The whole body is read into memory before parsing, so the streams can be
                        // closed in the finally block either way.
                        inputStream = new BufferedInputStream(response.body().byteStream());
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        copy(inputStream, byteArrayOutputStream);
                        byte[] bytes = byteArrayOutputStream.toByteArray();
                        DebugLog.logDebug(String.format("LocationSuggestionProvider.query(): response bytes read %d", Integer.valueOf(bytes.length)));
                        try {
                            // A body that is not a JSON array is stored as the error instead of
                            // being thrown.
                            jsonArray = new JSONArray(new String(bytes, "UTF-8"));
                        } catch (Exception e) {
                            error = e;
                        }
                    }
                }
            }
        } catch (IOException e) {
            error = e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Without a TV authority, an error yields one row whose intent data is "error".
        // isConnected stays false when the access lock failed, because the connectivity check was
        // skipped, so that case also shows "Network not available".
        if (error != null) {
            if (isTv) {
                return matrixCursor;
            }
            String networkError = LocaleStrings.translate("Network error");
            matrixCursor.addRow(new Object[]{"0", !isConnected ? LocaleStrings.translate("Network not available") : networkError, "", "error", Integer.valueOf(R.drawable.ic_action_about), Integer.valueOf(R.drawable.ic_yowindow_card), "application/mime"});
            return matrixCursor;
        } else if (jsonArray.length() == 0) {
            if (isTv) {
                return matrixCursor;
            }
            matrixCursor.addRow(new Object[]{"0", LocaleStrings.formatString("Nothing was found for \"{0}\"", query), "", "error", Integer.valueOf(R.drawable.ic_action_about), Integer.valueOf(R.drawable.ic_yowindow_card), "application/mime"});
            return matrixCursor;
        } else {
            try {
                int length = jsonArray.length();
                int i = 0;
                while (i < length) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    // The row id comes from "geoname_id", which also goes into the title when
                    // Flags.enabled is set, for example Paris "2988507".
                    String id = jsonObject.getString("geoname_id");
                    String name = jsonObject.getString("name");
                    if (Flags.enabled) {
                        name = name + " \"" + id + "\"";
                    }
                    String value = jsonObject.getString("value");
                    int indexOf = value.indexOf(", ");
                    // The subtitle is the text after the first ", " in "value": "Paris,
                    // Ile-de-France, France" gives "Ile-de-France, France", and a value without a
                    // comma gives "".
                    String subtitle = indexOf != -1 ? value.substring(indexOf + 2) : "";
                    // The full JSON object is stored as the intent data, so a selected suggestion
                    // carries all its fields.
                    matrixCursor.addRow(new Object[]{id, name, subtitle, JsonUtil.toJsonString(jsonObject), Integer.valueOf(R.drawable.ic_empty), Integer.valueOf(R.drawable.ic_yowindow_card), "application/mime"});
                    i++;
                }
                return matrixCursor;
            } catch (JSONException e) {
                DebugLog.logException(e);
                return matrixCursor;
            }
        }
    }

    @Override // android.content.ContentProvider
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // Updates are not supported; zero rows are reported.
        return 0;
    }
}
