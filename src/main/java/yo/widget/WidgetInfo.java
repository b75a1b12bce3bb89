package yo.widget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One home-screen widget as the app keeps it: its id from the widget host, its kind (an index of
 * WidgetProvider.widgetTypes), the location it shows ("#home" follows the home location) and its
 * own switches. Saved in the widget theme config.
 */
public class WidgetInfo {
    public final int appWidgetId;
    public final int layoutType;
    public String locationId;
    public String name;
    private boolean showControls = true;

    public WidgetInfo(int appWidgetId, int layoutType, String locationId) {
        this.appWidgetId = appWidgetId;
        this.layoutType = layoutType;
        this.locationId = locationId;
    }

    public boolean isShowControls() {
        return showControls;
    }

    public void setShowControls(boolean value) {
        showControls = value;
    }

    /**
     * The configuration and refresh buttons are the widget's controls.
     */
    public boolean hasConfigButton() {
        return showControls;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", appWidgetId);
        json.put("type", layoutType);
        json.put("locationId", locationId);
        json.putOpt("name", name);
        json.put("showControls", showControls);
        return json;
    }

    static WidgetInfo fromJson(JSONObject json) {
        WidgetInfo info = new WidgetInfo(json.optInt("id"), json.optInt("type"), json.optString("locationId", "#home"));
        info.name = json.has("name") ? json.optString("name") : null;
        info.showControls = json.optBoolean("showControls", true);
        return info;
    }

    WidgetInfo copy() {
        WidgetInfo info = new WidgetInfo(appWidgetId, layoutType, locationId);
        info.name = name;
        info.showControls = showControls;
        return info;
    }

    @Override
    public String toString() {
        return "id=" + appWidgetId + ", type=" + layoutType + ", locationId=" + locationId;
    }
}
