/*
 * Schedules remote config downloads about once an hour and exposes typed reads of the settings.
 * Attempt and success times are saved as GMT strings in shared preferences, so the schedule
 * survives restarts. start either downloads at once when isDownloadDue says so, or arms a
 * MinuteTimer. Each task from createDownloadTask records its attempt when it starts. On success it
 * saves the time, activates the values and dispatches configChangeSignal. On any finish, once
 * start has created the timer, it schedules the next tick.
 */
package yo.host.remoteconfig;

import android.content.SharedPreferences;
import android.os.Build;

import java.util.Date;

import app.core.DebugLog;
import app.core.Platform;
import app.core.SystemContext;
import app.event.Signal;
import util.MemoryInfo;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.MinuteTimer;
import yo.host.HostManager;
import yo.host.startup.StoreConfig;
import yo.host.startup.HostModel;
import yo.host.options.GeneralOptions;

public class RemoteConfigController {
   /**
    * Minimum gap between download attempts: one hour.
    */
   static long DOWNLOAD_INTERVAL_MS = 3600000L;
   public static long CACHE_EXPIRATION_SEC;
   /**
    * When true, the hourly gap is ignored: fetches use a cache expiration of zero, downloads are
    * always due, and the next tick is 30 seconds away.
    */
   public static boolean forceFetch;
   private MinuteTimer tickTimer;
   /**
    * Lower bound, in seconds, for the user entrance timeouts read from config.
    */
   private long minTimeoutSec = 300L;
   public Signal configChangeSignal = new Signal();
   /**
    * Set when a download starts and cleared when it finishes; while it is set, start does not
    * launch a second download.
    */
   private Task2 pendingDownloadTask = null;
   private EventListener tickListener = (EventListener<Event>) event -> this.onTickEvent(event);
   public Platform configProvider;


   static {
      // The Firebase cache expiration is the interval minus five minutes: (3600000 - 300000) /
      // 1000 = 3300 seconds, floored at zero.
      CACHE_EXPIRATION_SEC = Math.max(0L, (DOWNLOAD_INTERVAL_MS - 300000L) / 1000L);
      forceFetch = false;
   }

   public RemoteConfigController(Platform configProvider) {
      this.configProvider = configProvider;
      boolean verbose;
      if(Flags.verboseLogEnabled) {
         verbose = true;
      } else {
         verbose = false;
      }

   }

   /**
    * Stores the last successful download time; commit writes synchronously.
    */
   static void saveDownloadTimestamp(long timestamp) {
      SharedPreferences.Editor editor = SystemContext.requireInstance().getPreferences().edit();
      editor.putString("remoteConfigDownloadTimestamp", Clock.formatGmt(timestamp));
      editor.commit();
   }

   private void startDownloadTask() {
      this.createDownloadTask().start();
   }

   private void tickDownload() {
      DebugLog.logDebug("RemoteConfigController.tickDownload()");
      // A task that is still pending is only reported to Crashlytics; a new download starts
      // anyway.
      if(this.pendingDownloadTask != null) {
         Crashlytics.recordException(new IllegalStateException("myPendingDownloadTask is not null"));
      }

      this.startDownloadTask();
   }

   /**
    * True once a success timestamp has been stored, whatever its age.
    */
   public static boolean isDownloadFresh() {
      return !Clock.isUnset(getLastDownloadTime());
   }

   static long getLastAttemptTime() {
      return Clock.parseTime(SystemContext.requireInstance().getPreferences().getString("remoteConfigDownloadAttemptTimestamp", (String)null));
   }

   static long getLastDownloadTime() {
      return Clock.parseTime(SystemContext.requireInstance().getPreferences().getString("remoteConfigDownloadTimestamp", (String)null));
   }

   private void onTickEvent(Event event) {
      this.tickDownload();
   }

   /**
    * Stores time 0 as the attempt timestamp; isDownloadDue and scheduleNextTick treat an attempt
    * time of 0 as no attempt recorded.
    */
   public static void resetAttemptTime() {
      saveAttemptTimestamp(0L);
   }

   /**
    * The delay runs from the last attempt, e.g. an attempt 50 minutes ago gives 10 minutes. No
    * recorded attempt falls back to a full hour, and forceFetch overrides with 30 seconds. An
    * overdue schedule (negative delay) waits one minute. tickTimer must already exist, which start
    * ensures.
    */
   private void scheduleNextTick() {
      long delay = Clock.now();
      long lastAttempt = getLastAttemptTime();
      if(lastAttempt != 0L) {
         delay = lastAttempt + DOWNLOAD_INTERVAL_MS - delay;
      } else {
         DebugLog.assertAction("RemoteConfigController.scheduleNextDownloadTick(), lastFetchTime is null");
         delay = DOWNLOAD_INTERVAL_MS;
      }

      if(forceFetch) {
         delay = 30000L;
      }

      if(delay < 0L) {
         delay = 60000L;
      }

      this.tickTimer.setDelay(delay);
      this.tickTimer.start();
      this.tickTimer.reset();
   }

