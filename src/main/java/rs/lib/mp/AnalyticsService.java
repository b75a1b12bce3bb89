package rs.lib.mp;

import android.app.Activity;

import java.util.Map;

/**
 * Defines the API for an analytics service class.
 */
public interface AnalyticsService {
    /**
     * Named with a 2 suffix to stay apart from the Analytics2 static methods.
     */
    void logEvent2(String name, Map<String, String> map);

    void setUserProperty2(String key, String value);

    void trackScreen(Activity activity, String screenName);
}
