/*
 * Builds the ongoing notification from static state. init keeps the application context and makes
 * the channel, start creates one NotificationMoment that selects the home location and hooks the
 * caller's listener to its moment model, and buildNotification reads that model. Until start has
 * run, or while there is no weather, the notification holds only the app name. Otherwise it gets a
 * custom themed view with temperature, place, description, icon and, optionally, a forecast bar.
 */
package yo.notification.forecast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;
import rs.lib.mp.time.Clock;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import util.NotificationChannels;
import yo.activity.ProxyIntents;
import yo.app.R;
import yo.host.options.NotificationOptions;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.notification.NotificationTheme;
import yo.widget.WidgetIconHelper;
import yo.widget.remote.RemoteViewsHelper;

/**
 * The ongoing notification's content: the home location's current weather (temperature, icon,
 * sky) and, when the forecast notification is on, the day's forecast as a time bar. It follows
 * the home location once started; before that it shows the app's name.
 */
public final class ForecastNotifier {
    public static final String CHANNEL_ID = "ongoing";
    /**
     * Posting again under the same id replaces the notification instead of adding a new one.
     */
    public static final int NOTIFICATION_ID = 1;
    private static Context context;
    private static NotificationMoment moment;
    private static final WeatherIconPicker iconPicker = new WeatherIconPicker();

    private ForecastNotifier() {
    }

    public static void init(Context context) {
        // Only the application context is stored, since this static field outlives any activity.
        ForecastNotifier.context = context.getApplicationContext();
        NotificationChannels.createChannel(ForecastNotifier.context, CHANNEL_ID, context.getString(R.string.app_name),
                "", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Follows the home location; the listener hears each change of its weather and moment.
     */
    public static void start(EventListener<Event> listener) {
        // Later calls are ignored, so only the first caller's listener is hooked.
        if (moment != null) return;
        moment = new NotificationMoment();
        moment.getLocation().select("#home");
        moment.getMomentModel().onChange.addListener(listener);
    }

    public static Notification buildNotification(Context context) {
        // The channel is made here too, so a build that comes before init still has one.
        NotificationChannels.createChannel(context, CHANNEL_ID, context.getString(R.string.app_name), "", NotificationManager.IMPORTANCE_LOW);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_yowindow)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentTitle(context.getString(R.string.app_name));
        Intent intent = ProxyIntents.createMainProxyIntent(context);
        intent.putExtra("locationId", "#home");
        // Request code 30 keeps this pending intent apart from the time bar's cells, which use 40
        // plus their index.
        builder.setContentIntent(PendingIntent.getActivity(context, 30, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        MomentModel model = moment == null ? null : moment.getMomentModel();
        // Without a started moment or loaded weather, only the app name is shown.
        if (model == null || !model.weather.hasWeather) {
            return builder.build();
        }

        CurrentWeather weather = model.weather;
        LocationInfo info = moment.getLocation().getSelectedInfo();
        String name = info == null ? "" : info.getNameOrServerName();
        String temperature = TemperatureFormatter.format(weather, false, true);
        String description = TemperatureFormatter.describe(weather);
        builder.setContentTitle(temperature + "  " + name);
        builder.setContentText(description);

        NotificationTheme theme = NotificationTheme.from(NotificationOptions.getTheme());
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ongoing_notification);
        if (theme.backgroundColor != null) {
            RemoteViewsHelper.setBackgroundColor(views, R.id.background, theme.backgroundColor);
        }
        setText(views, R.id.temperature, temperature, theme.topColor);
        setText(views, R.id.location_name, name, theme.topColor);
        setText(views, R.id.description, description, theme.bottomColor);
        // -1 means no icon fits; any other value is an offset from the default icon resource id,
        // so the icon resources have to follow that id in order.
        int icon = iconPicker.pickForDayTime(weather, model.isNight());
        views.setViewVisibility(R.id.weather_icon, icon == -1 ? View.INVISIBLE : View.VISIBLE);
        if (icon != -1) {
            views.setImageViewResource(R.id.weather_icon, WidgetIconHelper.INSTANCE.getDefaultIconResId() + icon);
        }
        // Hidden first, so the bar stays hidden whenever the forecast option is off.
        views.setViewVisibility(R.id.timeBar_row, View.GONE);
        if (NotificationOptions.isForecastEnabled()) {
            addTimeBar(context, views, theme);
        }
        builder.setCustomContentView(views);
        return builder.build();
    }

    private static void addTimeBar(Context context, RemoteViews views, NotificationTheme theme) {
        ForecastTimeBarStyle style = new ForecastTimeBarStyle();
        style.layoutId = R.layout.forecast_notification_time_cell;
        style.textColor = theme.topColor;
        // The alpha byte is forced to full, so the accent is opaque.
        style.accentColor = 0xFF000000 | yo.notification.style.NotificationColors.primaryColor;
        style.fontName = "color";
        // moment is non-null here, because buildNotification returns early when it is null.
        ForecastTimeBarView bar = new ForecastTimeBarView(context, moment.getMomentModel().moment, moment.getLocation(), style,
                (index, wantActivity, info, time) -> {
                    // A time of 0 opens the location without a time; any other time is passed
                    // formatted in GMT.
                    Intent intent = ProxyIntents.createLocationIntent(context, "#home", null, time == 0 ? null : Clock.formatGmt(time));
                    return PendingIntent.getActivity(context, 40 + index, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                });
        views.setViewVisibility(R.id.timeBar_row, View.VISIBLE);
        bar.update(views);
    }

    private static void setText(RemoteViews views, int viewId, String text, Integer color) {
        views.setTextViewText(viewId, text);
        // A null color, as the "default" theme gives, leaves the layout's own text color.
        if (color != null) views.setTextColor(viewId, color);
    }
}
