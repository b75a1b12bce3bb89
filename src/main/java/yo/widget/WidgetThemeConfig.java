package yo.widget;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.DebugLog;
import app.event.Signal;
import yo.lib.model.repository.Options;

/**
 * The look all widgets share (theme, colors, transparency, icon set, font) and the list of widgets
 * the app has, kept in the options under "widget". The configuration screen edits a clone and
 * copies the choices back; apply saves and dispatches onChange when something changed.
 */
public class WidgetThemeConfig implements Cloneable {
    private static final List<String> ICON_SETS = Arrays.asList("shape", "color", "colorBright");

    public Signal<Object> onChange = new Signal<>();
    /**
     * 0 = light, 1 = dark, 2 = dark with a hand-picked icon set, 3 = dark with bright colors.
     */
    public int themeId = 1;
    public int backgroundColor = -16639698;
    public int textColor = Color.WHITE;
    public int iconColor = Color.WHITE;
    public boolean roundedCorners = true;
    public boolean boldFont;
    public boolean showControls = true;
    private float backgroundAlpha = 0.4f;
    private String iconSetId;
    private ArrayList<WidgetInfo> widgets = new ArrayList<>();

    public float getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(float value) {
        backgroundAlpha = value;
    }

    /**
     * The icon set in use; "shape" until one is chosen.
     */
    public String getIconSetId() {
        return iconSetId == null ? "shape" : iconSetId;
    }

    public boolean hasIconSet() {
        return iconSetId != null;
    }

    public void setIconSetId(String value) {
        iconSetId = value;
    }

    public List<String> getIconSets() {
        return ICON_SETS;
    }

    public WidgetInfo getWidgetInfo(int appWidgetId) {
        for (WidgetInfo info : widgets) {
            if (info.appWidgetId == appWidgetId) return info;
        }
        return null;
    }

    /**
     * Replaces the info of the same widget id.
     */
    public void putWidgetInfo(WidgetInfo info) {
        remove(info.appWidgetId);
        widgets.add(info);
    }

    public void remove(int appWidgetId) {
        WidgetInfo info = getWidgetInfo(appWidgetId);
        if (info != null) widgets.remove(info);
    }

    public List<WidgetInfo> getWidgetInfos() {
        return widgets;
    }

    /**
     * Reads the saved config; a missing entry keeps the defaults.
     */
    public void load() {
        JSONObject json = Options.getRead().getJson().optJSONObject("widget");
        if (json == null) return;
        themeId = json.optInt("theme", themeId);
        backgroundColor = json.optInt("backgroundColor", backgroundColor);
        textColor = json.optInt("textColor", textColor);
        iconColor = json.optInt("iconColor", iconColor);
        backgroundAlpha = (float) json.optDouble("alpha", backgroundAlpha);
        iconSetId = json.has("iconSet") ? json.optString("iconSet") : null;
        roundedCorners = json.optBoolean("roundedCorners", roundedCorners);
        boldFont = json.optBoolean("boldFont", boldFont);
        showControls = json.optBoolean("showControls", showControls);
        widgets.clear();
        JSONArray array = json.optJSONArray("widgets");
        for (int i = 0; array != null && i < array.length(); i++) {
            widgets.add(WidgetInfo.fromJson(array.optJSONObject(i)));
        }
    }

    /**
     * Saves into the options and dispatches onChange, only when the config differs from the saved
     * one.
     */
    public void apply() {
        JSONObject json = new JSONObject();
        try {
            json.put("theme", themeId);
            json.put("backgroundColor", backgroundColor);
            json.put("textColor", textColor);
            json.put("iconColor", iconColor);
            json.put("alpha", (double) backgroundAlpha);
            json.putOpt("iconSet", iconSetId);
            json.put("roundedCorners", roundedCorners);
            json.put("boldFont", boldFont);
            json.put("showControls", showControls);
            JSONArray array = new JSONArray();
            for (WidgetInfo info : widgets) {
                array.put(info.toJson());
            }
            json.put("widgets", array);
            Options options = Options.getWrite();
            JSONObject old = options.getJson().optJSONObject("widget");
            if (old != null && old.toString().equals(json.toString())) return;
            options.getJson().put("widget", json);
            options.invalidate();
        } catch (JSONException e) {
            DebugLog.logThrowable(e);
            return;
        }
        onChange.dispatch(null);
    }

    /**
     * A copy with its own widget infos and no listeners.
     */
    @Override
    public Object clone() {
        try {
            WidgetThemeConfig copy = (WidgetThemeConfig) super.clone();
            copy.onChange = new Signal<>();
            copy.widgets = new ArrayList<>();
            for (WidgetInfo info : widgets) {
                copy.widgets.add(info.copy());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
