/*
 * Drives one forecast home-screen widget. The constructor works out the widget's pixel size from
 * its options and the screen orientation, then builds a ForecastWidgetView and gives it intent
 * factories that point either at the main activity or back at ForecastWidgetProvider. onStart
 * subscribes to location, moment, app-state and config events and enables forecast weather
 * updates; onStop removes those subscriptions and the orientation listener. Most changes end in
 * updateViews, which calls buildViews and pushes the result through AppWidgetManager. Size is
 * recomputed whenever the widget options or the orientation change.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import app.core.DebugLog;
import app.core.SystemContext;
import util.DensityUtils;
import util.MemoryInfo;

import rs.lib.mp.time.Clock;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.DisplayUtil;

import yo.activity.ProxyIntents;
import yo.app.R;
import yo.host.HostManager;
import yo.host.MomentChangeEvent;
import yo.host.core.HomeTimeController;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.mp.model.location.LocationFlags;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationSelector;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.LocationWeatherLoader;
import yo.lib.mp.model.location.weather.WeatherUpdater;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.WidgetThemeConfig;
import yo.widget.forecast.remote.ForecastDay;
import yo.widget.forecast.remote.ForecastWidgetView;

/**
 * The forecast view gets this controller as its listener in the constructor.
 * updateViews(RemoteViews) is the RemoteViewsUpdater callback that adds the refresh and
 * configuration clicks.
 */
public class ForecastWidgetController extends WidgetController implements RemoteViewsUpdater {
	/**
	 * Listeners are kept in fields so that onStop can remove exactly the instances that onStart
	 * and checkProblemWidgetSize registered.
	 */
	private EventListener unitsListener = (EventListener<Event>) (event) -> {
		onUnitsChanged(event);
	};
	private EventListener locationListener = (EventListener<Event>) (event) -> {
		onLocationChanged(event);
	};
	private HostManager.OrientationListener orientationListener = (isPortrait) -> {
		onOrientationChanged(isPortrait);
	};
	private EventListener momentListener = (EventListener<Event>) (event) -> {
		onMomentChanged(event);
	};

