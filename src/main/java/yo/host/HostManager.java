/*
 * Keeps one process-wide host object that starts the app's shared services and later finishes
 * setup once the host model has loaded. The constructor, run through start(), sets build flags,
 * installs analytics and crash reporting, and registers activity-lifecycle, screen-state and alarm
 * hooks. requestLoadWithCallback starts a single HostLoadTask; when it finishes, onModelLoaded
 * sets up networking, remote config, location, notifiers and background work. Tasks from weather
 * services, option saves and the location repository are collected in a watcher, so awaitWork can
 * defer a callback until they all finish. setModel must assign the model before the load task
 * finishes, or onModelLoaded throws.
 */
package yo.host;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import com.android.deskclock.AlarmInitReceiver;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.core.SystemContext;
import app.bitmap.BitmapLoadTask;
import app.bitmap.BitmapManager;
import app.event.Signal;
import app.core.graphics.BitmapRegistry;
import util.MemoryInfo;

import kotlin.Unit;

import app.res.AppInfo;
import app.host.BaseActivity;
import app.host.BaseFragment;
import app.weather.current.CurrentWeather;
import app.weather.current.WeatherServices;
import app.log.Logger;
import yo.valdero.ui.ValdeRoLog;

import rs.lib.mp.Analytics2;
import rs.lib.mp.AnalyticsService;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.CrashlyticsService;
import rs.lib.mp.Flags;
import rs.lib.mp.LogBuffer;
import rs.lib.mp.Task2;
import rs.lib.mp.Timer;
import rs.lib.mp.download.DownloadTimeouts;
import rs.lib.mp.download.HttpClientHolder;
import rs.lib.mp.download.InternetAccessLock;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.location.LocationMonitor;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.units.UnitSystems;
import rs.lib.mp.util.SystemUtils;
import rs.lib.util.BooleanUtil;
import rs.lib.util.CommonUtils;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.alarm.AlarmController;
import yo.alarm.lib.AlarmActivityConfig;
import yo.alarm.lib.AlarmLog;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.HostLoader;
import yo.alarm.lib.provider.ClockContentProvider;
import yo.app.AppController;
import yo.app.R;
import yo.host.billing.Billing;
import yo.host.core.HomeTimeController;
import yo.host.init.AppInitHelper;
import yo.host.nav.PicassoUtil;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.service.OngoingNotificationService;
import yo.host.startup.HostLoadTask;
import yo.host.startup.HostModel;
import yo.host.startup.StoreConfig;
import yo.host.options.DebugSettings;
import yo.host.options.GeneralOptions;
import yo.host.options.NotificationOptions;
import yo.host.widget2.WidgetHelper;
import yo.host.work.WeatherDownloadScheduler;
import yo.lib.model.landscape.LoadShowcaseTask;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LocationServer;
import yo.lib.mp.model.location.GeoLocationMonitor;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.weather.WeatherUpdater;
import yo.notification.NotificationHelper;
import yo.notification.forecast.ForecastNotifier;
import yo.notification.rain.RainNotificationController;
import yo.notification.rain.WeatherUpdateWorker;
import yo.notification.temperatureleap.TemperatureLeapNotifier;
import yo.wallpaper.WallpaperController;
import yo.widget.WidgetController;
import yo.widget.WidgetRegistry;

