/*
 * Describes one forecast cell: setters store the texts, visibility flags and sizes, and
 * getRemoteViews inflates layoutId and fills it in. The day name is set first, then
 * bindSharedViews draws the background, the temperature and the icon, and a click intent is
 * attached if one was given. bindSharedViews is protected, and its showBackground argument lets a
 * caller pass the highlight flag explicitly. The colors, alpha, tint and layout come from fields
 * of ForecastCell, and text colors combine textColor with a percent alpha.
 */
package yo.widget.forecast.remote;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.WidgetIconHelper;
import yo.widget.remote.RemoteViewsHelper;

/**
 * One day of the forecast row: its date, temperature and weather icon over a tinted background; a
 * click selects the day.
 */
public class DayCell extends ForecastCell {
    /**
     * Cells narrower than this many dp get the small text sizes.
     */
    protected int threshold = 50;
    /**
     * Drawable for the cell's background, tinted and faded in bindSharedViews.
     */
    public int backgroundRes = R.drawable.widget_rect_background;
    /**
     * An icon offset from the default icon, as WeatherIconPicker picks it.
     */
    public int iconResId = -1;
    public String iconName;
    protected String dateText;
    protected String temperatureText;
    protected boolean iconVisible;
    protected boolean temperatureVisible = true;
    /**
     * The highlighted (today) cell draws its background in backgroundColor.
     */
    protected boolean showBackground;
    protected boolean selected;
    protected PendingIntent clickIntent;
    protected int cellWidth;
    protected int height;
    protected int padding;
    protected int textSize;
    protected int temperatureTextSize = 14;
    protected String sourceId;
    protected String condition;
    /**
     * Text alpha in percent; -1 keeps the text opaque.
     */
    private int textAlpha = -1;

    public void setHeight(int height) {
        this.height = height;
    }

    public void setAlpha(int percent) {
        textAlpha = percent;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setBackgroundColor(int color) {
        // Writes the backgroundColor field inherited from ForecastCell.
        backgroundColor = color;
    }

    public void setHighlighted(boolean value) {
        showBackground = value;
    }

    public void setTextSize(int sizeSp) {
        textSize = sizeSp;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public void setDate(String text) {
        dateText = text;
    }

    public void setCondition(String text) {
        condition = text;
    }

    /**
     * Without weather the temperature and the icon are hidden.
     */
    public void setTemperatureVisible(boolean value) {
        temperatureVisible = value;
        // Hiding the temperature also hides the icon; because setTemperature copies this flag into
        // iconVisible, the icon stays hidden whichever of the two is called first.
        if (!value) iconVisible = false;
    }

    public void setTemperature(String text) {
        temperatureText = text;
        // The icon is only shown together with a temperature text.
        iconVisible = temperatureVisible;
    }

    public void setExtraDay(PendingIntent intent) {
        clickIntent = intent;
    }

    public void setCellWidth(int width) {
        cellWidth = width;
    }

    protected void applyTextStyle(RemoteViews remoteViews, int viewId) {
        // The percent alpha replaces textColor's own alpha byte: 40% gives round(255 * 0.4) = 102,
        // and -1 gives 255.
        int alpha = textAlpha < 0 ? 255 : Math.round(255 * textAlpha / 100f);
        remoteViews.setTextColor(viewId, (alpha << 24) | (textColor & 0xFFFFFF));
    }

    /**
     * The background, the temperature and the icon, which the day and today layouts share.
     */
    protected void bindSharedViews(RemoteViews remoteViews, boolean showBackground) {
        // The background is drawn when the cell is highlighted or its alpha exceeds 0.02;
        // otherwise it is INVISIBLE, so the cell keeps its size.
        boolean hasBackground = showBackground || alpha > 0.02f;
        remoteViews.setViewVisibility(R.id.day, hasBackground ? View.VISIBLE : View.INVISIBLE);
        if (hasBackground) {
            remoteViews.setImageViewResource(R.id.day, backgroundRes);
            // A fractional alpha becomes a 0 to 255 value, for example 0.4 gives 102.
            RemoteViewsHelper.setAlpha(remoteViews, R.id.day, Math.round(255 * alpha));
            // The tint is forced opaque; the fading comes only from the alpha above.
            RemoteViewsHelper.setColorFilter(remoteViews, R.id.day, 0xFF000000 | tintColor);
        }
        // A temperature is shown only when it is enabled and a text has been set.
        boolean hasTemperature = temperatureVisible && temperatureText != null;
        remoteViews.setViewVisibility(R.id.day_temperature, hasTemperature ? View.VISIBLE : View.INVISIBLE);
        if (hasTemperature) {
            remoteViews.setTextViewText(R.id.day_temperature, temperatureText);
            applyTextStyle(remoteViews, R.id.day_temperature);
        }
        remoteViews.setViewVisibility(R.id.day_weather_icon, iconVisible ? View.VISIBLE : View.INVISIBLE);
        if (iconVisible) {
            WidgetIconHelper helper = WidgetIconHelper.INSTANCE;
            // The icon resource is the default icon id plus the picker's offset.
            helper.setIconImage(remoteViews, R.id.day_weather_icon, iconName, helper.getDefaultIconResId() + iconResId);
        }
    }

    @Override
    public RemoteViews getRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        remoteViews.setTextViewText(R.id.day_name, dateText);
        applyTextStyle(remoteViews, R.id.day_name);
        // The day layout passes its own highlight flag.
        bindSharedViews(remoteViews, showBackground);
        // Without an intent, the cell has no click handler.
        if (clickIntent != null) {
            remoteViews.setOnClickPendingIntent(R.id.day_container, clickIntent);
        }
        return remoteViews;
    }
}
