/*
 * Decides once per local day whether to warn about rain, hail or thunder at the home location, and
 * posts or withdraws a notification. start() subscribes to option changes and home-location
 * events, and updateControllerState then sets up or tears down a morning alarm and a screen-on
 * receiver. Both triggers go through startRainCheck, which checks that the controller is started,
 * a fixed home exists, a check is due, the hour is allowed and nothing is running, and only then
 * enqueues a WorkManager chain. checkForRain merges current weather with today's forecast
 * intervals into ForecastSlots, posts the notification when rain is found, and always stamps the
 * check time and schedules the next alarm. The flags started, running and testMode, the lazily
 * created LocationSelector and the "last_rain_check_gmt" option are shared by these paths.
 */
package yo.notification.rain;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.core.SystemContext;
import util.AlarmHelper;
import util.NotificationChannels;
import app.event.Signal;
import app.weather.current.CurrentWeather;
import app.weather.current.ForecastInterval;
import lib.core.weather.model.entity.sky.Precipitation;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.mp.Analytics2;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.RsError;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.util.SystemUtils;
import rs.lib.util.IconNameResolver;

import yo.activity.ProxyIntents;
import yo.app.R;
import yo.host.HostManager;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.options.GeneralOptions;
import yo.host.options.NotificationOptions;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationFlags2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.notification.NotificationTheme;
import yo.widget.remote.RemoteViewsHelper;

/**
 * startRainCheck, onAutomaticCheckAlarm and scheduleNextCheck return early until start() has set
 * started, and test() throws instead.
 */
public class RainNotificationController {
   private final static String TAG = "RainNotificationController";
   private final Context context;
   private boolean started;
   /**
    * Every option change re-runs updateControllerState, which does nothing when the controller is
    * already in the state the rain option asks for.
    */
   private EventListener<Event> settingsListener = new EventListener<Event>() {
      public void onEvent(Event event) {
         RainNotificationController.this.onSettingsChanged(event);
      }
   };
   /**
    * Attached to the selector's forecast updates in getLocationController. While testMode is set,
    * those updates do not call checkForecastChanged, which could otherwise cancel the
    * notification.
    */
   private EventListener forecastListener = new EventListener() {
      public void onEvent(Object value) {
         DebugLog.logTagged(TAG, "onForecastChanged");
         if (!RainNotificationController.this.testMode) {
            RainNotificationController.this.checkForecastChanged();
         }
      }
   };
   /**
    * Reacts only to location events whose delta has the home flag, and only while a fixed home
    * exists. The first time a fixed home shows up after start() found none, its id is recorded and
    * the first alarm is scheduled. Later home changes only recheck the forecast.
    */
   private EventListener<Event> rainListener = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
         LocationManager2 locationManager;

         if (!hasLocationId()) return;

         // The event must be a DeltaEvent carrying a LocationFlags2 delta, or the casts throw
         // ClassCastException.
         if (!((LocationFlags2)((DeltaEvent)event).delta).home) return;

         checkForecastChanged();