   static void saveAttemptTimestamp(long timestamp) {
      SharedPreferences.Editor editor = SystemContext.requireInstance().getPreferences().edit();
      editor.putString("remoteConfigDownloadAttemptTimestamp", Clock.formatGmt(timestamp));
      editor.commit();
   }

   public void start() {
      DebugLog.logDebug("RemoteConfigController.start()");
      // The timer is created here, so start must run before anything calls scheduleNextTick.
      this.tickTimer = new MinuteTimer(3600000L, 1);
      this.tickTimer.onTick.addListener(this.tickListener);
      // The code either downloads now or waits. When it downloads now, the timer is armed
      // afterwards by onDownloadFinished.
      if(this.isDownloadDue()) {
         if(this.pendingDownloadTask != null) {
            return;
         }

         this.startDownloadTask();
      } else {
         this.scheduleNextTick();
      }

   }

   /**
    * Requires both the flag and at least psi_minimal_launch_count sessions, e.g. a minimum of 3
    * with 2 sessions gives false.
    */
   public boolean shouldShowPostSplashInterstitial() {
      boolean enabled = this.isFlagEnabled("post_splash_interstitial");
      long launchCount = GeneralOptions.getActivitySessionCount();
      long minLaunchCount = this.getLong("psi_minimal_launch_count");
      return enabled && launchCount >= minLaunchCount;
   }

   /**
    * Listeners are attached before the task is returned, and the caller must start it for this
    * bookkeeping to run. With forceFetch the cache expiration is 0, so Firebase does not serve
    * cached values.
    */
   public Task2 createDownloadTask() {
      long expiration = CACHE_EXPIRATION_SEC;
      if(forceFetch) {
         expiration = 0L;
      }

      DebugLog.logDebug("cacheExpiration=" + expiration);
      final Task2 task = this.configProvider.loadEntry(expiration);
      task.onStartSignal.addListener(new EventListener<Event>() {
         public void onEvent(Event event) {
            RemoteConfigController.this.onDownloadStarted(task);
         }
      });
      task.onFinishSignal.addListener(new EventListener<Event>() {
         public void onEvent(Event event) {
            RemoteConfigController.this.onDownloadFinished(task);
         }
      });
      return task;
   }

   /**
    * The pending reference is cleared on every finish, success or not. The next tick is scheduled
    * only once start has created the timer, so downloads run by RemoteConfigInitTask before start
    * do not schedule one.
    */
   public void onDownloadFinished(Task2 task) {
      this.pendingDownloadTask = null;
      if(task.isSuccess()) {
         this.onDownloadSuccess();
      }

      if(this.tickTimer != null) {
         this.scheduleNextTick();
      }

   }

   /**
    * Attempts less than 50 minutes (3000000 ms) apart are reported with their age in minutes,
    * unless forceFetch or verbose logging is on. The new attempt time is saved before the task is
    * marked pending.
    */
   void onDownloadStarted(Task2 task) {
      long now = Clock.now();
      long lastAttempt = getLastAttemptTime();
      if(lastAttempt != 0L) {
         long age = now - lastAttempt;
         if(age < 3000000L && !forceFetch && !Flags.verboseLogEnabled) {
            Crashlytics.setFloat("lastFetchAge", (float)age / 60000.0F);
            Crashlytics.recordException(new RuntimeException("Remote config is fetched too much frequently"));
         }
      }

      saveAttemptTimestamp(now);
      this.pendingDownloadTask = task;
   }

   public void onDownloadSuccess() {
      DebugLog.logDebug("Remote config download success");
      saveDownloadTimestamp(Clock.now());
      // Values are activated before the dispatch, so listeners read the new config.
      this.configProvider.flushStorage();
      this.configChangeSignal.dispatch(null);
   }

   public boolean isFlagEnabled(String key) {
      boolean verbose;
      if(Flags.verboseLogEnabled) {
         verbose = true;
      } else {
         verbose = false;
      }

      return this.configProvider.hasSetting(key);
   }

   public long getDiscountPercent() {
      String key;
      // Users with a subscription read a different discount key than other users.
      if(HostManager.getInstance().getModel().getInfoRegistry().hasSubscription()) {
         key = "subscription_discount_percent";
      } else {
         key = "discount_percent";
      }

      return this.getLong(key);
   }

   /**
    * Returns null when there is no discount. Date.getMonth is zero-based and getYear counts from
    * 1900, so March gives "discountSale_2/" followed by the four-digit year. The key therefore
    * changes every calendar month.
    */
   public String getDiscountSaleKey() {
      if(!this.hasDiscount()) {
         return null;
      } else {
         Date date = new Date();
         StringBuilder builder = new StringBuilder();
         builder.append("discountSale_");
         builder.append(date.getMonth());
         builder.append("/");
         builder.append(date.getYear() + 1900);
         return builder.toString();
      }
   }

   public long getLong(String key) {
      boolean verbose;
      if(Flags.verboseLogEnabled) {
         verbose = true;
      } else {
         verbose = false;
      }

      return this.configProvider.getLongSetting(key);
   }