	/**
	 * Holds the host's options in raw form. refreshWidgetSize runs them through
	 * checkProblemWidgetSize again on every resize.
	 */
	private WidgetOptions widgetOptions2;
	private ForecastWidgetView forecastView;
	private EventListener locationEventListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
            MomentChangeEvent e = (MomentChangeEvent)event;
			// Moment changes are ignored unless their changeId matches this widget's current
			// location id, compared without regard to case.
			if (!e.changeId.equalsIgnoreCase(location.getSelector().getCurrentId())) {
				return;
			}
			forecastView.syncMoment(e);
		}
	};

	public ForecastWidgetController(Context context, WidgetInfo location) {
		super (context, location, "ForecastWidgetController");
		// Two factories share the same intent building. The icon factory carries the day index
		// into a broadcast extra, while the day factory passes -1 and adds location and time
		// extras instead.
		ForecastIntentFactory iconFactory = (dayIndex, wantActivity, locationInfo, time) -> {
			return createForecastPendingIntent(dayIndex, wantActivity, locationInfo, time);
		};
		LocationIntentFactory dayFactory = (dayIndex, wantActivity, locationInfo, time) -> {
			return createLocationPendingIntent(dayIndex, wantActivity, locationInfo, time);
		};

        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int width;
        int height;
		// On API 15 or lower without explicit options, a fixed size of 320 by 110 dp is used, or
		// 640 by 110 dp on tablets, and then converted to pixels.
		if ((Build.VERSION.SDK_INT <= 15) && getOptions() == null) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager)SystemContext.requireInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int cwidth = DisplayUtil.isTablet(this.context) ? 640 : 320;
            int cheight = 110;
            this.widgetOptions2 = new WidgetOptions(cwidth, cheight, cwidth, cheight);
            width = DensityUtils.dpToPxInt(this.context, cwidth);
            height = DensityUtils.dpToPxInt(this.context, cheight);
        } else {
            WidgetOptions widgetOptions;
            // Explicit options from getOptions are used as they are. Otherwise the host's options
            // are stored and corrected by checkProblemWidgetSize.
            if (getOptions() == null) {
                this.widgetOptions2 = new WidgetOptions(getWidgetOptions());
                widgetOptions = checkProblemWidgetSize(this.widgetOptions2);
            }
            else {
                widgetOptions = getOptions();
            }
			// Portrait uses minWidth and maxHeight, landscape uses maxWidth and minHeight,
			// following the widget options convention. For example, a portrait widget with
			// minWidth 250, maxHeight 180 and density 2 gives 500 by 360 pixels.
			width = DensityUtils.dpToPxInt(this.context, isPortrait ? widgetOptions.minWidth : widgetOptions.maxWidth);
			height = DensityUtils.dpToPxInt(this.context, isPortrait ? widgetOptions.maxHeight : widgetOptions.minHeight);
			DebugLog.logDebug("init: ForecastWidgetController() isPortrait=" + isPortrait);
        }

        WidgetThemeConfig theme = getSettings();
		MomentModel model = this.location.getData();
		this.forecastView = new ForecastWidgetView(model);
		this.forecastView.setForecast(ForecastDay.create(theme, location));
		this.forecastView.setSize(width, height, isPortrait );
		this.forecastView.setIconSource(iconFactory);
		this.forecastView.setDateSource(dayFactory);
		this.forecastView.setListener(this);
		// Any change in the view's cache triggers a full rebuild, even while a refresh is running.
		this.forecastView.cache.addListener((EventListener<Event>) (event) -> {
			onModelChanged(event);
		});
        WidgetInfo i = theme.getWidgetInfo(getWidgetId());
        // The config button is shown only if the theme has info for this widget id.
        if (i != null) forecastView.setHasConfigButton(i.hasConfigButton());

		this.forecastEnabled = true;
	}

	private void onMomentChanged(Event event) {
		if (this.refreshing) {
			return;
		}
		DeltaEvent deltaEvent = (DeltaEvent)event;
		MomentModelDelta delta = (MomentModelDelta)deltaEvent.delta;
		// Only deltas flagged all, weather or day, or those carrying a location, cause a redraw.
		// Other deltas are dropped.
		if (!delta.all && !delta.weather && !delta.day && delta.location == null) {
			return;
		}
		updateIfNotRefreshing();
	}

	private void fillIntentExtras(Intent intent,  long time) {
		intent.putExtra("appWidgetId", location.getInfo().appWidgetId);
		intent.putExtra("locationId", location.getSelector().getCurrentId());
		// The date extra is formatted from the cell's time, so each day cell's intent names its
		// own day.
		intent.putExtra("date", Clock.formatDate(time));
	}

	private void refreshWidgetSize() {
        // The stored options are corrected first, but explicit options from getOptions still take
        // precedence, as they do in the constructor.
        WidgetOptions widgetOptions = checkProblemWidgetSize(this.widgetOptions2);
        if (getOptions() != null) widgetOptions = getOptions();
		int orientation = this.context.getResources().getConfiguration().orientation;
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        int width = DensityUtils.dpToPxInt(this.context,isPortrait ? widgetOptions.minWidth : widgetOptions.maxWidth);
        int height = DensityUtils.dpToPxInt(this.context,isPortrait ? widgetOptions.maxHeight : widgetOptions.minHeight);
        this.forecastView.setForecast(ForecastDay.create(getSettings(),getSettings().getWidgetInfo(getWidgetId())));
		// Views are pushed only when setSize returns true and updates are enabled. Otherwise the
		// new forecast and size wait for the next update.
		if (this.forecastView.setSize(width, height, isPortrait )) {
			if (isUpdateEnabled()) {
				updateViews();
            }
		}
	}

	/**
	 * Returns adjusted options and leaves the source options' fields unchanged. A minimum width
	 * that is not positive, or wider than the display's short side in pixels, is replaced in
	 * portrait by the display width less one forecast cell.
	 */
	private WidgetOptions checkProblemWidgetSize(WidgetOptions sourceWidgetOptions) {
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: %s", sourceWidgetOptions);
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        int minWidthPx = DensityUtils.dpToPxInt(this.context, sourceWidgetOptions.minWidth);
        // A min width wider than the display's short side, or not positive, points to wrong widget options
        boolean isSuspiciousDevice = !(minWidthPx <= Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) && minWidthPx > 0);
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        WidgetOptions widgetOptions = sourceWidgetOptions.copy();
        // Each check also registers the orientation listener that onStop removes.
        HostManager.getInstance().addOrientationListener(this.orientationListener);
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", Boolean.valueOf(isSuspiciousDevice), Boolean.valueOf(isPortrait));
        if (isSuspiciousDevice && isPortrait) {
            int dimensionPixelSize = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            // For example, a 1080-pixel-wide display with a 180-pixel cell and density 3 gives
            // (1080 - 180) / 3 = 300 dp.
            int customMinWidth = (int) (((float) (displayMetrics.widthPixels - dimensionPixelSize)) / displayMetrics.density);
            widgetOptions.minWidth = customMinWidth;
            if (widgetOptions.maxWidth == 0) {
                widgetOptions.maxWidth = customMinWidth;
            }
            if (widgetOptions.minHeight == 0) {
                // Zero sizes get fallbacks: maxWidth takes the computed width, minHeight becomes
                // 124 dp, and maxHeight copies minHeight.
                widgetOptions.minHeight = 124;
            }
            if (widgetOptions.maxHeight == 0) {
                widgetOptions.maxHeight = widgetOptions.minHeight;
            }
            logDebug("ForecastWidgetController", "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d", Integer.valueOf(displayMetrics.widthPixels), Integer.valueOf(displayMetrics.heightPixels), Float.valueOf(displayMetrics.density), Integer.valueOf(customMinWidth));
        }
        StringBuilder sb = new StringBuilder();
        sb.append("ForecastWidgetController.checkProblemWidgetSize() widgetOptions: minWidth=").append(sourceWidgetOptions.minWidth).append(", maxWidth=").append(sourceWidgetOptions.maxWidth).append(", minHeight=").append(sourceWidgetOptions.minHeight).append(", ").append("maxHeight=").append(sourceWidgetOptions.maxHeight).append(", display.width=").append(displayMetrics.widthPixels).append(", display.height=").append(displayMetrics.heightPixels);
        DebugLog.logDebug(sb.toString());
        if (isPortrait) {
            // In portrait, minHeight takes the source maxHeight, which also replaces the 124 dp
            // fallback set above.
            widgetOptions.minHeight = sourceWidgetOptions.maxHeight;
        }
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: using %s", widgetOptions);
        return widgetOptions;
	}

	/**
	 * Activity intents go through the main proxy with action "open". Broadcast intents target
	 * ForecastWidgetProvider as an APPWIDGET_UPDATE carrying the day index in extra_item_id.
	 */
	private Intent createBaseIntent(boolean wantActivity, int dayIndex) {
		Intent intent = null;
		if (wantActivity) {
			intent = ProxyIntents.createMainProxyIntent(this.context);
			intent.setAction("open");
		} else {
			intent = new Intent(getContext(), ForecastWidgetProvider.class);
			intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
			intent.putExtra("extra_item_id", dayIndex);
		}
		return intent;
	}

	private PendingIntent createPendingIntent(Intent intent, boolean wantActivity, int requestCode) {
		if (wantActivity) {
			// Existing intents with the same request code get the new extras.
			return PendingIntent.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return PendingIntent.getBroadcast(getContext(), requestCode, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent createForecastPendingIntent(int dayIndex, boolean wantActivity, LocationInfo info,  long time) {
		Intent intent = createBaseIntent(wantActivity, dayIndex);
		fillIntentExtras(intent, time);
		// Each intent gets a new request code, so PendingIntents for different cells do not match
		// one another and overwrite each other's extras.
		return createPendingIntent(intent, wantActivity, nextRequestCode());
	}

	private PendingIntent createLocationPendingIntent(int dayIndex, boolean wantActivity, LocationInfo info, long time) {
		// -1 marks the intent as being about a location rather than a particular forecast day.
		Intent intent = createBaseIntent(wantActivity, -1);
		fillLocationIntentExtras(intent, info, time);
		return createPendingIntent(intent, wantActivity, nextRequestCode());
	}

	private void onModelChanged(Event event) {
		updateViews();
	}

	/**
	 * The widget theme changed: the forecast takes its new look.
	 */
	public void onReset() {
		this.forecastView.setForecast(ForecastDay.create(getSettings(), this.location.getInfo()));
		updateIfNotRefreshing();
	}
	private void onUnitsChanged(Event e) {
		// On a config change, the background-download flag is applied to the forecast tasks again,
		// the same way onStart applies it.
		boolean isBgForbidden = HostManager.getInstance().getStateManager().isBackgroundDownloadForbidden();
		location.getSelector().observer.forecastTasks.setActive(isBgForbidden);
	}

	public void noop() {
	}
	
	private void onLocationChanged(Event e) {
		DeltaEvent de = (DeltaEvent)e;
		LocationFlags delta = (LocationFlags)de.delta;
		// Weather is preloaded only when the location actually switched, weather loading is
		// enabled and memory is high.
		if (delta.switched && !DebugLog.weatherLoadingDisabled && MemoryInfo.highMemory) {
			LocationSelector locationSelector = this.location.getSelector();
			HostManager.getInstance().getModel().getLocationModel().preloadWeather(locationSelector.getCurrentId(), "forecast");
		}
	}

	private void onOrientationChanged(boolean isPortrait) {
        logDebug("ForecastWidgetController", "onOrientationChanged: isPortrait=%b", isPortrait);
        // On API 15 and lower this does nothing, in line with the constructor's fixed-size path.
        if (Build.VERSION.SDK_INT > 15) {
            refreshWidgetSize();
            requestUpdate();
        }
	}

	public void requestUpdate() {
		if (this.refreshing) {
			return;
		}
		updateIfNotRefreshing();
	}

	protected void fillLocationIntentExtras(Intent intent, LocationInfo info,  long time) {
		info.getServerInfo().getId();
		intent.putExtra("locationId", this.location.getSelector().getCurrentId());
		// A time of 0 means no time extra is added. The location id comes from the selector, not
		// from info.
		if (time != 0) {
			intent.putExtra("time", Clock.formatTime(time));
		}
		intent.putExtra("appWidgetId", this.location.getInfo().appWidgetId);
	}

	@Override
	public void onAppWidgetOptionsChanged(Bundle options) {
		super.onAppWidgetOptionsChanged(options);
		// The new host options replace the stored ones before the size is recomputed.
		this.widgetOptions2 = new WidgetOptions(options);
		refreshWidgetSize();
	}

	@Override
	public void onIntent(Intent intent) {
        logDebug("ForecastWidgetController", "onReceive: widgetId=%d, intent=%s", this.location.getInfo().appWidgetId, intent);
        if (this.location == null) return;
        // Intents are passed to the view only while the widget is visible.
        if (!isVisible()) return;
        this.forecastView.onReceive(intent);
    }

	@Override
	public void setWidgetOptions(WidgetOptions widgetOptions) {
		super.setWidgetOptions(widgetOptions);
		refreshWidgetSize();
	}

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // The view accepts interaction only while the widget is visible.
        this.forecastView.setInteractionEnabled(visible);
    }

    @Override
    public RemoteViews buildViews() {
		// A null result means nothing to push, and updateViews then skips the update. This happens
		// when the widget is disposed, or when it is visible but the app state is missing.
		if (this.disposed) {
			return null;
		}
        WidgetInfo info = this.location.getInfo();
		int selectedDay = 0;
		if (this.visible) {
			HomeTimeController appState = HostManager.getInstance().getAppState();
			if (appState == null) {
				return null;
			}
            // The selected day is a per-widget counter kept in the app state. It stays 0 while the
            // widget is not visible.
            selectedDay = appState.getCounter(info.appWidgetId);
        }
		logDebug("ForecastWidgetController","createView: id=%d, selectedDay=%d", info.appWidgetId, selectedDay);
		WidgetThemeConfig theme = getSettings();
		this.forecastView.setSelectedDay(selectedDay);
		this.forecastView.setForecast(ForecastDay.create(theme,info));
		// Cells cannot be clicked while a refresh is running, so taps cannot start overlapping
		// requests.
		this.forecastView.setClickable(!this.refreshing);
		WidgetInfo i = theme.getWidgetInfo(getWidgetId());
		if (i != null) forecastView.setHasConfigButton(i.hasConfigButton());
		return this.forecastView.getRemoteViews();
	}

	@Override
	public void updateViews(RemoteViews views) {
        updateConfiguration(views);
		if (this.visible) {
			setRefreshClick(views);
			// A fresh request code on every build keeps the configuration PendingIntent separate
			// from the cell intents.
			int requestCode = ++requestCodeCounter;

			Intent intent = createIntent(ForecastWidgetConfigurationActivity.class);
			views.setOnClickPendingIntent(R.id.btn_configuration, PendingIntent.getActivity(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
    }

	@Override
	protected void onStop() {

        // Removes every subscription made in onStart, plus the orientation listener added by
        // checkProblemWidgetSize. It then clears update listeners and the view cache.
        LocationSelector locationSelector = this.location.getSelector();
        if (locationSelector.changeEvent.hasListener(this.locationListener)) {
            locationSelector.changeEvent.removeListener(this.locationListener);
        }
        this.location.getData().onChange.removeListener(this.momentListener);
        HostManager.getInstance().getAppState().changeSignal.removeListener(this.locationEventListener);
        HostManager.getInstance().removeOrientationListener(this.orientationListener);
        this.updateSignal.removeAll();
        HostManager.getInstance().getStateManager().configChangeSignal.removeListener(this.unitsListener);
        this.forecastView.clearCache();
    }

    @Override
    protected void onStart() {
        LocationSelector locationSelector = this.location.getSelector();
        // Starting without a current location id throws, because the weather tasks and listeners
        // below are all keyed by that id.
        if (locationSelector.getCurrentId() == null) {
            throw new IllegalStateException("location.getId() is null");
        }
        LocationWeatherLoader observer = locationSelector.observer;
        locationSelector.changeEvent.addListener(this.locationListener);
        RemoteConfigController stateManager = HostManager.getInstance().getStateManager();
        if (!DebugLog.weatherLoadingDisabled) {
            if (MemoryInfo.highMemory) {
                HostManager.getInstance().getModel().getLocationModel().preloadWeather(locationSelector.getCurrentId(), "forecast");
            }
            ForecastWeather forecastWeather = observer.forecastTasks;
            WeatherUpdater updater = forecastWeather.getUpdaterValue();
            updater.setEnabled(true);
            // The forecast updater is enabled with long intervals, and its active flag follows
            // isBackgroundDownloadForbidden.
            updater.setIntervals(WeatherUpdater.longIntervals);
            forecastWeather.setActive(stateManager.isBackgroundDownloadForbidden());
        }
        stateManager.configChangeSignal.addListener(this.unitsListener);
        // The first update runs before the moment and app-state listeners are attached. The view
        // is reset last.
        updateIfNotRefreshing();
        this.location.getData().onChange.addListener(this.momentListener);
        HostManager.getInstance().getAppState().changeSignal.addListener(this.locationEventListener);
        this.forecastView.reset();
    }

	@Override
	protected void updateViews() {
        logDebug("ForecastWidgetController", "doUpdateRemoteViews");
        RemoteViews remoteViews = buildViews();
        if (remoteViews == null) return;
        // The rebuilt views replace the widget's current content for this widget id.
        AppWidgetManager.getInstance(this.context).updateAppWidget(getWidgetId(), remoteViews);
    }

	@Override
	protected void onScreenOff() {
		RemoteConfigController rc = HostManager.getInstance().getStateManager();
		ForecastWeather forecastWeatherLoader = this.location.getSelector().observer.forecastTasks;
		// While the screen is off, forecast downloads are delayed by the remote-config value, but
		// only if this provider may load weather in the background.
		if (rc.isBackgroundWeatherAllowed(forecastWeatherLoader.getProviderNameValue())) {
			forecastWeatherLoader.setDownloadDelay(rc.getLong("limit_background_weather_delay_ms"));
		}
	}

	@Override
	protected void onScreenOn() {
		RemoteConfigController rc = HostManager.getInstance().getStateManager();
		LocationSelector locationSelector = this.location.getSelector();
		ForecastWeather forecastWeatherLoader = locationSelector.observer.forecastTasks;
		// Turning the screen on removes the delay, then starts a load if background weather is
		// allowed for the provider.
		forecastWeatherLoader.setDownloadDelay(0);
		if (rc.isBackgroundWeatherAllowed(forecastWeatherLoader.getProviderNameValue())) {
			forecastWeatherLoader.loadWeather(false);
		}
	}
}
