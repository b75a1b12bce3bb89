package app.core.lib.model.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's server settings, set by HostModel.initServers: the content server's URL, the location
 * server's URL, the API version, the client id and the parameters that every request carries.
 */
public class ServerConfig {
    private static final String LOCATION_INFO_PATH = "/cgi-bin/location_info/index.pl";

    public static final ServerConfig instance = new ServerConfig();
    public static String serverUrl;
    public static String locationServerUrl;
    public static String clientId;
    public static int apiVersion = 1;
    public static final Map<String, String> params = new LinkedHashMap<>();

    public static void setup(String url, String clientId) {
        serverUrl = url;
        ServerConfig.clientId = clientId;
    }

    /** A location info request on the location server; its parameters follow, each as "&name=value". */
    public StringBuilder newBuilder() {
        return new StringBuilder(locationServerUrl).append(LOCATION_INFO_PATH).append('?');
    }

    /** The parameters that end each request: the common ones, then the client id. */
    public String suffix() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            result.append('&').append(entry.getKey());
            if (entry.getValue() != null) {
                result.append('=').append(entry.getValue());
            }
        }
        if (clientId != null) {
            result.append("&cid=").append(clientId);
        }
        return result.toString();
    }

    public static String getSummary() {
        return "server=" + serverUrl + ", locationServer=" + locationServerUrl + ", apiVersion=" + apiVersion + ", params=" + params;
    }
}
