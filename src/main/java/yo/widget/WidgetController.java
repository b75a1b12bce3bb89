/*
 * Base controller for one home-screen widget. It owns the widget's WidgetState, connects it to
 * weather loading and host signals, and sends every redraw through updateWidgetViews into the
 * subclass's updateViews. The constructor builds the state from WidgetInfo. start attaches
 * listeners to the location selector, remote-config changes and screen on/off, then calls onStart.
 * dispose detaches them, calls onStop and drops the state, after which isDestroyed is true.
 * onRefreshWeather starts the current reload and an optional forecast reload and keeps refreshing
 * set until both finish; onLoadFinish aligns the end of the refresh to one-second animation
 * cycles.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.concurrent.TimeUnit;

import app.core.DebugLog;
import app.core.SystemContext;
import util.AppPermissions;
import util.MemoryInfo;
import app.event.Signal;

import rs.lib.mp.Flags;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.CommonUtils;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;
import app.weather.current.WeatherLoadTask;
import app.weather.current.items.Pressure;

import yo.activity.ProxyIntents;
import yo.app.R;
import yo.host.HostManager;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.mp.model.location.LocationFlags;
import yo.lib.mp.model.location.LocationSelector;
import yo.lib.mp.model.location.weather.CurrentWeatherCache;
import yo.lib.mp.model.location.weather.LocationWeatherLoader;
import yo.lib.mp.model.location.weather.WeatherUpdater;
import yo.widget.remote.RemoteViewsHelper;
import yo.widget.small.NanoWidgetProvider;

public abstract class WidgetController {
    public static boolean debugLogging = false;
    /**
     * Thrown by getWidgetOptions when AppWidgetManager fails to return options; it wraps the
     * original exception.
     */
    public static class WidgetServiceDeadException extends RuntimeException {
        public WidgetServiceDeadException(Exception exception) {
            super(exception);
        }
    }

    /**
     * Length of one refresh animation cycle; onLoadFinish delays the final redraw to the end of a
     * cycle.
     */
    private static final long ANIMATION_DURATION_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * A static counter shared by all controllers. Every pending intent built here pre-increments
     * it, so the first code is 1001, and PendingIntents that share an intent still get distinct
     * request codes.
     */
    public static int requestCodeCounter = 1000;
    protected Context context;
    /**
     * Holds info.layoutType, not the app widget id; getWidgetId reads the appWidgetId from the
     * state instead, and createUpdateIntent passes this value as the target id.
     */
    protected final int widgetId;
    public boolean remoteViewsEnabled = true;
    protected boolean disposed = false;
    private boolean started = false;
    /**
     * True while reload tasks are pending. While it is set, updateIfNotRefreshing skips redraws,
     * createRefreshPendingIntent returns null and tintIcons dims the refresh icon.
     */
    protected boolean refreshing;
    protected boolean forecastEnabled;
    protected boolean visible = true;
    protected WidgetState location;
    private WidgetOptions widgetOptions;
    private final String logTag;
    /**
     * A non-null task here means onLoadFinish keeps waiting; each load listener clears its own
     * field.
     */
    private WeatherLoadTask currentWeatherTask;
    private WeatherLoadTask currentForecastTask;
    /**
     * Set when a refresh starts; onLoadFinish measures the elapsed time from it to align with the
     * animation cycle.
     */
    private long lastRefreshTime;
    protected final WidgetInfo widgetInfo;
    private WidgetThemeConfig settings;

    /**
     * Reacts to selector changes only when the switched flag is set. It then preloads current
     * weather for the selector's new current id, unless weather is disabled or MemoryInfo.enabled
     * is false.
     */
    private EventListener weatherListener = new EventListener<Event>() {
        public void onEvent(Event event) {
            LocationFlags lf = (LocationFlags)((DeltaEvent)event).delta;
            if (!lf.switched || DebugLog.weatherDisabled || !MemoryInfo.enabled) return;
            LocationSelector selector = location.getSelector();
            HostManager.getInstance().getModel().getLocationModel().preloadWeather(selector.getCurrentId(), "current");
        }
    };
    /**
     * On each remote-config change, pauses or resumes current-weather downloads depending on
     * whether background downloads are now forbidden.
     */
    private EventListener settingsListener = new EventListener<Event>() {
        public void onEvent(Event event) {
            RemoteConfigController stateManager = HostManager.getInstance().getStateManager();
            boolean paused = stateManager.isBackgroundDownloadForbidden();
            location.getSelector().observer.currentTasks.setPaused(paused);
        }
    };
    /**
     * Attached to screenOnSignal. It clears the download delay, starts a non-forced
     * current-weather load if the provider allows background weather, and then calls the
     * onScreenOn hook.
     */
    private EventListener locationChangedListener = new EventListener<Event>() {
        public void onEvent(Event event) {
            RemoteConfigController stateManager = HostManager.getInstance().getStateManager();
            LocationSelector selector = location.getSelector();
            CurrentWeatherCache tasks = selector.observer.currentTasks;
            tasks.setDownloadDelay(0L);
            if (stateManager.isBackgroundWeatherAllowed(tasks.getProvider())) {
                tasks.loadWeather(false);
            }
            onScreenOn();
        }
    };
    /**
     * Attached to screenOffSignal. When background weather is allowed, it applies the
     * remote-config delay under "limit_background_weather_delay_ms" to downloads, then calls the
     * onScreenOff hook.
     */
    private EventListener unitsChangedListener = new EventListener<Event>() {
        public void onEvent(Event event) {
            RemoteConfigController stateManager = HostManager.getInstance().getStateManager();
            LocationSelector selector = location.getSelector();
            CurrentWeatherCache tasks = selector.observer.currentTasks;
            if (stateManager.isBackgroundWeatherAllowed(tasks.getProvider())) {
                long delay = stateManager.getLong("limit_background_weather_delay_ms");
                tasks.setDownloadDelay(delay);
            }
            onScreenOff();
        }
    };

    protected Intent createIntent(Class<? extends WidgetConfigurationActivity> activity) {
        return createWidgetIntent(activity, this.context, this.location.getInfo().appWidgetId);
    }

    public Context getContext() {
        return this.context;
    }

    public WidgetOptions getOptions() {
        return this.widgetOptions;
    }

    public int getWidgetId() {
        return this.location.getInfo().appWidgetId;
    }

    public WidgetState getLocation() {
        return this.location;
    }

    public int nextRequestCode() {
        return ++requestCodeCounter;
    }

    public WidgetThemeConfig getSettings() {
        return this.settings;
    }

    /**
     * dispose sets location to null, so methods that read location must not run after this returns
     * true.
     */
    public boolean isDestroyed() {
        return this.location == null;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isUpdateEnabled() {
        return this.remoteViewsEnabled;
    }

    public boolean isStarted() {
        return this.started;
    }

    protected void openApp() {
        this.openLocationAt(null, null);
    }

    /**
     * openApp passes null for both day and hour, which opens the location without a date or time.
     */
    protected void openLocationAt(String day, String hour) {
        LocationSelector selector = this.location.getSelector();
        openLocationActivity(this.context, selector.getCurrentId(), day, hour);
    }

    protected void logDebug(String tag, String message, Object... args) {
        if (!DebugLog.debugEnabled) {
            return;
        }
        DebugLog.logFormattedTagged(tag, message, args);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context, and CLEAR_TASK replaces
     * any existing task of that activity.
     */
    public static void openLocationActivity(Context context, String locationId, String day, String hour) {
        Intent intent = ProxyIntents.createMainProxyIntent(context);
        intent.setAction("open");
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", day);
        intent.putExtra("time", hour);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Only parses and logs the new options; no view is redrawn here.
     */
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        WidgetOptions o = new WidgetOptions(newOptions);
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        DebugLog.logFormattedTagged(this.logTag, "onAppWidgetOptionsChanged: isPortrait=%b, %s", isPortrait, o);
    }

    /**
     * Returns early while a refresh is running, so repeated taps do not attach a second set of
     * finish listeners.
     */
    public void onRefreshWeather() {
        DebugLog.logFormattedTagged(this.logTag, "onRefreshWeather: myIsRefreshing=%b", this.refreshing);
        if (this.refreshing) {
            // already refreshing
            return;
        }
        this.lastRefreshTime = System.currentTimeMillis();
        LocationWeatherLoader observer = this.location.getData().location.observer;
        // Forces a reload. A null task is reported, or thrown when Flags.extraFlag is set, and
        // then counted as finished; an unfinished task is stored and awaited through
        // onCurrentWeatherLoaded.
        WeatherLoadTask currentWeatherReloadTask = observer.currentTasks.loadWeather(true);
        boolean currentWeatherIsFinished = currentWeatherReloadTask == null ? true : currentWeatherReloadTask.isFinished();
        boolean forecastIsFinished = true;
        boolean refreshing1 = false;
        if (currentWeatherReloadTask == null) {
            if (Flags.extraFlag) {
                throw new RuntimeException("currentWeatherReloadTask null");
            }
            DebugLog.analyticsAssert2("onWidgetRefresh", "currentWeatherReloadTask null");
        } else if (!currentWeatherIsFinished) {
            refreshing1 = true;
            this.currentWeatherTask = currentWeatherReloadTask;
            this.currentWeatherTask.onFinishSignal.addListener(this.onCurrentWeatherLoaded);
        }
        DebugLog.logFormattedTagged(this.logTag, "onRefreshWeather: currentWeatherReloadTask=%s, finished=%b", currentWeatherReloadTask, currentWeatherIsFinished);
        // The forecast goes through the same steps only when forecastEnabled; for example, a
        // finished current task with a pending forecast leaves refreshing true and only
        // onForecastLoaded is awaited.
        if (this.forecastEnabled) {
            WeatherLoadTask forecastTask = observer.forecastTasks.loadWeather(true);
            if (forecastTask == null) {
                forecastIsFinished = true;
            } else {
                forecastIsFinished = forecastTask.isFinished();
                refreshing1 = !forecastIsFinished || refreshing1;
            }

            if (forecastTask == null) {
                if (Flags.extraFlag) {
                    throw new RuntimeException("forecastTask null");
                }
                DebugLog.analyticsAssert2("onWidgetRefresh", "forecastTask null");
            } else if (!forecastIsFinished) {
                refreshing1 = true;
                this.currentForecastTask = forecastTask;
                forecastTask.onFinishSignal.addListener(this.onForecastLoaded);
            }

            DebugLog.logFormattedTagged(this.logTag, "onRefreshWeather: forecastTask=%s, finished=%b", forecastTask, forecastIsFinished);
        }

        // Redraws at once, so the refreshing state (dimmed icon, no refresh click) shows while the
        // loads run.
        this.refreshing = refreshing1;
        DebugLog.logFormattedTagged(this.logTag, "onRefreshWeather: show refreshing=%b", refreshing1);
        this.updateWidgetViews();
    }

    public void onLocationSelected() {
        this.location.getSelector().select(this.location.getInfo().locationId);
        this.updateIfNotRefreshing();
    }

    protected int pickIconForDayTime(CurrentWeather weather, boolean isNight) {
        int iconResId = this.location.getPicker().pickForDayTime(weather, isNight);
        return iconResId == -1 ? -1 : iconResId;
    }

    /**
     * Builds a broadcast to NanoWidgetProvider with the widget update action, the widget and
     * location ids, an explicit null date, and a fresh request code from the shared counter.
     */
    public static PendingIntent createUpdatePendingIntent(Context context, int appWidgetId, String locationId, int targetId) {
        Intent intent = new Intent(context, NanoWidgetProvider.class);
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", (String) null);
        intent.putExtra("extra_target_id", targetId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                ++requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public void onIntent(Intent intent) {}

    public static Intent createWidgetIntent(Class<? extends WidgetConfigurationActivity> activity, Context context, int appWidgetId) {
        Intent intent = new Intent(context, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("extra_new_widget", false);
        return intent;
    }

    protected abstract void onStop();

    public abstract RemoteViews buildViews();

    public void setUpdateEnabled(boolean boolean1) {
        this.remoteViewsEnabled = boolean1;
    }

    public void setWidgetOptions(WidgetOptions widgetOptions) {
        this.widgetOptions = widgetOptions;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSettings(WidgetThemeConfig settings) {
        this.settings = settings;
    }

    /**
     * Sends the pending intent right away rather than starting an activity directly; a canceled
     * intent is only printed.
     */
    protected void launchSettingsActivity() {
        Intent intent = ProxyIntents.createMainProxyIntent(this.context);
        intent.putExtra("appWidgetId", this.location.getInfo().appWidgetId);
        intent.putExtra("locationId", this.location.getSelector().getCurrentId());
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getContext(), this.nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks the controller started, then wires the weather listener. Unless weather is disabled,
     * it allows caching, sets the update intervals and pauses downloads if remote config forbids
     * background use. Host signals are attached next, and onStart runs last, so subclasses start
     * with this setup already in place.
     */
    public void start() {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("WidgetController.start(), id=" + getWidgetId());
        }
        this.started = true;
        LocationSelector selector = location.getSelector();
        selector.changeEvent.addListener(weatherListener);
        LocationWeatherLoader observer = selector.observer;
        RemoteConfigController stateManager = HostManager.getInstance().getStateManager();
        if (!DebugLog.weatherDisabled) {
            if (MemoryInfo.enabled) {
                HostManager.getInstance().getModel().getLocationModel().preloadWeather(location.getInfo().locationId, "current");
            }
            CurrentWeatherCache tasks = observer.currentTasks;
            WeatherUpdater cache = tasks.getCacheStore();
            cache.cacheAllowed = true;
            cache.setIntervals(WeatherUpdater.updateIntervals);
            boolean pauseForLimits = stateManager.isBackgroundDownloadForbidden();
            tasks.setPaused(pauseForLimits);
        }
        stateManager.configChangeSignal.addListener(settingsListener);
        HostManager.getInstance().screenOnSignal.addListener(locationChangedListener);
        HostManager.getInstance().screenOffSignal.addListener(unitsChangedListener);
        this.onStart();
    }

    protected abstract void onStart();

    /**
     * Uses a rounded or square background drawable. When the widget's resolved location equals the
     * app's selected location and is not the home location, a fixed 0.8 alpha and fixed color
     * replace the theme values. The alpha becomes 0–255, for example 0.8 gives 204. The color is
     * forced opaque, so the transparency comes only from setAlpha.
     */
    protected void updateBackground(RemoteViews views, int viewId) {
        WidgetThemeConfig settings = this.settings;
        int backgroundResId = settings.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
        views.setImageViewResource(viewId, backgroundResId);
        LocationSelector selector = this.location.getSelector();
        String resolvedId = selector.getResolvedId();
        String selectedId = HostManager.getInstance().getAppState().getLocationId();
        String homeLocationId = HostManager.getInstance().getModel().getLocationModel().getHomeId();
        boolean idSelected = CommonUtils.safeEquals(resolvedId, selectedId) && !CommonUtils.safeEquals(resolvedId, homeLocationId);
        float alpha = settings.getBackgroundAlpha();
        int color = settings.backgroundColor;
        if (idSelected) {
            alpha = 0.8f;
            color = -15630671;
        }
        int alpha255 = (int)(alpha * 255f);
        RemoteViewsHelper.setAlpha(views, viewId, alpha255);
        RemoteViewsHelper.setColorFilter(views, viewId, 0xFF000000 | color);
    }

    protected void updatePressure(RemoteViews views, int viewId) {
        CurrentWeather currentWeather = this.location.getData().weather;
        Pressure p = currentWeather.pressure;
        String label = LocaleStrings.translate("Pressure") + " ";
        String content;
        // Falls back to a "?" value when the pressure has an error or there is no weather yet.
        if (p.error == null && currentWeather.hasWeather) {
            String pressureString = TemperatureFormatter.formatPressure(currentWeather);
            content = label + pressureString;
            Float.isNaN(p.getValue());
        } else {
            content = label + "?";
        }
        this.setTextAndColor(views, viewId, content);
    }

    /**
     * Skipped redraws are not lost: onLoadFinish clears refreshing and redraws once the loads end.
     */
    public void updateIfNotRefreshing() {
        if (this.refreshing) {
            return;
        }
        this.updateWidgetViews();
    }

    protected void setTextColor(RemoteViews views, int viewId) {
        // OR-ing 0xFF000000 forces full opacity on whatever RGB the theme stores.
        int color = 0xFF000000 | this.settings.textColor;
        views.setTextColor(viewId, color);
    }

    protected void setTextAndColor(RemoteViews views, int viewId, String text) {
        views.setTextViewText(viewId, text);
        this.setTextColor(views, viewId);
    }

    protected void updateWeatherIcon(RemoteViews views, int iconViewId) {
        WidgetThemeConfig settings = this.settings;
        CurrentWeather currentWeather = this.location.getData().weather;
        // The icon is set INVISIBLE rather than GONE, so it keeps its layout space when there is
        // no data.
        boolean hasData = currentWeather.hasWeather && !currentWeather.isLoaded();
        views.setViewVisibility(iconViewId, hasData ? View.VISIBLE : View.INVISIBLE);
        if (!hasData) {
            return;
        }

        boolean isNight = this.location.getData().isNight();
        String iconSetId = settings.getIconSetId();
        logDebug(logTag, "updateWeatherIcon: iconSetId=%s", iconSetId);
        WidgetIconHelper helper = WidgetIconHelper.INSTANCE;
        // The icon resource passed is the helper's default icon id plus the picker's result for
        // day or night.
        helper.setIconImage(views, iconViewId, iconSetId, helper.getDefaultIconResId() + this.pickIconForDayTime(currentWeather, isNight));
    }

    protected void updateConfiguration(RemoteViews views) {
        tintIcons(views, this.getSettings(), this.refreshing);
    }

    public static void tintIcons(RemoteViews remoteViews, WidgetThemeConfig settings, boolean isRefreshing) {
        Integer textColor = settings.textColor;
        RemoteViewsHelper.setColorFilter(remoteViews, R.id.iv_configuration, textColor);
        RemoteViewsHelper.setColorFilter(remoteViews, R.id.iv_refresh, textColor);
        // Integer arithmetic: 255 * 20 / 100 = 51, so the refresh icon is drawn at about 20%
        // opacity while refreshing.
        int alpha = isRefreshing ? 255 * 20 / 100 : 255;
        RemoteViewsHelper.setAlpha(remoteViews, R.id.iv_refresh, alpha);
    }

    protected abstract void updateViews();

    protected void onScreenOff() {}

    protected void onScreenOn() {}

    protected void setRefreshClick(RemoteViews remoteViews) {
        remoteViews.setOnClickPendingIntent(R.id.btn_refresh, this.createRefreshPendingIntent());
    }

    /**
     * A package-scoped broadcast carrying the widget id, so only this app receives the refresh
     * action.
     */
    private Intent createRefreshIntent() {
        Intent intent = new Intent();
        intent.setAction("yo.widget.ACTION_REFRESH");
        intent.setPackage(this.context.getPackageName());
        intent.putExtra("extra_widget_id", this.location.getInfo().appWidgetId);
        return intent;
    }

    /**
     * While refreshing, this returns null, and setRefreshClick passes that null as the refresh
     * button's click intent.
     */
    protected PendingIntent createRefreshPendingIntent() {
        if (this.refreshing) {
            return null;
        }
        Intent intent = createRefreshIntent();
        int requestCode = ++requestCodeCounter;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    protected PendingIntent createUpdateIntent() {
        int widgetId = this.location.getInfo().appWidgetId;
        LocationSelector selector = this.location.getSelector();
        return createUpdatePendingIntent(this.context, widgetId, selector.getCurrentId(), this.widgetId);
    }

    /**
     * Detaches itself and clears the task before onLoadFinish, which goes on only when the
     * forecast task is also null.
     */
    private EventListener onCurrentWeatherLoaded = new EventListener<Event>() {
        public void onEvent(Event event) {
            logDebug(logTag, "onEvent: %s, finished=%b", event, currentWeatherTask.isFinished());
            currentWeatherTask.onFinishSignal.removeListener(onCurrentWeatherLoaded);
            currentWeatherTask = null;
            onLoadFinish(false);
        }
    };
    private EventListener onForecastLoaded = new EventListener<Event>() {
        public void onEvent(Event event) {
            logDebug(logTag, "onEvent: %s, finished=%b", event, currentForecastTask.isFinished());
            currentForecastTask.onFinishSignal.removeListener(onForecastLoaded);
            currentForecastTask = null;
            onLoadFinish(false);
        }
    };

    /**
     * Waits until both task fields are null. A forced call skips alignment. Otherwise, if more
     * than 20 ms of the current one-second cycle have passed, it schedules a WidgetJobAction for
     * the rest of that cycle; for example, 2,350 ms after the refresh starts is 350 ms into a
     * cycle, so it is rescheduled after 650 ms. Only then does refreshing clear and the views
     * redraw.
     */
    private void onLoadFinish(boolean force) {
        DebugLog.logFormattedTagged(this.logTag, "onLoadFinish: f=%b", force);
        if (currentWeatherTask != null) {
            logDebug(logTag, "onLoadFinish: tasks NOT ready");
            return;
        }

        if (currentForecastTask != null) {
            logDebug(logTag, "onLoadFinish: tasks NOT ready");
            return;
        }
        long timePassedMs = System.currentTimeMillis() - this.lastRefreshTime;
        long fitTimePassedMs = timePassedMs % ANIMATION_DURATION_MS;
        if (!force && fitTimePassedMs > 20L) {
            long delayMs = ANIMATION_DURATION_MS - fitTimePassedMs;
            logDebug(logTag, "onLoadFinish: delaying because of animation %d", delayMs);
            SystemContext.requireInstance().controller.schedule(new WidgetJobAction(this), delayMs);
            return;
        }

        DebugLog.logTagged(this.logTag, "onLoadFinish: all tasks finished");
        this.refreshing = false;
        this.updateWidgetViews();
    }

    /**
     * Listeners on updateSignal get the doUpdateRemoteViews event even when remote views are
     * disabled. Exceptions from updateViews are logged and rethrown, wrapped, only when
     * Flags.enabled.
     */
    private void updateWidgetViews() {
        this.updateSignal.dispatch(new Event("doUpdateRemoteViews"));
        if (!this.remoteViewsEnabled) {
            return;
        }

        try {
            this.updateViews();
        } catch (Exception e) {
            DebugLog.logThrowable(e);
            if (Flags.enabled) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Order: stop awaiting the load tasks, detach the selector and host listeners, clear
     * updateSignal, call onStop, and then dispose and drop the state. Call it once, since it reads
     * location before setting it to null.
     */
    public void dispose() {
        this.logDebug(this.logTag, "dispose: id=%d", this.getWidgetId());
        this.disposed = true;
        if (this.currentWeatherTask != null) {
            this.currentWeatherTask.onFinishSignal.removeListener(this.onCurrentWeatherLoaded);
            this.currentWeatherTask = null;
        }

        if (this.currentForecastTask != null) {
            this.currentForecastTask.onFinishSignal.removeListener(this.onForecastLoaded);
            this.currentForecastTask = null;
        }

        LocationSelector selector = this.location.getSelector();
        if (selector.changeEvent.hasListener(weatherListener)) {
            selector.changeEvent.removeListener(weatherListener);
        }
        HostManager.getInstance().getStateManager().configChangeSignal.removeListener(settingsListener);
        HostManager.getInstance().screenOnSignal.removeListener(locationChangedListener);
        HostManager.getInstance().screenOffSignal.removeListener(unitsChangedListener);
        this.updateSignal.removeAll();
        this.onStop();
        this.location.dispose();
        this.location = null;
    }

    /**
     * Ends a pending refresh without animation alignment, through onLoadFinish(true); it still
     * waits if a task is unfinished.
     */
    public kotlin.Unit forceLoad() {
        forceLoadFinish();
        return null;
    }

    private kotlin.Unit forceLoadFinish() {
        onLoadFinish(true);
        return null;
    }

    /**
     * Receives a doUpdateRemoteViews event before each redraw; dispose removes all its listeners.
     */
    public Signal<Event> updateSignal = new Signal<>();

    public WidgetController(Context context, WidgetInfo info, String logTag) {
        this.context = context;
        this.logTag = logTag;
        // A widget without a locationId is rejected before any state is built.
        if (info.locationId == null) {
            throw new IllegalStateException("locationId is null");
        }

        this.location = new WidgetState(info);
        this.widgetId = info.layoutType;
        this.widgetInfo = info;
        this.logDebug(logTag, "init: " + info.appWidgetId);
        this.setSettings(HostManager.getInstance().getModel().getWidgetModel());
    }

    @TargetApi(16)
    protected Bundle getWidgetOptions() {
        AppWidgetManager manager = AppPermissions.getAppWidgetManager(this.getContext());

        Bundle options;
        // Any exception from AppWidgetManager becomes a WidgetServiceDeadException, so callers
        // handle a single exception type.
        try {
            boolean verbose = Flags.verboseLogEnabled;
            options = manager.getAppWidgetOptions(location.getInfo().appWidgetId);
        } catch (Exception e) {
            throw new WidgetServiceDeadException(e);
        }
        return options;
    }
}