         locationManager = locationInfo;
         if (lastLocationId == null && locationManager.getFixedHomeId() != null) {
            lastLocationId = locationManager.getFixedHomeId();
            scheduleNextCheck();
         }
      }
   };
   private RemoteConfigController settings = HostManager.getInstance().getStateManager();
   /**
    * Source of the home ids: getFixedHomeId gates checks, and getHomeId picks the LocationInfo
    * used for time zones and names.
    */
   private LocationManager2 locationInfo = HostManager.getInstance().getModel().getLocationModel();
   public Signal<Boolean> enabledChanged = new Signal<>();
   private boolean testMode = false;
   private BroadcastReceiver screenReceiver;
   /**
    * Holds the fixed home id seen by start(). It is used only to detect the first fix in
    * rainListener.
    */
   private String lastLocationId;
   /**
    * Created on first use by getLocationController and kept for the controller's lifetime.
    */
   private LocationSelector location;
   /**
    * Changed only through setRunning. While it is true, startRainCheck will not enqueue another
    * check.
    */
   private boolean running;
   private boolean silenceOverride = false;
   /**
    * Used by checkForRain to clear testMode 5 seconds after a test check.
    */
   private Handler handler;

   public RainNotificationController(Context context) {
      this.context = context;
      handler = SystemContext.requireInstance().getHandler();
   }

   /**
    * Thunder wins over hail, and hail wins over rain. buildDescription uses these short names for
    * the secondary slots.
    */
   private String getConditionName(CurrentWeather currentWeather) {
      if (currentWeather.sky.thunder.isActive()) {
         return LocaleStrings.translate("Thunderstorm");
      } else if (currentWeather.sky.precipitation.isHail()) {
         return LocaleStrings.translate("Hail");
      }
      return LocaleStrings.translate("Rain");
   }

   private boolean hasLocationId() {
      if (locationInfo.getFixedHomeId() == null) {
         return false;
      }
      return true;
   }

   private void clearTestMode() {
      this.testMode = false;
   }

   private void onSettingsChanged(Event event) {
      this.updateControllerState();
   }

   private void onScreenOn() {
      DebugLog.logTagged(TAG, "onScreenOn:");
      startRainCheck("screenOn");
   }

   /**
    * The gates run in a fixed order: TV logging, started, fixed home, first-run seeding,
    * once-a-day, silence hours, running. Only a call that passes all of them cancels the pending
    * update and enqueues a check.
    */
   private void startRainCheck(String reason) {

      assertNotTv();
      if (!started) return;

      if (!hasLocationId()) {
         return;
      }


      // the rain check runs no more than once a day
      boolean isRainCheckDue = isRainCheckDue();
      long lastRainCheckGmt = GeneralOptions.getLongOption("last_rain_check_gmt", 0);
      // A zero stamp means no check has ever run, so the current time is stored and nothing is
      // checked. Example: a screen-on at 10:00 on day 1 only seeds the stamp, and a screen-on at
      // 07:00 on day 2 is the first that is due and inside the allowed hours.
      if (lastRainCheckGmt == 0) {
         GeneralOptions.putLongOption("last_rain_check_gmt", System.currentTimeMillis());
         return;
      }
      if (!isRainCheckDue) {
         DebugLog.logFormat(TAG, "onStartRainCheck: rain check already performed today");
         return;
      }

      // respect silence hours
      if (isSilenceHours()) {
         DebugLog.logFormat(TAG, "Rain checks NOT allowed during silence hours");
         return;
      }

      // if already running, just return
      if (running) {
         DebugLog.logFormat(TAG, "onStartRainCheck: already running");
         return;
      }

      // cancel weather update if it was scheduled
      WeatherUpdateWorker.cancel(context);

      enqueueRainCheck(1000, reason);
   }

   private void registerScreenReceiver() {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(Intent.ACTION_SCREEN_ON);
      screenReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            onScreenOn();
         }
      };
      context.registerReceiver(screenReceiver, intentFilter);
   }

   /**
    * Only records a non-fatal exception on leanback devices. It does not stop the caller.
    */
   private void assertNotTv()
   {
      if (DeviceProfile.isLeanback) Crashlytics.instance.logException(new IllegalStateException("Rain notification NOT allowed on TV"));
   }

   /**
    * Picks a local time between 09:00 and 11:00. Today is chosen only if a check is due and the
    * local hour is before 9; otherwise tomorrow is chosen (plus 86,400,000 ms). Up to 7,200,000 ms
    * of random jitter is added. Example: at 07:30 with no check today and a random value of 0.5,
    * the target is 09:00 + 3,600,000 ms = 10:00 local. At 09:30, or after today's check, the
    * target is tomorrow between 09:00 and 11:00.
    */
   private final void scheduleAutomaticCheck() {

      long timezoneOffset = getTimezoneOffset();
      long overTime = Clock.getHour(timezoneOffset);
      long dayTimeStamp = isRainCheckDue() && overTime < 9 ? timezoneOffset : 86400000L + timezoneOffset;
      long checkTimestamp = Clock.atHour(dayTimeStamp, 9.0f) + (long) (Math.random() * 2.0 * 3.6E06);

      // The target is computed in the location's local time base and must be turned into GMT
      // before the alarm is set.
      long alarmTimestamp = Clock.localToGmt(checkTimestamp, getLocation().getTimeZoneOffset());

      DebugLog.logFormat(TAG, "scheduleAutomaticCheck: %s", String.format("%s %s", Clock.formatTime(timezoneOffset), Clock.formatTime(checkTimestamp)));
      // The same PendingIntent (request code 40) is rebuilt on every call, which is what
      // cancelAutomaticCheck relies on to find and cancel it.
      PendingIntent pendingIntent = createCheckAlarmIntent(context);
      AlarmHelper.setAlarm(context, alarmTimestamp, pendingIntent);
   }

   /**
    * Only before local noon: sets a non-waking RTC alarm at today's local 12:00, converted to GMT,
    * that fires CancelNotificationReceiver. Example: a notification shown at 09:40 is scheduled to
    * go away at 12:00. After noon no cancel alarm is set.
    */
   private void scheduleNotificationCancel() {
      if (Clock.getHour(getTimezoneOffset()) < 12) {
         AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
         Intent intent = new Intent(context, CancelNotificationReceiver.class);
         PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 35, intent, PendingIntent.FLAG_UPDATE_CURRENT);

         long cancelTime = getCancelTime();
         cancelTime = Clock.localToGmt(cancelTime, getLocation().getTimeZoneOffset());

         if (Flags.enabled) {
            DebugLog.logTagged(TAG, "scheduleNotificationCancel: after " + Clock.formatDuration(cancelTime - System.currentTimeMillis()));
         }

         alarmManager.set(AlarmManager.RTC, cancelTime, pendingIntent);
      }
   }

   /**
    * Notification id 32 is fixed, so each call replaces the previous rain notification. The custom
    * RemoteViews layout carries the theme colors and icons. Title and text are also set on the
    * builder for surfaces that do not show the custom layout.
    */
   private void showNotification(String title, String text, int iconResourceId) {
      DebugLog.logFormattedTagged(TAG, "showNotification: %s, %s", title, text);
      Context context = SystemContext.requireInstance().getContext();
      NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
      String channelId = "warnings";

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
      builder.setCategory("recommendation");
      builder.setPriority(NotificationCompat.PRIORITY_HIGH);
      builder.setAutoCancel(true);

      // Create a notification channel
      String channelTitle = LocaleStrings.translate("Umbrella reminder");
      String channelDescription = LocaleStrings.translate("Rain warning in the morning");
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannels.createChannel(context, channelId, channelTitle, channelDescription, importance);

      builder.setGroup(channelId);

      // Set the icon for the notification
      builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp);

      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.rain_notification);
      NotificationTheme theme = NotificationTheme.from(NotificationOptions.getTheme());
      Integer color = theme.backgroundColor;

      // Each theme color is applied only when non-null; otherwise the layout's own colors stay.
      if (color != null) {
         RemoteViewsHelper.setBackgroundColor(remoteViews, R.id.background, color);
      }

      remoteViews.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed);
      remoteViews.setImageViewResource(R.id.weather_icon, iconResourceId);
      remoteViews.setTextViewText(R.id.top, title);
      color = theme.topColor;
      if (color != null) {
         remoteViews.setTextColor(R.id.top, color);
      }

      Intent intent = ProxyIntents.createMainProxyIntent(context);
      intent.addCategory("rain_notification");
      // Tapping opens the main screen through the proxy intent. FLAG_UPDATE_CURRENT with request
      // code 34 refreshes the locationId extra on an existing PendingIntent.
      intent.putExtra("locationId", locationInfo.getHomeId());

      PendingIntent pendingIntent = PendingIntent.getActivity(context, 34, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      builder.setContentIntent(pendingIntent);

      // An empty text leaves the bottom line as defined in the layout.
      if (!TextUtils.isEmpty(text)) {
         remoteViews.setTextViewText(R.id.bottom, text);
         color = theme.bottomColor;
         if (color != null) {
            remoteViews.setTextColor(R.id.bottom, color);
         }
      }

      // Set the remote view to be inflated as the notification content
      builder.setContent(remoteViews);

      // Also set the title and text content directly
      builder.setContentTitle(title);
      builder.setContentText(text);

      // Build and notify
      notificationManager.notify(32, builder.build());

      Analytics2.logEvent("morning_rain_notification", null);
   }

   /**
    * The title comes from buildDescription. The text joins up to three parts with ". ": a
    * time-of-day phrase, the morning entry's chance, and the location name. Example: chance 0.63
    * with a single evening slot gives "In the evening. Chance 63%. " followed by the name.
    */
   private void showRainForecast(ForecastSlots rain) {
      DebugLog.logTagged(TAG, "showNotification");
      String title = buildDescription(rain);
      StringBuilder descriptionBuilder = new StringBuilder();
      int singleTimeOfDay = -1;
      // findRainForecast writes times at the index from getTimeOfDayIndex, so the loop looks at
      // every slot when searching for a single time of day.
      for (int i = 0; i < rain.times.length; i++) {
         if (rain.times[i] == 0) continue;
         if (singleTimeOfDay == -1) {
            singleTimeOfDay = i;
            continue;
         }
         // If a second non-zero slot appears after a first one at index 0 or 1, the time of day is
         // dropped. If the first hit was at index 2 or later, the first one is kept.
         if (singleTimeOfDay == 0 || singleTimeOfDay == 1) {
            singleTimeOfDay = -1;
            break;
         }
      }
      // Example: times set in slots 2 and 3 keep slot 2, giving "In the evening". Times in slots 0
      // and 2 clear the choice, so no time phrase is written.
      if (singleTimeOfDay != -1) {
         descriptionBuilder.append(describeTimeOfDay(rain.times[singleTimeOfDay]));
      }
      // checkForRain calls this only when a morning entry exists, so morning is non-null here.
      CurrentWeather morning = rain.getMorningEntry();
      Precipitation precipitation = morning.sky.precipitation;
      float chance = precipitation.chance;
      // A NaN chance leaves out the chance part. Otherwise 0..1 is rounded to a whole percent.
      if (!Float.isNaN(chance)) {
         int chanceI = Math.round(100*chance);
         DebugLog.logFormat(TAG, "showNotification: prob=%d", chanceI);
         if (descriptionBuilder.length() > 0) {
            descriptionBuilder.append(". ");
         }
         descriptionBuilder.append(LocaleStrings.formatString("Chance {0}%", Integer.toString(chanceI)));
      }

      if (descriptionBuilder.length() > 0) {
         descriptionBuilder.append(". ");
      }
      descriptionBuilder.append(getLocation().getNameOrServerName());
      int iconResId = getIconResource(morning);
      showNotification(title, descriptionBuilder.toString(), iconResId);

   }

   /**
    * Safe to call twice: the null field makes a second call return without unregistering again.
    */
   private void unregisterScreenReceiver() {
      BroadcastReceiver receiver = this.screenReceiver;
      if (receiver == null) {
         return;
      }
      context.unregisterReceiver(receiver);
      this.screenReceiver = null;
   }

   /**
    * screenReceiver doubles as the "set up" marker. When the option is off, the notification is
    * always cancelled, but the alarm, the pending worker and the receiver are torn down only if
    * setup happened. When the option is on and setup is missing, the alarm is scheduled only if a
    * fixed home exists (otherwise rainListener does it later) and the receiver is registered.
    */
   private void updateControllerState() {
      boolean isEnabled = NotificationOptions.isRainEnabled();
      DebugLog.logFormattedTagged(TAG, "updateControllerState: enabled=%b",isEnabled);

      if (!isEnabled) {
         cancelNotification();
         if (screenReceiver == null) return;

         cancelAutomaticCheck();

         WeatherUpdateWorker.cancel(context);

         unregisterScreenReceiver();
         return;
      }
      if (screenReceiver != null) return;

      // ready to schedule
      if (hasLocationId()) {
         scheduleNextCheck();
      }
      registerScreenReceiver();

   }

   /**
    * The explicit package and fixed request code 40 make this intent match the same alarm each
    * time it is rebuilt.
    */
   private static PendingIntent createCheckAlarmIntent(Context context) {
      Intent intent = new Intent(context, CheckAlarmReceiver.class);
      intent.setPackage(context.getPackageName());
      return PendingIntent.getBroadcast(context, 40, intent, PendingIntent.FLAG_UPDATE_CURRENT);
   }

   /**
    * Cancels through the same receiver that the noon alarm targets, with the action "cancel" set
    * here.
    */
   private void cancelNotification() {
      DebugLog.logFormat(TAG, "cancelNotification");
      Intent intent = new Intent(context, CancelNotificationReceiver.class);
      intent.setAction("cancel");

      context.sendBroadcast(intent);
   }

   private void cancelAutomaticCheck() {
      PendingIntent pendingIntent = createCheckAlarmIntent(context);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(pendingIntent);
   }

   /**
    * Stamping now makes isRainCheckDue false for the rest of the local day, so the
    * scheduleNextCheck that follows targets tomorrow between 09:00 and 11:00.
    */
   private void finishRainCheck() {
      DebugLog.logFormat(TAG, "doAfterRainCheckFinished");
      GeneralOptions.putLongOption("last_rain_check_gmt", System.currentTimeMillis());
      scheduleNextCheck();
   }

   /**
    * An empty slot always takes the new weather. An occupied slot is replaced when the new chance
    * is NaN, or when both chances are known and the new one is higher. Examples: 0.3 then 0.5 is
    * replaced; 0.3 then 0.1 is kept; NaN then 0.9 is kept.
    */
   private void putIfBetter(ForecastSlots slots, int index, CurrentWeather weather) {
      float probability = weather.sky.precipitation.chance;
      CurrentWeather existing = slots.entries[index];
      if (existing == null) {
         slots.entries[index] = weather;
      } else {
         float oldProbability = existing.sky.precipitation.chance;
         if (Float.isNaN(probability)) {
            slots.entries[index] = weather;
         } else if (!Float.isNaN(oldProbability) && probability > oldProbability) {
            slots.entries[index] = weather;
         }

      }
   }

   /**
    * Without forecast intervals the current-weather result is returned as is, with no error set.
    * Otherwise current rainy weather replaces the forecast's morning entry and its icon slot when
    * the chances cannot be compared or the forecast's chance is lower. Example: current 0.6
    * against forecast 0.4 uses the current weather, and against forecast 0.7 it keeps the
    * forecast.
    */
   private ForecastSlots findRain() {
      ForecastSlots slots = findCurrentRain();
      LocationSelector controller = getLocationController();
      if (!controller.observer.forecastTasks.getHasIntervals()) {
         return slots;
      }
      ForecastSlots forecastSlots = findRainForecast();
      if (slots.getMorningEntry() != null) {
         int slotIndex = ForecastSlots.getIconIndex(slots.getMorningEntry());
         CurrentWeather slotWeather = forecastSlots.entries[slotIndex];
         float currentProb = slots.getMorningEntry().sky.precipitation.chance;

         boolean needPositionWeatherInserting = false;
         float forecastProb;
         if (slotWeather == null) {
            forecastProb = Float.NaN;
         } else {
            forecastProb = slotWeather.sky.precipitation.chance;
         }

         if (!Float.isNaN(currentProb) && !Float.isNaN(forecastProb)) {
            if (forecastProb < currentProb) {
               needPositionWeatherInserting = true;
            }
         } else {
            needPositionWeatherInserting = true;
         }
         if (needPositionWeatherInserting) {
            forecastSlots.setMorningEntry(slots.getMorningEntry());
            forecastSlots.entries[slotIndex] = slots.getMorningEntry();
         }
         // Fills in the location's local now when no forecast interval set time slot 0, as slot
         // times are local.
         if (forecastSlots.times[0] == 0) {
            forecastSlots.updateMorningTime(getTimezoneOffset());
         }
      }
      // The error marks an empty result. checkForRain shows it only in test mode.
      if (forecastSlots.getMorningEntry() == null) {
         forecastSlots.error = new RsError("error", "rain not found");
      }
      return forecastSlots;
   }

   /**
    * Uses the current weather only when it has data and shows rain, hail or thunder. Otherwise the
    * returned slots stay empty.
    */
   private ForecastSlots findCurrentRain() {
      ForecastSlots slots = new ForecastSlots();
      LocationSelector controller = getLocationController();
      CurrentWeather w = controller.observer.currentTasks.weather;
      Precipitation precipitation = w.sky.precipitation;
      if (w.hasWeather && (precipitation.isRain() || precipitation.isHail() || w.sky.thunder.isActive())) {
         slots.setMorningEntry(w);
      }
      return slots;
   }

   /**
    * Scans from the interval containing now (index 0 if none contains it) up to, but not
    * including, the interval containing local 23.99 h today. If that end interval is not found
    * (-1), the loop does not run. Intervals without an icon slot, or with a known chance below
    * 0.2, are skipped; a NaN chance passes. Each kept interval competes for its icon slot and slot
    * 0, and its local start time is written to the time-of-day slot, with later intervals
    * overwriting earlier ones.
    */
   private ForecastSlots findRainForecast() {
      ForecastSlots slots = new ForecastSlots();
      LocationSelector controller = getLocationController();
      ForecastWeather forecast = controller.observer.forecastTasks;
      List<ForecastInterval> intervals = forecast.getForecastIntervalsValue();

      long time = Clock.now();
      // elevation holds the location's time zone offset and is used only to convert the end time
      // to GMT.
      float elevation = getLocation().getTimeZoneOffset();

      int intervalIndex = forecast.findIntervalIndex(time);
      if (intervalIndex == -1) {
         intervalIndex = 0;
      }
      long endTime  = Clock.atHour(getTimezoneOffset(), (float) 23.99);
      endTime = Clock.localToGmt(endTime, elevation);
      int endIndex = forecast.findIntervalIndex(endTime);
      int i = intervalIndex;
      for (; i < endIndex; i++) {
         ForecastInterval interval = intervals.get(i);
         CurrentWeather weather = interval.getWeather();

         int iconIndex = ForecastSlots.getIconIndex(weather);
         if (iconIndex == -1) {
            continue;
         }
         float prob = weather.sky.precipitation.chance;
         if (!(Float.isNaN(prob) || prob >= 0.2f)) {
            continue;
         }
         putIfBetter(slots, iconIndex, weather);
         putIfBetter(slots, 0, weather);
         long intervalTime = Clock.applyTimeZone(interval.getStart(), getLocation().getTimeZoneOffset());
         int index = ForecastSlots.getTimeOfDayIndex(intervalTime);
         slots.times[index] = intervalTime;
      }
      return slots;
   }

   /**
    * Local day start plus 43,200,000 ms (12 hours) is local noon. The caller converts the result
    * to GMT.
    */
   private long getCancelTime() {

      long timezoneOffset = getTimezoneOffset();
      long time = Clock.getDayStart(timezoneOffset);
      time = time + 43200000L;

      return time;
   }

   /**
    * Falls back to the "ic_yowindow" name when the picker returns -1. getIdentifier returns 0 when
    * no drawable has the built name.
    */
   private int getIconResource(CurrentWeather weather)
   {
      int id = HostManager.getInstance().getModel().getIconPicker().pickForDayTime(weather, false);
      String iconName;
      if (id != -1) {
         iconName = "weather_icons_color_large_" + IconNameResolver.instance.resolve(id);
      } else {
         iconName = "ic_yowindow";
      }

      return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
   }

   /**
    * The location's local now.
    */
   private final long getTimezoneOffset()
   {
      // Adds the home's offset in milliseconds to the GMT clock. Every Clock.getHour, atHour and
      // getDayStart call in this class is given this value, and results are turned back into GMT
      // before AlarmManager sees them.
      return Clock.now() + getLocation().getTimeOffsetMillis();
   }

   private final LocationInfo getLocation()
   {
      // Uses getHomeId, while hasLocationId tests getFixedHomeId.
      LocationInfo location = LocationInfoCollection.requireInfo(locationInfo.getHomeId());
      return location;
   }

   /**
    * Starts with the morning entry's "... expected" phrase, then appends a short condition name
    * for each other non-null slot. It skips slots holding the morning object itself, and skips
    * slot 1 when the morning and night entries are the same object. Example: thunder in the
    * morning and rain in slot 2 give "Thunderstorm expected. Rain".
    */
   private String buildDescription(ForecastSlots rain) {

      StringBuilder descriptionBuilder = new StringBuilder();
      descriptionBuilder.append(describeExpected(rain.getMorningEntry()));

      for (int i = 0; i < rain.entries.length; i++) {
         CurrentWeather w = rain.entries[i];
         if (w == null) {
            continue;
         }
         if (w == rain.getMorningEntry()) {
            continue;
         }

         if (i == 1 && rain.getMorningEntry() == rain.getNightEntry()) {
            continue;
         }

         descriptionBuilder.append(". ");
         descriptionBuilder.append(getConditionName(w));
      }

      return descriptionBuilder.toString();

   }

   private String describeExpected(CurrentWeather w)
   {
      if (w.sky.thunder.isActive()) {
         return LocaleStrings.translate("Thunderstorm expected");
      } else if (w.sky.precipitation.isHail()) {
         return LocaleStrings.translate("Hail expected");
      }
      return LocaleStrings.translate("Rain expected");

   }

   /**
    * Indices 0 to 2 map to morning, daytime and evening, and any other index maps to night.
    */
   private String describeTimeOfDay(long timestamp)
   {
      int i = ForecastSlots.getTimeOfDayIndex(timestamp);
      if (i == 0) {
         return LocaleStrings.translate("In the morning");
      } else if (i == 1) {
         return LocaleStrings.translate("During the daytime");
      } else if (i == 2) {
         return LocaleStrings.translate("In the evening");
      } else {
         return LocaleStrings.translate("At night");
      }
   }

   /**
    * Test mode is always due, and a zero stamp is never due. Otherwise the day-of-year of the last
    * check in the location's time is compared with today's local day-of-year. Example: a check at
    * 09:40 on day 150 makes 08:00 on day 151 due.
    */
   public boolean isRainCheckDue() {
      if (testMode) return true;
      long lastRainCheckGmt = GeneralOptions.getLongOption("last_rain_check_gmt", 0);
      if (lastRainCheckGmt == 0) {
         return false;
      }
      long timezoneOffset = getTimezoneOffset();
      long checkDay = Clock.dayOfYear(Clock.applyTimeZone(lastRainCheckGmt, getLocation().getTimeZoneOffset()));
      long currentDay = Clock.dayOfYear(timezoneOffset);

      return checkDay != currentDay;
   }

   public boolean isTestMode() {
      return this.testMode;
   }

   /**
    * Alarm entry point. It uses the same gates as the screen-on path, with "auto" as the reason.
    */
   public void onAutomaticCheckAlarm() {
      DebugLog.logTagged(TAG, "onAutomaticCheckAlarm:");
      assertNotTv();
      if (!started) return;

      startRainCheck("auto");
   }

   /**
    * Requires both the rain option and a started controller. Otherwise no alarm is set.
    */
   public void scheduleNextCheck() {
      assertNotTv();
      if (!NotificationOptions.isRainEnabled() || !started) return;

      scheduleAutomaticCheck();
   }

   /**
    * The weather for a check did not come: the next check is scheduled as after a check.
    */
   public void onWeatherUpdateFailed() {
      DebugLog.logTagged(TAG, "onWeatherUpdateFailed");
      scheduleNextCheck();
   }

   /**
    * startRainCheck reads this flag before enqueueing.
    */
   public void setRunning(boolean running) {
      this.running = running;
   }

   /**
    * started must be set before updateControllerState, because scheduleNextCheck returns without
    * it. The fixed home id is read before rainListener is added, so a later first fix can be told
    * apart.
    */
   public void start() {
      DebugLog.logTagged(TAG, "start");
      started = true;
      Options.getRead().onChange.addListener(settingsListener);
      // listen for a home location fix
      lastLocationId = locationInfo.getFixedHomeId();
      locationInfo.listeners.addListener(rainListener);



      updateControllerState();
   }

   /**
    * Runs only when verbose logging is on. It points the selector at the selected location, sets
    * testMode to bypass the due and silence checks, and enqueues a check directly without the
    * running gate. checkForRain later restores "#home" and clears the flag.
    */
   public void test() {
      if (!started) throw new Error("Controller NOT started");
      if (!Flags.verboseLogEnabled) {
         return;
      }

      String selectedId = this.locationInfo.getSelectedId();
      getLocationController().select(selectedId);

      testMode = true;
      WeatherUpdateWorker.cancel(context);
      enqueueRainCheck(1000, "test");

   }

   /**
    * Found or not, finishRainCheck stamps the time and schedules the next alarm. When rain is
    * found, the notification is posted and a noon cancel is scheduled first.
    */
   public void checkForRain() {
      DebugLog.logFormat(TAG, "checkForRain");
      long t = System.currentTimeMillis();
      ForecastSlots slots = findRain();
      DebugLog.logFormat(TAG, "checkForRain: find rain finished in %d ms", System.currentTimeMillis() - t);

      if (testMode && slots.error != null) {
         Toast.makeText(context, slots.error.getErrorMessage(), Toast.LENGTH_LONG).show();
      }

      if (slots == null || slots.getMorningEntry() == null) {
         DebugLog.logTagged(TAG, "checkForRain: no rain found");
         if (testMode) {
            getLocationController().select("#home");
            // testMode stays set for 5 seconds after the selector returns to "#home", so forecast
            // updates in that time still skip checkForecastChanged.
            handler.postDelayed(() -> {
               clearTestMode();
            }, 5000);
         }
         finishRainCheck();
         return;
      }
      showRainForecast(slots);
      scheduleNotificationCancel();

      if (testMode) {
         getLocationController().select("#home");
         handler.postDelayed(() -> {
            clearTestMode();
         }, 5000);
      }

      finishRainCheck();

   }

   /**
    * Can only withdraw the notification, never post one. It cancels when the recomputed slots have
    * no morning entry.
    */
   public void checkForecastChanged() {
      DebugLog.logTagged(TAG, "checkForecastChanged");

      if (!hasLocationId()) return;

      SystemUtils.processQueue();
      ForecastSlots rainSlots = findRain();
      if (rainSlots != null && rainSlots.getMorningEntry() == null) {
         DebugLog.logTagged(TAG, "checkForecastChanged: no rain found");
         cancelNotification();
      }
   }

   /**
    * Checks may run only from local 06:00 to 11:59. Example: 05:59 and 12:00 are silent, 11:59 is
    * allowed. Test mode or silenceOverride lifts this limit.
    */
   public boolean isSilenceHours() {
      if (testMode || silenceOverride) return false;

      long hour = Clock.getHour(getTimezoneOffset());
      return hour < 6 || hour >= 12;
   }

   /**
    * The chain is unique under "rain_check" with KEEP, so this request is dropped while one with
    * that name is pending. WeatherUpdateWorker waits for delay ms and a network connection,
    * retries with exponential backoff starting at 5 minutes, and gets the reason as input.
    * NotificationWorker runs only after it succeeds.
    */
   public void enqueueRainCheck(long delay, String reason) {
      DebugLog.logFormattedTagged(TAG, "enqueue: after %d sec", delay / 1000);

      WorkManager workManager = WorkManager.getInstance(context);

      Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
      Data inputData = new Data.Builder().putString("reason", reason).build();

      OneTimeWorkRequest rainCheckRequest = new OneTimeWorkRequest.Builder(WeatherUpdateWorker.class)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build();

      OneTimeWorkRequest notificationRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
            .build();

      workManager
            .beginUniqueWork("rain_check", ExistingWorkPolicy.KEEP, rainCheckRequest)
            .then(notificationRequest)
            .enqueue();
   }

   /**
    * The first call builds the selector on "#home" and attaches forecastListener, so the listener
    * is added only once. test() and checkForRain later move this same instance between locations.
    */
   public LocationSelector getLocationController() {
      SystemUtils.processQueue();

      if (this.location == null) {
         this.location = new LocationSelector(this.locationInfo, "rainNotification");
         this.location.select("#home");
         this.location.observer.forecastTasks.updatedEvent.addListener(forecastListener);
      }
      return this.location;
   }


}