public class HostManager {
	/**
	 * Set at the start of construction and used to log how many milliseconds initialization took.
	 */
	public static long startTimeMillis;
	/**
	 * Assigned as the first step of the constructor, so getInstance works even when construction
	 * stops early because of initError.
	 */
	private static HostManager instance;
	private LandscapeIdResolver sessionHelper;
	private RainNotificationController rainNotifier;
	private TemperatureLeapNotifier temperatureLeapNotifier;
	private RemoteConfigController stateManager;
	private final YoWindowApplication app;
	private WeatherDownloadScheduler workManager;
	private AlarmController alarms;
	private HostModel model;
	private WeatherLoadMonitor controller;
	private Billing billing;
	/**
	 * Non-null when checkFloatSupport fails; the constructor then returns at once and leaves the
	 * remaining services unset.
	 */
	public Exception initError;
	private LocaleManager configListener;
	private EventTraceLog tracker;
	private CompositeTask workWatcher;
	private AppdataPurger updateScheduler;
	private MinuteTimer timer;
	private HostLoadTask loadTask;
	/**
	 * Last location-service id read from DebugSettings; locationListener compares against it so
	 * the geo location bridge is rebuilt only when the id changes.
	 */
	private String lastLocation;
	/**
	 * Falls back to 1 when resources or configuration are missing; onConfigurationChanged compares
	 * new configurations against it.
	 */
	private int orientation;
    /**
     * Timer adapter over the host load: isActive reports whether loading has finished, and
     * setListener triggers the load and runs the callback when it is done, at once if already
     * loaded.
     */
    public Timer loadCallback = new Timer() {
		@Override
		public boolean isActive() {
			return HostManager.getInstance().isLoaded();
		}

		@Override
		public void setListener(Task2 callback) {
			HostManager.getInstance().requestLoadWithCallback(callback);
		}
	};
	public CrashlyticsService logger;
	/**
	 * Last applied ongoing-notification state; it starts false, so a first update that also
	 * computes false starts or stops nothing.
	 */
	private boolean notificationShown;
	/**
	 * Dispatched when the ongoing notification is shown or hidden.
	 */
	public Signal onLoadSignal = new Signal();
	/**
	 * Dispatched when the count of started activities moves from 0 to 1 or from 1 to 0.
	 */
	public Signal activeCountSignal = new Signal();
	public Signal screenOnSignal = new Signal();
	public Signal screenOffSignal = new Signal();
	/**
	 * Attached to the remote config change signal in onModelLoaded, so each config change
	 * reapplies the weather settings.
	 */
	private EventListener preferencesListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			onSettingsChanged(e);
		}
	};
	private HomeTimeController appState;
	public AnalyticsService platform;
	public ComponentFactory weatherProvider = new ComponentFactory();
	public Placeholder settingsHelper = new Placeholder();
	private WidgetRegistry widgetHelper;
	public AppEventsLogger eventsLogger;
	public String appVersion;
	private NotificationHelper notificationHelper;
	public CurrentWeather telemetry;
	/**
	 * A season that the landscape shows instead of the real one, for debugging; null shows the real
	 * season.
	 */
	public String debugSeasonId;
	private ActivityLifecycleTracker activityCallbacks;
	private DownloadPolicy startupHelper;
	/**
	 * Cached screen state, read once in the constructor and updated only by screenReceiver.
	 */
	private boolean screenOn;
	/**
	 * Turns screen broadcasts into signals without duplicates: SCREEN_ON rereads the real state
	 * and dispatches only when it differs from the cache, and SCREEN_OFF dispatches only if the
	 * cache still said on.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// The real state is queried instead of trusting the action, so if it reports off
				// the off signal is sent instead.
				boolean screenOn1 = MemoryInfo.isScreenOn(getContext());
				if (screenOn != screenOn1) {
					screenOn = screenOn1;
					if (screenOn) {
						DebugLog.logDebug("Host.onScreenOn()");
						screenOnSignal.dispatchNull();
					} else {
						DebugLog.logDebug("Host.onScreenOff2()");
						screenOffSignal.dispatchNull();
					}
				}
			} else if(Intent.ACTION_SCREEN_OFF.equals(action)) {
				if (screenOn) {
					screenOn = false;
					DebugLog.logDebug("Host.onScreenOff()");
					screenOffSignal.dispatchNull();
				}
			}
		}
	};
	public BitmapRegistry bitmapManager;
	public AppInitHelper appInitHelper = new AppInitHelper();
	/**
	 * Number of started activities, raised in onActivityStarted and lowered in onActivityStopped.
	 */
	private int resumeCount = 0;
	private boolean paused = false;
	/**
	 * Clock.now() recorded when an activity stops while asleep; 0 until that first happens.
	 */
	private long lastTime = 0;

	private HostManager(YoWindowApplication application) {
		instance = this;
		app = application;
		HostModel.edition = HostModel.Edition.UNLIMITED;
        StoreConfig.isProduction = true;
        StoreConfig.store = HostModel.Store.PLAY_STORE;
		Flags.verboseLogEnabled = false;
		// After this assignment store is BETA, which decides Flags.extraFlag below.
		StoreConfig.store = HostModel.Store.BETA;
		startTimeMillis = System.currentTimeMillis();

		if (debugTracing) {
			Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
		}

		// On failure nothing after this line runs, so the caller has to check initError before
		// using the host.
		initError = checkFloatSupport();
		if (initError != null) return;

		orientation = 1;
		Resources resources = application.getResources();
		if (resources != null) {
			Configuration configuration = resources.getConfiguration();
			if (configuration != null) {
				orientation = configuration.orientation;
			} else {
				// A missing configuration or resources object is only reported; startup goes on
				// with the default orientation.
				Crashlytics.recordException(new IllegalStateException("myApplication.getResources().getConfiguration() is null"));
			}
		} else {
			Crashlytics.recordException(new IllegalStateException("myApplication.getResources() is null"));
		}

		// With isProduction true and store BETA, Flags.enabled becomes false and extraFlag becomes
		// true, so configureDebugFlags is skipped while LogBuffer, onStartup and widget debug
		// logging are turned on.
		Flags.enabled = !StoreConfig.isProduction;
		Flags.extraFlag = StoreConfig.store == HostModel.Store.BETA || !StoreConfig.isProduction;

		MainFragment.verbose = true;
		BaseActivity.DEBUG_LIFECYCLE = true;
		BaseFragment.DEBUG_LIFECYCLE = true;
		AppController.debugLogging = true;
		WallpaperController.debugEnabled = true;
		AlarmLog.enabled = true;
		ValdeRoLog.enabled = true;
		if (Flags.enabled) {
			configureDebugFlags();
		}

		if (Flags.extraFlag) {
			LogBuffer.enabled = true;
		}

        String androidIdHash = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        int osVersionCode = Build.VERSION.SDK_INT;

        // verboseLogEnabled was set false above, so this comes down to whether the API level is 29
        // or higher.
        DebugLog.strictMode = osVersionCode >= 29 || Flags.verboseLogEnabled && "866d1704505fc53e".equals(androidIdHash);
        WeatherUpdater.DEBUG = true;
		GeoLocationMonitor.DEBUG = true;
        LocationMonitor.debugMode = true;
		WidgetController.debugLogging = Flags.extraFlag;
		// With the values set above, both operands are false and the logger stays disabled.
		Logger.instance.setEnabled(Flags.enabled || Flags.verboseLogEnabled);
		if (Flags.extraFlag) {
			onStartup();
		}

        DebugLog.getAnalyticsSink().addListener(noopListener);
		LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644;
        // Both services come from ComponentFactory and are installed into the Analytics2 and
        // Crashlytics facades that the rest of this class logs through.
        platform = weatherProvider.createPrimaryComponent();
        Analytics2.setService(platform);
        logger = weatherProvider.createLandscapeComponent();
        Crashlytics.install(logger);
		SystemContext.initialize(app);
		configListener = new LocaleManager();
        bitmapManager = appInitHelper.create();
        Runtime runtime = Runtime.getRuntime();
        DebugLog.logDebug("Host.onCreate()"
                + ", manufacturer=" + Build.MANUFACTURER
                + ", model=" + Build.MODEL
                + ", Android: " + osVersionCode
                + ", total memory: " + runtime.maxMemory()/(1024*1024)+"MB"
                + ", memory consumed: " + runtime.totalMemory()/(1024*1024)+"MB"
                + ", flavor: unlimitedBeta"
        );

        sessionHelper = new LandscapeIdResolver();

		// Remote config is only built here; it is started in onModelLoaded.
		stateManager = new RemoteConfigController(weatherProvider.createSecondaryComponent());

		activityCallbacks = new ActivityLifecycleTracker();
		application.registerActivityLifecycleCallbacks(activityCallbacks);
		startupHelper = new DownloadPolicy();
		startupHelper.subscribe();

		// The initial screen state is read before the receiver is registered, so the first
		// broadcast is compared against the real state.
		screenOn = MemoryInfo.isScreenOn(application.getApplicationContext());
		IntentFilter screenIntentFilter = new IntentFilter();
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		application.getApplicationContext().registerReceiver(screenReceiver, screenIntentFilter);
		
		// Alarm classes receive this loader so they can make the host load before their task runs;
		// the task is handed to requestLoadWithCallback.
		HostLoader alarmListener = new HostLoader() {
			@Override
			public void requestLoad(Task2 task) {
				requestLoadWithCallback(task);
			}
		};

		AlarmService.debug = Flags.enabled;
		AlarmService.hostLoader = alarmListener;
		AlarmInitReceiver.hostLoader = alarmListener;
		AlarmStateManager.hostLoader = alarmListener;
		AlarmStateManager.debug = Flags.enabled;
		// Alarm events are forwarded to analytics as a two-entry map holding the action and label
		// names.
		AlarmStateManager.eventLogger = (event, actionName, labelName) -> {
			Map<String, String> map = new HashMap<String, String>();
			map.put("action", actionName);
			map.put("label", labelName);
			Analytics2.logEvent(event, map);
		};

        AlarmActivityConfig.setActivityClass(MainActivity.class);
        ClockContentProvider.setAuthority("yo.app.deskclock.provider");

        if (debugTracing) {
			Debug.stopMethodTracing();
		}

        // A missing resource's id becomes SystemContext.startupError, which later keeps
        // stopIfNotLoaded from doing anything and keeps the ongoing notification hidden.
        String resourceId = findMissingResource();
        if (resourceId != null) {
			SystemContext.startupError = resourceId;
			DebugLog.logTagged("Host", "init: failedToLoadResources!");
		}

		ForecastNotifier.init(application);

		if (Flags.extraFlag) {
			NotificationManager notificationManager = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
			// getActiveNotifications needs API 23, so older devices skip this diagnostic listing.
			if (osVersionCode >= 23) {
				StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
				if (activeNotifications != null) {
					DebugLog.logFormattedTagged("Host", "init: active notifications count %d", activeNotifications.length);
					for (int i = 0; i < activeNotifications.length; i++) {
						DebugLog.logFormattedTagged("Host", "init: active notification: id=%d", activeNotifications[i].getId());
					}
				}
			}
		}

        DebugLog.logDebug("Host.init(), ms=" + (System.currentTimeMillis() - startTimeMillis));
    }

	/**
	 * Throws until start() has created the host.
	 */
	public static HostManager getInstance() {
        if (instance == null) throw new IllegalStateException("ourInstance is null");
        return instance;
    }

	/**
	 * Runs only when Flags.enabled is true.
	 */
	private void configureDebugFlags() {
		DebugLog.profilingEnabled = false;
		DebugLog.assertEnabled = false;
		DebugLog.eraserNetEnabled = false;
		RemoteConfigController.forceFetch = false;
		StoreConfig.isProduction.booleanValue();
		DebugLog.flagY = true;
	}

	/**
	 * Used on first launch: picks the unit system from the device locale, then invalidates the
	 * writable options so they are stored again.
	 */
	private void invalidateWriteOptions() {
		UnitSystems.setCurrent(UnitSystems.detectSystemId());
		Options.getWrite().invalidate();
	}

	/**
	 * The constructor stores the new object in instance, so the result needs no keeping here.
	 */
	public static void start(YoWindowApplication application) {
		new HostManager(application);
	}
	
	public static boolean isInstanceCreated() {
		return instance != null;
	}

	private void onSettingsChanged(Object e) {
		applyWeatherSettings();
	}

	public Unit stopIfNotLoadedNow() {
		stopIfNotLoaded();
		return null;
	}

	/**
	 * Needs the model loaded, because workManager is created in onModelLoaded; with a startup
	 * error it does nothing.
	 */
	private Unit stopIfNotLoaded() {
		if (SystemContext.startupError != null) {
			return null;
		}

		updateOngoingNotification();

		workManager.start();

		return null;
	}

    private void onLoadFinished(TaskEvent event) {
        rs.lib.mp.task.Task2 task = event.getTask();
        onModelLoaded(task);
    }

	/**
	 * Any options change may switch the ongoing notification, so that is rechecked first; the geo
	 * location service is replaced only when the debug location-service id has changed, with
	 * null-aware comparison.
	 */
	private EventListener<Event> locationListener = new EventListener() {
		@Override
		public void onEvent(Object o) {
			updateOngoingNotification();

            String currentService = DebugSettings.getLocationService();
            if (CommonUtils.safeEquals(lastLocation, currentService)) return;
            lastLocation = currentService;

            GeoLocationMonitor service = getInstance().getModel().getLocationModel().getGeoLocations();
            service.setLocationService(weatherProvider.createPlatformBridge(app, lastLocation));
		}
	};

    /**
     * Weather tasks join the watcher so awaitWork waits for them too.
     */
    private EventListener<Event> workAddListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			TaskEvent event = (TaskEvent)e;
            rs.lib.mp.task.Task2 task = event.getTask();
			HostManager.this.workWatcher.add(task);
		}
	};

    /**
     * Save tasks are watched like the others and also, on finishing, restart the purge timer
     * through finishListener.
     */
    private EventListener<Event> saveTaskListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			TaskEvent event = (TaskEvent)e;
			rs.lib.mp.task.Task2 task = event.getTask();
			HostManager.this.workWatcher.add(task);
			task.onFinishSignal.addOnceListener(HostManager.this.finishListener);
		}
	};

    private EventListener<Event> startListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			TaskEvent event = (TaskEvent)e;
			rs.lib.mp.task.Task2 task = event.getTask();
			HostManager.this.workWatcher.add(task);
		}
	};

    private EventListener<Event> noopListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			// do nothing
		}
	};

    /**
     * Created on the first finished save, the timer is stopped and started again after every save,
     * so its tick, which calls purgeIfDue, is counted from the most recent save.
     */
    private EventListener<Event> finishListener = new EventListener<Event>() {
		private void purgeOnTimer(Event e) {
			HostManager.this.updateScheduler.purgeIfDue();
		}
		
		@Override
		public void onEvent(Event e) {
			if (HostManager.this.timer == null) {
				HostManager.this.timer = new MinuteTimer(20000, 1);
                HostManager.this.timer.onTick.addListener(this::purgeOnTimer);
			}

			HostManager.this.timer.stop();
			HostManager.this.timer.start();
		}
	};

    /**
     * The callback is always posted to the controller, never called directly, so it runs later
     * even when nothing is pending; workWatcher exists only after onModelLoaded.
     */
    private Unit awaitWork(final kotlin.jvm.functions.Function0 callback) {
		DebugLog.logDebug("myWorkWatcher.isFinished()=" + this.workWatcher.isFinished());
		if (this.workWatcher.isFinished()) {
			SystemContext.requireInstance().controller.post(callback);
			return null;
		}
		this.workWatcher.onFinishSignal.addOnceListener(new EventListener() {
			@Override
			public void onEvent(Object event) {
				DebugLog.logDebug("myWorkWatcher.onFinishSignal()");
				SystemContext.requireInstance().controller.post(callback);
			}
		});
		return null;
	}

    /**
     * Fails hard when the load task reports an error or when no model has been assigned through
     * setModel.
     */
    private void onModelLoaded(rs.lib.mp.task.Task2 task) {
		HostLoadTask hostTask = (HostLoadTask)task;
		if (hostTask.getError() != null) {
			throw new IllegalStateException(hostTask.getError().toString());
		}

		DebugLog.logDebug("Host.onLoad(), launchCount=" + GeneralOptions.getActivitySessionCount());
		SystemUtils.processQueue();

		if (model == null) {
			throw new IllegalStateException("myModel is null");
		}

		if (debugTracingLoad) {
			Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
		}

        System.currentTimeMillis();
        Clock.setGmtCorrection(GeneralOptions.getGmtCorrectionMinutes());

        // Example: stored 640 and installed 644 store 644 and reset the remote-config attempt
        // time; a stored -1 or an unknown current code changes nothing here.
        int updateVersionCode = MemoryInfo.getVersionCode(app);
        int installVersionCode = -1;
        int lastVersionCode = GeneralOptions.getIntPref("last_version_code", -1);
        if (updateVersionCode != -1 && lastVersionCode != -1 && updateVersionCode != lastVersionCode) {
            GeneralOptions.setIntPref("last_version_code", updateVersionCode);
            RemoteConfigController.resetAttemptTime();
        }

		// Created before the listeners below start adding tasks to it.
		workWatcher = new CompositeTask();
		workWatcher.setWatcher(true);

        LocationServer.init(app.getApplicationContext(), () -> GeneralOptions.getStringPref("client_id"));

		// One client with logging and timeouts is shared by HttpClientHolder and the networking
		// library.
		HttpClientHolder.client = buildHttpClient();
        com.androidnetworking.AndroidNetworking.initialize(app.getApplicationContext(), HttpClientHolder.client);
		if (Flags.enabled) {
			WidgetHelper.setup(app);
		}

		if (Flags.enabled) {
			if (StoreConfig.store != HostModel.Store.HUAWEI) {
                // A token fetch failure is logged as severe only when Google Play services are
                // available; on success the token goes to the debug log.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            if (!MemoryInfo.isGmsUnavailable()) {
                                Exception e = task.getException();
                                String message = "Firebase.getInstanceId failed";
                                DebugLog.logSevereWithException(message, e);
                            }
                            return;
                        }
                        DebugLog.logDebug("Firebase token: " + task.getResult());
                    }
                });
	        }
		}

        // Reading subscription state may throw; the error is recorded and loading goes on.
        try {
            Analytics2.setUserProperty("subscription_powered", BooleanUtil.toText(model.getInfoRegistry().isSubscriptionPowered()));
        } catch (Exception e) {
            Crashlytics.recordException(e);
        }
        FacebookSdk.sdkInitialize(app);
		AppEventsLogger.activateApp(app);
        eventsLogger = AppEventsLogger.newLogger(app);

		// BitmapManager may be initialized only once, so a second run of this method throws here.
		if (BitmapManager.getInstance() != null) throw new IllegalStateException("BitmapManager already initialized");
		BitmapManager.init(app);
		BitmapLoadTask.enablePngLoading = true;
		// The current config values are applied right away; the listener reapplies them on each
		// later change.
		stateManager.start();
        stateManager.configChangeSignal.addListener(preferencesListener);
        applyWeatherSettings();

		// getBilling returns null unless this branch ran.
		if (HostModel.isFreeEdition()) {
			billing = new Billing();
			billing.start();
		}

		tracker = new EventTraceLog();
		tracker.register();

		model.getInfoRegistry().readPurchases();

        WeatherServices.onTaskLaunch.addListener(workAddListener);

		LocationManager2 locationManager = model.getLocationModel();
		updateScheduler = new AppdataPurger();
		controller = new WeatherLoadMonitor();
		controller.subscribe();
		Options.getRead().onChange.addListener(locationListener);
		Options.getRead().onSaveTaskLaunch.addListener(saveTaskListener);
		locationManager.repository.getCompletion().onStartSignal.addListener(startListener);

        // Seeds lastLocation so locationListener rebuilds the bridge only when the debug setting
        // later changes.
        lastLocation = DebugSettings.getLocationService();
        GeoLocationMonitor geoLocations = locationManager.getGeoLocations();
        LocationMonitor bridge = weatherProvider.createPlatformBridge(app, lastLocation);
        geoLocations.setLocationService(bridge);

		DebugLog.installVersionCode = GeneralOptions.getInstallVersionCode();
		// An install version code of -1 means none was stored yet, which is treated as the first
		// launch: the current code is stored when known, options are rewritten and
		// host_first_launch is logged.
		boolean deviceUpdate = DebugLog.installVersionCode == -1;
		model.initServers();
		if (deviceUpdate) {
			if (updateVersionCode != -1) {
				installVersionCode = updateVersionCode;
				GeneralOptions.setInstallVersionCode(installVersionCode);
				LoadShowcaseTask.ourInstallVersionCode = installVersionCode;
			}
			invalidateWriteOptions();
			Analytics2.logEvent("host_first_launch", null);
		}

        // Reported as displayed only when notifications and the temperature notification are on in
        // options and the system allows this app's notifications.
        boolean isTemperatureEnabled = NotificationOptions.isEnabled() && NotificationOptions.isTemperatureEnabled() && (NotificationManagerCompat.from(SystemContext.requireInstance().getContext()).areNotificationsEnabled());
        Map<String, String> params = new HashMap<>();
        params.put("displayed", BooleanUtil.toText(isTemperatureEnabled));
        Analytics2.logEvent("temperature_notification", params);

		// The home location is selected before the location manager starts.
		locationManager.selectLocationId("#home", true);

		// Created here because stopIfNotLoaded starts it and needs it to exist.
		this.workManager = new WeatherDownloadScheduler();
		locationManager.start();

		model.purgeUnusedLocations();
		sessionHelper.resetRandom();
		if (Flags.enabled) {
			initTelemetry();
		}

		appState = new HomeTimeController();
		getWidgetHelper().init();
		PicassoUtil.init(app);
		AppInfo.getInstance().storeUrl = HostModel.getStoreUrl();

		notificationHelper = new NotificationHelper(app);
		// On leanback devices the notification helper never starts, and rain and
		// temperature-change work is cancelled instead of started, so work scheduled earlier does
		// not keep running.
		if (!DeviceProfile.isLeanback) {
			notificationHelper.start();
		}

		alarms = new AlarmController();

		rainNotifier = new RainNotificationController(app);
		if (DeviceProfile.isLeanback) {
			WeatherUpdateWorker.cancel(app);
		} else {
			rainNotifier.start();
		}

		temperatureLeapNotifier = new TemperatureLeapNotifier(app);
		if (DeviceProfile.isLeanback) {
			WorkManager.getInstance(app).cancelUniqueWork("temperature_change_check");
		} else {
			temperatureLeapNotifier.start();
		}

        // DeferredCallback runs later on the controller, after this method has returned.
        SystemContext.requireInstance().controller.post(new DeferredCallback(this));

		if (debugTracingLoad) {
			Debug.stopMethodTracing();
		}
	}

	/**
	 * Reads three remote-config values: the transient weather radius, the internet lock and the
	 * default home weather provider flag; the model must already be assigned.
	 */
	private void applyWeatherSettings() {
		this.model.getLocationModel().setRadius(this.stateManager.getLong("transient_weather_radius_meters"));
		InternetAccessLock.setLocked(stateManager.isInternetLocked());
		WeatherServices.firstHomeProviderIsDefault = stateManager.isFlagEnabled("first_home_weather_provider_is_default");
	}

	private OkHttpClient buildHttpClient() {
		// On API 21 and lower a missing INTERNET permission is only logged and reported; the
		// client is built anyway.
		if (Build.VERSION.SDK_INT <= 21) {
			boolean hasInternetPermission = ContextCompat.checkSelfPermission(app, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
			DebugLog.logFormattedTagged("Host", "buildOkHttpClient: hasInternetPermission=%b", hasInternetPermission);
			if (!hasInternetPermission) {
				Crashlytics.recordException(new IllegalStateException("Internet permission missing"));
			}
		}

		OkHttpClient.Builder builder = new OkHttpClient.Builder();

        com.androidnetworking.interceptors.HttpLoggingInterceptor loggingInterceptor = new com.androidnetworking.interceptors.HttpLoggingInterceptor(message -> DebugLog.logTagged("OkHttp", message));
        // Full request and response bodies are logged only when Flags.enabled; otherwise logging
        // is off.
        com.androidnetworking.interceptors.HttpLoggingInterceptor.Level loggingLevel = com.androidnetworking.interceptors.HttpLoggingInterceptor.Level.NONE;
        if (Flags.enabled) {
            loggingLevel = com.androidnetworking.interceptors.HttpLoggingInterceptor.Level.BODY;
        }

        loggingInterceptor.setLevel(loggingLevel);
        builder.addInterceptor(loggingInterceptor);

        // Every timeout comes from DownloadTimeouts and is given in milliseconds.
        builder.connectTimeout(DownloadTimeouts.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(DownloadTimeouts.readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(DownloadTimeouts.writeTimeout, TimeUnit.MILLISECONDS)
                .callTimeout(DownloadTimeouts.callTimeout, TimeUnit.MILLISECONDS);

        return builder.build();
    }

	/**
	 * Checks that float NaN handling works on this device.
	 */
	private Exception checkFloatSupport() {
		float f = 2;
		if (f > 2 || f == 2) {
		}
		// Returns an error only when NaN is not recognized as NaN.
		if (!Float.isNaN(Float.NaN)) {
			return new RuntimeException("NaN test failed");
		}
		return null;
	}

    /**
     *
     * @return id of broken resource in case a resource does not exist
     */
	private String findMissingResource() {
		// resourceId is updated before each lookup, so if getDrawable throws, the catch returns
		// the id being checked; for example, an exception on the ic_yowindow lookup returns
		// "ic_yowindow".
		String resourceId = "settings";
		try {
			Drawable icon = ContextCompat.getDrawable(app, R.drawable.ic_settings_grey600_24dp);
			if (icon == null) return resourceId;
			resourceId = "ic_yowindow";
			icon = ContextCompat.getDrawable(app, R.drawable.ic_yowindow);
			if (icon == null) {
				return resourceId;
			}
			resourceId = "weatherIcon";
			if (ContextCompat.getDrawable(app, R.drawable.weather_icons_color_large_01) == null) return resourceId;
			resourceId = "temperatureIcon";
			if (ContextCompat.getDrawable(app, R.drawable.t0) == null) return resourceId;
		}
		catch(Exception e) {
			return resourceId;
		}
		// The raw atlas is looked up by name, and getIdentifier returns 0 when it is missing,
		// which is reported as "uiAtlas".
		if (getContext().getResources().getIdentifier("xhdpi_ui_bin", "raw", getContext().getPackageName()) == 0) {
			return "uiAtlas";
		}
		return null;
	}

	private void updateOngoingNotification() {
		boolean shouldShow;
		// Hidden on leanback devices, when disabled in options, or after a startup resource error.
		if (DeviceProfile.isLeanback || !NotificationOptions.isEnabled() || SystemContext.startupError != null) {
			shouldShow = false;
        } else {
            shouldShow = true;
        }

        // before Lollipop the ongoing notification also requires the temperature notification
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shouldShow = shouldShow && NotificationOptions.isTemperatureEnabled();
        }

		// The service is started or stopped only when the computed state differs from the last
		// one, so repeated calls do nothing.
		if (notificationShown == shouldShow) return;

		notificationShown = shouldShow;

		Intent intent = new Intent(app, OngoingNotificationService.class);
		if (shouldShow) {
			// API 26 and later require startForegroundService for a service that will show a
			// notification.
			if (Build.VERSION.SDK_INT >= 26) {
				app.startForegroundService(intent);
			} else {
				app.startService(intent);
			}
		} else {
			app.stopService(intent);
		}

		// onLoadSignal is dispatched only after a real change in visibility.
		onLoadSignal.dispatch(null);
	}

	public HostModel getModel() {
		return model;
	}

	public RainNotificationController getRainNotifier() {
		return rainNotifier;
	}

	private void initTelemetry() {
		initTelemetryClient();
	}
	
	private void initTelemetryClient() {
		telemetry = new CurrentWeather();
	}

	public RemoteConfigController getStateManager() {
		return stateManager;
	}

	public TemperatureLeapNotifier getTemperatureLeapNotifier() {
		return temperatureLeapNotifier;
	}

	public Context getContext() {
		return this.app;
	}

	public long getLastTime() {
		return lastTime;
	}

	public WeatherDownloadScheduler getWorkManager() {
		return this.workManager;
	}

	public WidgetRegistry getWidgetHelper() {
		// Created lazily on first use, because onModelLoaded calls it before anything else needs
		// it.
		if (this.widgetHelper == null) {
			this.widgetHelper = new WidgetRegistry(this.app);
		}
		return this.widgetHelper;
	}

	public LandscapeIdResolver getSessionHelper() {
		return sessionHelper;
	}

	public void setModel(HostModel model) {
		// The model can be assigned only once; a second assignment throws.
		if (this.model != null) throw new IllegalStateException("myModel is already assigned");
		this.model = model;
	}

	public boolean isLoaded() {
		// False before the first load request and while the task is still running.
		return loadTask != null && loadTask.isFinished();
	}

	public boolean isNotificationShown() {
		return notificationShown;
	}

	public HomeTimeController getAppState() {
		return this.appState;
	}

	/** The host lives as long as the app's process: nothing finishes it. */
	public boolean isFinishing() {
		return false;
	}

	/**
	 * True while at least one activity is started.
	 */
	public boolean hasActivities() {
		return resumeCount != 0;
	}

    public boolean isPaused() {
        return paused;
    }
	
	public void resume() {
		// pause and resume only flip the flag and ignore repeated calls in the same state.
		if (!paused) return;
		this.paused = false;
	}
	
	public ActivityLifecycleTracker getActivityCallbacks() {
		return this.activityCallbacks;
	}
	
	public void pause() {
		if (paused) return;
		paused = true;
	}
	
	public AlarmController getAlarms() {
		return alarms;
	}

	public DownloadPolicy getStartupHelper() {
		return startupHelper;
	}

	public Billing getBilling() {
		return this.billing;
	}
	
	public LocaleManager getConfigListener() {
		return configListener;
	}
	
	public interface OrientationListener {
		void onOrientationChanged(boolean portrait);
	}

	/**
	 * A set, so registering the same listener twice has no extra effect, and notification order is
	 * unspecified.
	 */
	private Set<OrientationListener> orientationListeners = new HashSet<OrientationListener>();

	/**
	 * Constant false, so the method tracing in the constructor and onModelLoaded is skipped.
	 */
	private boolean debugTracing = false;

	private boolean debugTracingLoad = false;

	public boolean needsSetup = false;
	
	public void removeOrientationListener(OrientationListener listener) {
		orientationListeners.remove(listener);
	}

	private void onStartup() {
	}

	public void onActivityStopped(boolean asleep) {
		// Only a stop while asleep updates lastTime.
		if (asleep) {
			lastTime = Clock.now();
		}

		--resumeCount;
		// Signals only when the last started activity stops.
		if (resumeCount == 0) activeCountSignal.dispatch(null);
	}

    public void onActivityStarted() {
		resumeCount++;
		// Signals only on the first started activity.
		if (resumeCount == 1) activeCountSignal.dispatch(null);
	}

	public void postToHost(kotlin.jvm.functions.Function0<Unit> action) {
		// The action is wrapped in ActionWrapper together with this host and posted to the
		// controller instead of being run at once.
		SystemContext.requireInstance().controller.post(new ActionWrapper(this, action));
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		// The locale manager sees every configuration change; orientation listeners are called
		// only when the orientation value changes.
		configListener.onConfigurationChanged(newConfig);
		if (newConfig.orientation == orientation) return;

		orientation = newConfig.orientation;

		for (Iterator it = orientationListeners.iterator(); it.hasNext();) {
			OrientationListener listener = (OrientationListener)it.next();
			// Listeners get true only for portrait, so landscape and any other orientation value
			// both arrive as false.
			listener.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
		}
	}
	
	public HostLoadTask requestLoad() {
		return requestLoadWithCallback(null);
	}

	/**
	 * Every call returns the same task, created and started on the first call; a null callback
	 * just triggers loading.
	 */
	public HostLoadTask requestLoadWithCallback(Task2 callback) {
		DebugLog.logDebug("Host.requestLoad()");
		SystemUtils.processQueue();
		if (loadTask == null) {
			loadTask = new HostLoadTask();
            loadTask.onFinishCallback = HostManager.this::onLoadFinished;
			loadTask.start();
		}
			
		if (loadTask.isFinished()) {
			// When loading has already finished, the callback runs synchronously on the caller's
			// thread.
			if (callback!= null) callback.run();
		}
		else {
			if (callback != null) {
                // Otherwise the callback runs once, from the task's finish signal.
                loadTask.onFinishSignal.addOnceListener(new EventListener() {
					@Override
					public void onEvent(Object object) {
						callback.run();
					}
				});
			}
			// Starts the task if it exists but has not started yet.
			if (!loadTask.isStarted()) {
				loadTask.start();
			}
		}
		
		return loadTask;
	}

	public void addOrientationListener(OrientationListener listener) {
		orientationListeners.add(listener);
	}

	/**
	 * Public wrapper around awaitWork; the callback always runs later through the controller.
	 */
	public Unit awaitWorkNow(kotlin.jvm.functions.Function0 callback) {
		awaitWork(callback);
		return null;
	}
}