   public float getMaskPercent() {
      // Converts a percent setting to a fraction from 0 to 1, e.g. 40 gives 0.4, 150 is clamped to
      // 1.0 and -5 to 0.0.
      return Math.min(1.0F, Math.max(0.0F, (float)this.getLong("med_mask_percent") / 100.0F));
   }

   public long getReleaseVersionCode() {
      return this.getLong("release_version_code");
   }

   /**
    * Access is locked when the lock flag is on or the installed version code is below
    * internet_access_lock_before_version_code. For example, flag off, version 120 and a
    * lock-before value of 100 give false.
    */
   public boolean isInternetLocked() {
      int versionCode = MemoryInfo.getVersionCode(HostManager.getInstance().getContext());
      long lockBeforeVersion = this.configProvider.getLongSetting("internet_access_lock_before_version_code");
      boolean locked = this.configProvider.hasSetting("internet_access_lock");
      boolean result = true;
      if(!locked && versionCode >= lockBeforeVersion) {
         result = false;
      }

      return result;
   }

   public String getString(String key) {
      boolean verbose;
      if(Flags.verboseLogEnabled) {
         verbose = true;
      } else {
         verbose = false;
      }

      String value = this.configProvider.getStringSetting(key);
      // On the Huawei store, the month_sku value unlimited_monthly is replaced by
      // unlimited_monthly_fixed; other keys and stores pass through unchanged.
      if("month_sku".equals(key) && "unlimited_monthly".equals(value) && StoreConfig.store == HostModel.Store.HUAWEI) {
         value = "unlimited_monthly_fixed";
      }

      return value;
   }

   /**
    * Only "current" and "forecast" are accepted, reading keys such as
    * current_download_on_user_entrance_timeout_sec. Values below 300 seconds, -1 included, return
    * -1 and a Crashlytics report unless verbose logging is on. Other values are converted to
    * milliseconds, e.g. 600 gives 600000, and with verbose logging -1 is returned unchanged.
    */
   public long getUserEntranceTimeoutMs(String requestId) {
      if(!"current".equals(requestId) && !"forecast".equals(requestId)) {
         Crashlytics.setString("requestId", requestId);
         throw new IllegalStateException("Unexpected requestId");
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append(requestId);
         builder.append("_download_on_user_entrance_timeout_sec");
         long timeoutSec = this.getLong(builder.toString());
         if(timeoutSec < this.minTimeoutSec && !Flags.verboseLogEnabled) {
            Crashlytics.setLong("timeoutSec", timeoutSec);
            Crashlytics.recordException(new IllegalStateException("timeoutSec is less than expected, skipped"));
            return -1L;
         } else {
            return timeoutSec == -1L?-1L:timeoutSec * 1000L;
         }
      }
   }

   /**
    * Forbidden when the device API level is below the configured level, e.g. a setting of 26 on
    * API 24 gives true.
    */
   public boolean isBackgroundDownloadForbidden() {
      long sinceApi = this.configProvider.getLongSetting("aggressive_background_download_forbidden_since_android_api");
      boolean forbidden;
      if((long)Build.VERSION.SDK_INT >= sinceApi) {
         forbidden = false;
      } else {
         forbidden = true;
      }

      return forbidden;
   }

   public boolean hasDiscount() {
      boolean result;
      if(this.getDiscountPercent() != 0L) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * A download is due when no attempt is recorded, when more than an hour has passed since the
    * last attempt, or when forceFetch is set. Exactly one hour after the last attempt is not yet
    * due.
    */
   public boolean isDownloadDue() {
      long now = Clock.now();
      long lastAttempt = getLastAttemptTime();
      boolean due;
      if(lastAttempt != 0L && now - lastAttempt <= DOWNLOAD_INTERVAL_MS && !forceFetch) {
         due = false;
      } else {
         due = true;
      }

      return due;
   }

   /**
    * Compares the installed version code against mandatory_version_code; isUpdateRequired does the
    * same against release_version_code.
    */
   public boolean isMandatoryUpdate() {
      boolean result;
      if(MemoryInfo.getVersionCode(SystemContext.requireInstance().getContext()) < this.getLong("mandatory_version_code")) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public boolean isUpdateRequired() {
      boolean result;
      if(MemoryInfo.getVersionCode(SystemContext.requireInstance().getContext()) < this.getReleaseVersionCode()) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * limit_background_weather may be null (false), "all" (true), or a |-separated list of
    * fragments. A non-null id is allowed if it contains any fragment, e.g. "rain|snow" allows
    * "heavy_snow".
    */
   public boolean isBackgroundWeatherAllowed(String id) {
      String limit = this.getString("limit_background_weather");
      if(limit == null) {
         return false;
      } else if("all".equals(limit)) {
         return true;
      } else if(id == null) {
         return false;
      } else {
         String[] parts = limit.split("\\|");
         int count = parts.length;

         for(int i = 0; i < count; ++i) {
            if(id.contains(parts[i])) {
               return true;
            }
         }

         return false;
      }
   }
}
