/*
 * Keeps the WorkManager weather downloads in line with what is on screen. The home location's
 * current weather is requested while the ongoing notification or an activity is present, and its
 * forecast too when notification forecast is enabled. Each widget adds current weather for its
 * location, and some layouts also add forecast. start() runs one pass of updateDownloads and then
 * subscribes listeners, so a change to the notification, activity count, widget list, remote
 * config or options triggers another full pass. Each pass rebuilds the request map, cancels tagged
 * work that no longer matches a request, then enqueues the remaining requests.
 */
package yo.host.work;

import android.annotation.TargetApi;
import android.os.Build;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import app.core.DebugLog;
import util.MemoryInfo;

import kotlin.text.StringsKt;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Log2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.host.HostManager;
import yo.host.startup.HostModel;
import yo.host.options.NotificationOptions;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.widget.WidgetInfo;

/**
 * If UI requires a weather download, schedules a download worker task, and - if not required -
 * cancels downloads
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class WeatherDownloadScheduler {
    /**
     * Cleared only by the remote-config listener; while false, updateDownloads cancels running
     * download work and schedules nothing.
     */
    private boolean enabled = true;

    private final EventListener<Event> ongoingNotificationListener = new EventListener<Event>() {

        @Override
        public void onEvent(Event e) {
            // The flag is only logged; updateDownloads reads the notification state again itself.
            boolean b = HostManager.getInstance().isNotificationShown();
            DebugLog.logDebug("onOngoingNotificationSwitch(), b=" + b);
            WeatherDownloadScheduler.this.updateDownloads();
        }
    };

    private final EventListener<Event> wallpaperInstalledListener = new EventListener<Event>() {

        @Override
        public void onEvent(Event e) {
            // Only logged; the pass below calls hasActivities() again to decide on the wallpaper
            // request.
            boolean b = HostManager.getInstance().hasActivities();
            DebugLog.logDebug("onWallpaperInstalledSwitch(), b=" + b);
            WeatherDownloadScheduler.this.updateDownloads();
        }
    };

    private final EventListener<Object> widgetInfosListener = new EventListener<Object>() {

        @Override
        public void onEvent(Object e) {
            DebugLog.logDebug("onWidgetInfosChange()");
            WeatherDownloadScheduler.this.updateDownloads();
        }
    };

    private final EventListener<?> remoteConfigListener = new EventListener<Event>() {

        @Override
        public void onEvent(Event e) {
            RemoteConfigController remoteConfig = HostManager.getInstance().getStateManager();
            // Downloads are disabled only when background download is allowed (the widgets then
            // download themselves) and this flag is on; where it is forbidden they stay enabled.
            boolean isBackgroundPlayForbidden = !remoteConfig.isBackgroundDownloadForbidden() && remoteConfig.isFlagEnabled("disable_job_controller_if_aggressive_background_download_allowed");
            // Followed at once by a pass, so a flag change cancels or restores downloads without
            // waiting for another event.
            enabled = !isBackgroundPlayForbidden;
            WeatherDownloadScheduler.this.updateDownloads();
        }
    };

    private final rs.lib.mp.x.EventListener<Event> optionsListener = new EventListener<Event>() {

        @Override
        public void onEvent(Event e) {
            WeatherDownloadScheduler.this.updateDownloads();
        }
    };

    /**
     * True after a pass when the home location's current weather is wanted by the notification, an
     * activity or a widget set to "#home"; reset at the start of each enabled pass.
     */
    private boolean currentDownload;

    /**
     * True after a pass when the home forecast is wanted, either through the notification forecast
     * option or a "#home" widget with a forecast layout.
     */
    private boolean forecastDownload;

    /**
     * Holds one download; getUniqueName keys the request map, so a location appears at most once
     * per request type, e.g. "H/current" and "H/forecast".
     */
    private static final class DownloadRequest {
        public DownloadRequest(String locationId, String requestId, String clientItem) {
            this.locationId = locationId;
            this.requestId = requestId;
            this.clientItem = clientItem;
        }

        private String locationId;
        private String requestId;
        private String clientItem;

        public String getClientItem() {
            return clientItem;
        }

        public String getLocationId() {
            return locationId;
        }

        public String getRequestId() {
            return requestId;
        }

        public String getUniqueName() {
            return locationId + "/" + requestId;
        }
    }

    /**
     * Blocks on the future and logs the "weather_download:" tags of each unfinished work item; it
     * only logs and changes nothing.
     */
    private void logRunningWorks(ListenableFuture<List<WorkInfo>> runningWorksFuture) throws InterruptedException, ExecutionException {
        Log2.info("running download works...");
        for (WorkInfo info: runningWorksFuture.get()) {
            if (info.getState().isFinished()) {
                continue;
            }

            for (String tag: info.getTags()) {
                if (StringsKt.startsWith(tag, "weather_download:", false)) {
                    Log2.info(tag);
                }
            }

        }
    }

    /**
     * Every Future.get() here blocks the calling thread until WorkManager answers; checked
     * exceptions are rethrown unchanged through sneakyThrow.
     */
    private final void updateDownloads() {
      try {
        HostManager hostManager = HostManager.getInstance();
        WorkManager workManager = WorkManager.getInstance(hostManager.getContext());
        LocationManager2 locationManager = hostManager.getModel().getLocationModel();
        // The tag query runs once, and its result serves both the disabled-case cancel loop and
        // the stale-work cancel loop further down.
        ListenableFuture<List<WorkInfo>> queryLoadFuture = workManager.getWorkInfosByTag("weather_download");
        if (!enabled) {
          // kill all download work running at the moment
          for (WorkInfo info: queryLoadFuture.get()) {
            // Only RUNNING work is cancelled here; enqueued or blocked items with the tag are left
            // in place.
            if (info.getState() == WorkInfo.State.RUNNING) {
              workManager.cancelWorkById(info.getId());
            }
          }
          return;
        }

        HostModel model = HostManager.getInstance().getModel();
        HashMap<String, DownloadRequest> requests = new HashMap();

        // Both flags are reset before the rebuild so the getters reflect only this pass.
        currentDownload = false;
        forecastDownload = false;
        String clientItem = null;
        boolean isNotificationAllowed = HostManager.getInstance().isNotificationShown();
        boolean isWallpaperAllowed = HostManager.getInstance().hasActivities();
        if (isNotificationAllowed || isWallpaperAllowed) {
          // Wallpaper takes precedence: with both the notification and an activity present, the
          // home request is labelled "wallpaper".
          if (isWallpaperAllowed) {
            clientItem = "wallpaper";
          }
          else if (isNotificationAllowed) {
            clientItem = "notification";
          }
          else {
            throw new IllegalStateException("Unexpected clientItem");
          }
          currentDownload = true;
          DownloadRequest homeRequest = new DownloadRequest(locationManager.getHomeId(), "current", clientItem);
          requests.put(homeRequest.getUniqueName(), homeRequest);
          if (NotificationOptions.isForecastEnabled()) {
            forecastDownload = true;
            homeRequest = new DownloadRequest(locationManager.getHomeId(), "forecast", clientItem);
            requests.put(homeRequest.getUniqueName(), homeRequest);
          }
        }

        List widgetInfos = model.getWidgetModel().getWidgetInfos();
        int widgetIndex = 0;
        for(int n = widgetInfos.size(); widgetIndex < n; ++widgetIndex) {
          WidgetInfo info = (WidgetInfo)widgetInfos.get(widgetIndex);
          boolean isHomeLocation = "#home".equals(info.locationId);
          if (isHomeLocation) {
            currentDownload = true;
          }

          String clientItem2 = "widget";
          // The id is normalized and then resolved, so a "#home" widget maps to the concrete home
          // id; a null result aborts the whole pass with IllegalStateException.
          String locationId = locationManager.resolveId(LocationIds.normalizeId(info.locationId));
          if (locationId == null) throw new IllegalStateException("Required value was null.");
          String localKey = locationId + "/current";
          // An existing entry wins: if the home id is H and the notification already added
          // "H/current", a "#home" widget reuses that request and its clientItem stays
          // "notification" rather than "widget".
          WeatherDownloadScheduler.DownloadRequest localRequest = requests.get(localKey);
          if (localRequest == null) {
            localRequest = new WeatherDownloadScheduler.DownloadRequest(locationId, "current", clientItem2);
          }

          requests.put(localKey, localRequest);
          // Only widgets whose layoutType is 3 or 6 add a forecast request.
          boolean isWantingForecast = info.layoutType == 3 || info.layoutType == 6;
          if (isWantingForecast) {
            if (isHomeLocation) {
              forecastDownload = true;
            }

            localKey = locationId + "/forecast";
            localRequest = requests.get(localKey);
            if (localRequest == null) {
              localRequest = new WeatherDownloadScheduler.DownloadRequest(locationId, "forecast", clientItem2);
            }

            requests.put(localKey, localRequest);
          }
        }

        // Gathers the ids of all work registered under each request's unique work name, i.e. work
        // that still matches the current requests.
        Set ids = new LinkedHashSet();

        Iterator requestSetIterator = requests.entrySet().iterator();
        while (requestSetIterator.hasNext()) {
          Map.Entry entry = (Map.Entry) requestSetIterator.next();
          DownloadRequest request = (DownloadRequest)entry.getValue();
          ListenableFuture<List<WorkInfo>> future = workManager.getWorkInfosForUniqueWork(WeatherDownloadWorker.Companion.buildWorkName(request.getLocationId(), request.getRequestId()));
          Iterator workInfoIterator = future.get().iterator();
          while (workInfoIterator.hasNext()) {
            ids.add(((WorkInfo) workInfoIterator.next()).getId());
          }
        }

        logRunningWorks(queryLoadFuture);

        // find running download work not for the current UI and cancel it
        for (WorkInfo workInfo: queryLoadFuture.get()) {
          // Unfinished tagged work whose id is not in ids belongs to a location or type no longer
          // requested, so it is cancelled before anything new is enqueued.
          if (!(ids.contains(workInfo.getId())) && !(workInfo.getState().isFinished())) {
            workManager.cancelWorkById(workInfo.getId());
            Log2.info("work cancelled " + workInfo);
          }
        }

        // Enqueueing happens only when MemoryInfo.isEnabled is set; a request whose location has
        // no LocationInfo is reported to Crashlytics with its three keys and skipped instead.
        if (MemoryInfo.isEnabled) {
          Iterator iterator = requests.entrySet().iterator();
          while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            DownloadRequest request = (DownloadRequest) entry.getValue();
            if (LocationInfoCollection.findInfo(request.getLocationId()) == null) {
              Crashlytics.Companion.setString("locationId", request.getLocationId());
              Crashlytics.Companion.setString("clientItem", request.getClientItem());
              Crashlytics.Companion.setString("requestId", request.getRequestId());
              Crashlytics.Companion.recordException(new IllegalStateException("info not found, background download skipped"));
            } else {
              WeatherDownloadWorker.Companion.enqueue(request.getLocationId(), request.getRequestId(), request.getClientItem());
            }
          }
        }
      } catch (Throwable t) {
        // Rethrows the caught throwable with its own type, checked or not, so failures from
        // Future.get() reach the caller.
        throw sneakyThrow(t);
      }

    }

    public final boolean getForecastDownload() {
        return this.forecastDownload;
    }

    public final boolean getCurrentDownload() {
        return this.currentDownload;
    }

    /**
     * The first pass runs before any listener is attached, so the current state is applied even if
     * no event ever fires.
     */
    public final void start() {
        updateDownloads();
        HostManager hostManager = HostManager.getInstance();
        HostModel model = hostManager.getModel();
        HostManager.getInstance().onLoadSignal.addListener(this.ongoingNotificationListener);
        HostManager.getInstance().activeCountSignal.addListener(this.wallpaperInstalledListener);
        model.getWidgetModel().onChange.addListener(this.widgetInfosListener);
        RemoteConfigController configController = hostManager.getStateManager();
        configController.configChangeSignal.addListener(this.remoteConfigListener);
        Options.getRead().onChange.addListener(this.optionsListener);
    }

    // Rethrows checked exceptions (e.g. from Future.get()) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable leaves with its real type; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
