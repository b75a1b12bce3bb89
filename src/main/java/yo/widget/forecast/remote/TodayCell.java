/*
 * Renders the first day cell of the forecast row in one of two modes. The today layout shows the
 * translated "Today" label, the location name and optionally the date. The day layout mirrors a
 * normal day cell with a temperature and an icon. Both modes then bind the views shared with
 * DayCell, attach the click intent if present, and apply the background color only when the
 * background is shown. ForecastWidgetView sets the flags through the setters before getRemoteViews
 * is called.
 */
package yo.widget.forecast.remote;

import android.view.View;
import android.widget.RemoteViews;

import util.DensityUtils;
import rs.lib.mp.locale.LocaleStrings;
import yo.app.R;
import yo.widget.WidgetIconHelper;
import yo.widget.remote.RemoteViewsHelper;

public class TodayCell extends DayCell {
    private String locationName;
    private boolean showDate;
    private boolean useTodayLayout;

    private void bindTodayLayout(RemoteViews remoteViews) {
        remoteViews.setTextViewText(R.id.today_name, LocaleStrings.translate("Today"));
        remoteViews.setViewVisibility(R.id.today_name, View.VISIBLE);
        remoteViews.setTextViewText(R.id.location_name, locationName);
        // The location name is hidden when the day layout is used; in this method useTodayLayout
        // is always true.
        remoteViews.setViewVisibility(R.id.location_name, useTodayLayout ? View.VISIBLE : View.GONE);
        remoteViews.setViewVisibility(R.id.today_date, !showDate ? View.GONE : View.VISIBLE);
        if (showDate) {
            remoteViews.setTextViewText(R.id.today_date, dateText);
            applyTextStyle(remoteViews, R.id.today_date);
        }
        remoteViews.setTextColor(R.id.location_name, textColor);
        remoteViews.setTextColor(R.id.today_name, textColor);
    }

    @Override
    public RemoteViews getRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        // useTodayLayout is set from ForecastWidgetView's time row flag, so the compact day layout
        // is used whenever the time row is hidden.
        if (useTodayLayout) {
            bindTodayLayout(remoteViews);
        }
        else {
            bindDayLayout(remoteViews);
        }
        bindSharedViews(remoteViews, showBackground);

        if (clickIntent != null) {
            remoteViews.setOnClickPendingIntent(R.id.day_container, clickIntent);
        }

        // The background color goes on the day view only when showBackground is set; otherwise the
        // layout's own background stays.
        if (showBackground) RemoteViewsHelper.setBackgroundColor(remoteViews, R.id.day, backgroundColor);

        return remoteViews;
    }

    protected void bindDayLayout(RemoteViews remoteViews) {
        // Cells narrower than threshold dp get explicit text sizes for the label and temperature;
        // wider cells keep the layout's sizes.
        boolean isVerySmallCell = cellWidth < DensityUtils.dpToPxInt(context, threshold);
        remoteViews.setTextViewText(R.id.today_name, LocaleStrings.translate("Today"));
        if (isVerySmallCell) {
            RemoteViewsHelper.setTextSizeSp(remoteViews, R.id.today_name, textSize);
        }
        remoteViews.setViewVisibility(R.id.today_name, View.VISIBLE);
        applyTextStyle(remoteViews, R.id.today_name);
        remoteViews.setViewVisibility(R.id.day_name, View.GONE);
        remoteViews.setTextViewText(R.id.day_temperature, temperatureText);
        remoteViews.setTextColor(R.id.day_temperature, textColor);
        remoteViews.setViewVisibility(R.id.day_temperature, View.VISIBLE);
        if (isVerySmallCell) {
            RemoteViewsHelper.setTextSizeSp(remoteViews, R.id.day_temperature, temperatureTextSize);
        }
        int visibility = iconVisible ? View.VISIBLE : View.INVISIBLE;
        remoteViews.setViewVisibility(R.id.day_weather_icon, visibility);
        if (visibility == View.VISIBLE) {
            String iconName = this.iconName;
            WidgetIconHelper widgetIconHelper = WidgetIconHelper.INSTANCE;
            // iconResId is added as an offset to the helper's default icon resource id.
            widgetIconHelper.setIconImage(remoteViews, R.id.day_weather_icon, iconName, widgetIconHelper.getDefaultIconResId() + iconResId);
        }
    }

    public void setLocationName(String name) {
        locationName = name;
    }

    public void setShowDate(boolean value) {
        showDate = value;
    }

    public void setUseTodayLayout(boolean value) {
        useTodayLayout = value;
    }

}
