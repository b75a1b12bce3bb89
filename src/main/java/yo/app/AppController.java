/*
 * Drives the app screen from view attachment to a running scene. attachView posts a short chain
 * that ends in startPreload, which builds one composite preload task; the host startup, surface
 * creation, location resolution, UI atlas, textures and the first landscape all join that task.
 * When the surface is created, a second composite task and the wait screen are set up, and once a
 * location id is known the model selects it and the landscape load starts. When the preload
 * finishes, afterPreload checks the loaded assets, starts the landscape and calls ready, which
 * goes on to ads and the wait-screen fade-out. Work moves between the SystemContext controller and
 * the surface view's thread controller, and most posted steps recheck isDisposing because dispose
 * may run in between. Lifecycle calls (onStart/onStop, resume/pause, native window open/close) set
 * flags that gate whether content is started, stopped or resumed.
 */
package yo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.core.SystemContext;
import app.core.android.util.LocationSupport;
import app.event.Signal;
import app.gl.GlRenderer;
import app.gl.TextureBase;
import app.text.field.FontManager;
import app.bitmap.BitmapManager;
import app.bitmap.PixelBuffer;
import app.sound.SoundManager;
import app.core.thread.GlThreadController;
import app.main.stage.WeatherSession;
import app.res.session.landscape.LandscapeIdUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.gl.atlas.TextureAtlasLoadTask;
import rs.lib.mp.Analytics2;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Density;
import rs.lib.mp.Flags;
import rs.lib.mp.Log2;
import rs.lib.mp.RsError;
import rs.lib.mp.ads.AdsAvailability;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.ListenerTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.time.Moment;
import rs.lib.mp.theme.ThemeBase;
import rs.lib.mp.theme.ViewHost;
import rs.lib.util.BooleanUtil;
import rs.lib.util.CommonUtils;

import yo.activity.ActivityInputParser;
import yo.activity.ImmediateTask;
import yo.activity.MainFragment;
import yo.activity.NotificationExtras;
import yo.activity.SceneController;
import yo.app.debug.DebugScreenHolder;
import yo.app.hud.HudStage;
import yo.app.hud.ParallaxSurfaceView;
import yo.app.loader.GameController;
import yo.app.moment.LocationMoment;
import yo.app.script.ScriptRunner;
import yo.app.view.ads.BannerController;
import yo.app.view.ads.InterstitialController;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.NativeInterstitialController;
import yo.app.view.ads.NativeSplashAdController;
import yo.app.view.ads.NativeSplashAdLoadTask;
import yo.app.view.ads.NativeSplashAdOwner;
import yo.host.HostManager;
import yo.host.LandscapeIdResolver;
import yo.host.LocationPermissions;
import yo.host.RandomLandscapeScheduler;
import yo.host.UiLoadTask;
import yo.host.core.SelectLocationTask;
import yo.host.core.TiltController;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.skin.UiSkinInitializer;
import yo.host.skin.WaitScreenController;
import yo.host.startup.HostModel;
import yo.host.startup.LicenseInfo;
import yo.host.options.DebugSettings;
import yo.host.options.GeneralOptions;
import yo.host.options.LicenseOptions;
import yo.host.options.PsiTimestamps;
import yo.lib.gl.stage.YoGLSurfaceView;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.ui.screen.wait.ProgressWaitPage;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.location.moment.MomentController;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.GeoLocationMonitor;
import yo.lib.mp.model.location.GeoLocationRequestTask;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.Location3;
import yo.lib.mp.model.location.LocationFlags;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;
import yo.lib.mp.model.location.weather.CurrentWeatherCache;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.LocationWeatherLoader;

/**
 * Base controller of the app screen: preload, location and landscape selection, ads and lifecycle.
 */
@SuppressLint("RtlHardcoded")
public abstract class AppController {
	/**
	 * Gates the extra debug log lines written by the lifecycle and preload methods.
	 */
	public static boolean debugLogging;
	/**
	 * When set, startLocationRequest keeps re-requesting the current weather every 5000 ms for as
	 * long as the thread controller keeps running.
	 */
	public static boolean isTestMode;
	private SoundManager soundManager;
	private SceneController gdprController;
	private BannerController bannerController;
	private InterstitialController interstitialController;
	private InterstitialOwner interstitialOwner;
	private NativeInterstitialController nativeInterstitialController;
	private NativeSplashAdOwner nativeSplashAdOwner;
	/**
	 * Cast to MainFragment in initializeContent when role is 1, so in that role it must hold a
	 * MainFragment.
	 */
	protected Fragment fragment;
	protected View contentView;
	private LocationMoment model;
	/**
	 * Holds the surface view (layer), the wait screen and the renderer. It is created in
	 * startPreload and nulled in dispose; getThreadController and isStageReady return null or
	 * false while it is null.
	 */
	private DebugScreenHolder stageView;
	private ViewGroup rootLayout;
	/**
	 * Top-level composite task of the launch. Each startup step adds a child while this task is
	 * running, and it only finishes once every child is done. afterPreload disposes it and dispose
	 * cancels it, and both set it to null.
	 */
	private CompositeTask preloadTask;
	/**
	 * Created when the surface exists and added into preloadTask. It collects the GL-side work:
	 * the location hold, the UI atlas, the textures and the first landscape load.
	 */
	private CompositeTask glPreloadTask;
	/**
	 * Landscape id resolved by selectLocation and read by loadLandscape, which throws if it is
	 * still null.
	 */
	private String preloadLandscapeId;
	public TextureAtlasLoadTask tutorialTask;
	private ImmediateTask gdprTask;
	private NativeSplashAdLoadTask nativeSplashAdLoadTask;
	private UiLoadTask uiPreloadTask;
	/**
	 * Each ListenerTask is started by hand and finished with done(). While one is open, its parent
	 * composite cannot finish.
	 */
	private ListenerTask startupTask;
	private ListenerTask landscapeWatchTask;
	private ListenerTask locationPermissionTask;
	private ListenerTask locationKnownTask;
	/**
	 * Created from the thread that delivers the surface-created event; released in dispose.
	 */
	private WeatherSession glThread;
	/**
	 * Non-null only between onHostReady and the surface-created handling. Once it is set to null,
	 * a repeated surface event is recognised as a second call.
	 */
	private Task2 surfaceCreatedTask;
	/**
	 * Location id chosen during launch. notifyLocationKnown selects it on the model, and the wait
	 * screen's progress page shows it.
	 */
	private String pendingLocationId;
	private GameController landscapeController;
	private HudStage hostStage;
	private TiltController renderHost;
	private ScreenshotController splashController;
	private ScriptRunner viewController;
	/**
	 * Set by onHostReady. pause and resume touch the location service only after this is true.
	 */
	private boolean isReady;
	private Runnable restartRunnable;
	private LandscapeLoadTask landscapeLoadTask;
	private YoStageLandscapeSelectTask landscapeSelectTask;
	private SelectLocationTask locationSelectTask;
	private MinuteTimer goLiveTimer;
	private MinuteTimer resetHomeTimer;
	/**
	 * Runs when the consent task finishes. A null gdprController means dispose has already
	 * detached it, so nothing is started. Otherwise it logs the elapsed seconds, starts the banner
	 * and hands the finished task to the controller.
	 */
	private Task2.FinishCallback gdprFinishListener = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			if (gdprController == null) {
				return;
			}
			DebugLog.logDebug("gdprTaskSec=" + (Clock.now() - gdprTask.getStartMs()) / 1000.0F);
			initAds();
			gdprController.attach(gdprTask);
		}
	};
	/**
	 * Completion handler of the top-level preload task; it decides whether the launch goes on to
	 * afterPreload or stops with an error.
	 */
	private Task2.FinishCallback preloadFinishListener = new Task2.FinishCallback() {

		// The dispose check is repeated here because this runs later, from the thread controller's
		// queue.
		private void afterPreloadAction() {
			if (isDisposing) {
				return;
			}
			afterPreload();
		}

		@Override
		public void onFinish(TaskEvent event) {
			if (debugLogging) {
				DebugLog.logDebug("App.onPreloadFinish()");
			}
			// dispose cancels the preload task, so a cancelled finish means the screen is going
			// away and nothing else runs.
			if (event.getTask().isCancelled()) {
				if (debugLogging) {
					DebugLog.logDebug("App.onPreloadFinish(), cancelled");
				}
				return;
			}
			if (isDisposing) {
				return;
			}
			// The UI loader finished without an atlas. Out-of-memory is rethrown as the original
			// OutOfMemoryError, with the density name added to the crash keys. Any other error
			// becomes preloadError, and preloadDoneSignal fires, so listeners see the failure and
			// afterPreload never runs.
			if (uiPreloadTask != null && uiPreloadTask.getUiLoader() != null && uiPreloadTask.getUiLoader().getAtlas() == null) {
				RsError error = uiPreloadTask.getUiLoader().getError();
				if ("outOfMemory".equals(error.getId())) {
					Crashlytics.setString("source", "UiAtlas load error");
					Crashlytics.setString("uiDpiId", Density.INSTANCE.getDensityNames()[DeviceProfile.sizeClass]);
					throw (OutOfMemoryError) error.getCause();
				}
				preloadError = new RsError("error", "" + uiPreloadTask.dpiId);
				preloadError.setInternalMessage("uiAtlas load error, error=" + error + ", dpiId=" + uiPreloadTask.dpiId);
				preloadDoneSignal.dispatch(null);
				return;
			}
			// The host stage starts loading first, and the rest of the work is queued on the
			// thread controller.
			hostStage.startLoading();
			getThreadController().post(() -> afterPreloadAction());
		}
	};
	/**
	 * Runs once the GL surface exists. It builds the GL preload, the model, the wait screen and
	 * the UI atlas load.
	 */
	private EventListener glSurfaceCreatedListener = new EventListener<Event>() {

		private Unit finishSurfaceTask() {
			if (surfaceCreatedTask == null) {
				DebugLog.logSevere("App.onGLSurfaceCreated() called for the second time");
				return null;
			}
			if (isDisposing) {
				return null;
			}
			surfaceCreatedTask.done();
			surfaceCreatedTask = null;
			return null;
		}

		@Override
		public void onEvent(Event event) {
			if (debugLogging) {
				DebugLog.logDebug("App.onGLSurfaceCreated()");
			}
			// Removed at once so that later surface events do not reach this handler.
			stageView.layer.onSurfaceCreated.removeListener(AppController.this.glSurfaceCreatedListener);

			// locationKnownTask is started but stays open until loadLandscape calls done(). This
			// keeps glPreloadTask, and through it preloadTask, from finishing before the texture
			// and landscape tasks have been added.
			glPreloadTask = new CompositeTask();
			glPreloadTask.setName("App.myGlPreloadTask");

			locationKnownTask = new ListenerTask();
			locationKnownTask.setName("App.myLocationKnownTask");
			glPreloadTask.add(locationKnownTask);
			locationKnownTask.start();

			preloadTask.add(glPreloadTask);

			if (surfaceCreatedTask == null) {
				DebugLog.logSevere("App.onGLSurfaceCreated() called for the second time");
				return;
			}

			// The model belongs to exactly one surface creation; a second one would leak the first
			// model's listeners.
			if (model != null) {
				throw new RuntimeException("myModel is already created");
			}

			model = new LocationMoment(appId);
			model.getMomentModel().day.setDebugSeasonId(HostManager.getInstance().debugSeasonId);
			model.getMomentModel().weatherController.setDebugWeather(HostManager.getInstance().telemetry);
			model.setEnabled(true);

			// Created from the thread that delivers this event; dispose releases it.
			glThread = WeatherSession.create(Thread.currentThread());

			// The size class is computed, written into DeviceProfile.sizeClass and used for the
			// stage scale in one expression. The crash keys in preloadFinishListener read the same
			// stored value.
			stageView.getRootView().getDisplayController().setLevelAndScale(DeviceProfile.sizeClass = DeviceProfile.computeSizeClass(context));

			// The wait screen controller becomes the host through which the landscape controller
			// runs its select tasks, so selectLandscape and selectLocationDirect go through it.
			WaitScreenController waitScreenController = new WaitScreenController(getStageView().getRenderer());
			waitScreenController.name = "WaitScreenController.App";
			landscapeController.setHost(waitScreenController);

			WaitScreen screen = waitScreenController.getScreen();
			// its progress page follows the host's locations and shows the progress of the GL preload
			screen.setLocationManager(HostManager.getInstance().getModel().getLocationModel());
			screen.setTask(glPreloadTask);
			Stage stage = getStageView().getRootView();
			stage.name = "App stage";
			stage.addChild(screen);
			screen.setVisible(true);
			stageView.waitScreen = screen;
			waitScreenController.start();
			// The UI atlas load joins glPreloadTask in successive mode. Its own callback,
			// onUiPreloadFinish, sets up the fonts and theme as soon as it finishes.
			uiPreloadTask = createUiPreloadTask();
			uiPreloadTask.onFinishCallback = uiPreloadFinishCallback;
			glPreloadTask.add(uiPreloadTask, true, "successive");
			// Placeholder background for the wait screen; onUiPreloadReady resets it to 0.
			stage.setBackgroundColor(1146545);
			// selectLocation posts notifyLocationKnown only once the stage is ready. If the
			// location was chosen before the surface existed, the call is made here; the once-only
			// guard in notifyLocationKnown stops a double call.
			if (pendingLocationId != null) {
				notifyLocationKnown();
			}
			// Completes surfaceCreatedTask on a later turn of the SystemContext controller, after
			// this handler has added the GL tasks to the preload.
			SystemContext.requireInstance().controller.post(() -> finishSurfaceTask());
		}
	};

	/**
	 * Passed to the ad dialogs so that closing them continues with the wait-screen fade-out.
	 */
	private Runnable scheduleStartUiRunnable = () -> scheduleStartUi();

	/**
	 * Handles the download started for a startup location that had no info yet. On success it
	 * selects the id returned by the primary info's getServerLandscapeIdRaw on both the host's
	 * location manager and this controller. On error or cancel it falls back to the location
	 * manager's current selection.
	 */
	private EventListener locationDownloadListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			LocationInfoDownloadTask task = (LocationInfoDownloadTask) ((TaskEvent) event).getTask();
			LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
			// Removed at once, so that this handler runs once per download task.
			task.onFinishSignal.removeListener(this);
			if (!task.isCancelled() && task.getError() == null) {
				String locationId = task.getPrimaryInfo().getServerLandscapeIdRaw();
				locationManager.selectLocation(locationId);
				selectLocation(locationId);
				return;
			}
			String locationId = locationManager.getSelectedId();
			selectLocation(locationId);
		}
	};
	/**
	 * Listener on the geo request task built in createGeoLocationTask.
	 */
	EventListener geoLocationDetectListener = (EventListener<Event>) event -> onGeoLocationDetectFinish(event);
	/**
	 * Listener on the location manager's IP detection task, added in createIpLocationTask.
	 */
	EventListener ipLocationListener = (EventListener<Event>) event -> onIpLocationFinish(event);
	private Task2.FinishCallback uiPreloadFinishCallback = event -> onUiPreloadFinish(event);
	/**
	 * Reloads the landscape when the home or info part of the model's location changes. Changes
	 * that arrive while a location select task is running are ignored, so they do not conflict
	 * with that switch.
	 */
	private EventListener locationChangeListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (isDisposing) {
				return;
			}
			LocationFlags delta = (LocationFlags) ((DeltaEvent) event).delta;
			if ((delta.home || delta.info) && locationSelectTask == null) {
				SystemContext.requireInstance().controller.post(new rs.lib.mp.Task2() {
					@Override
					public void run() {
						if (isDisposing) {
							return;
						}
						updateLandscape(false);
					}
				});
			}
		}
	};
	private EventListener optionsChangeListener = (EventListener<Event>) event -> onOptionsChanged(event);
	private WaitScreen.FinishCallback waitScreenFinishCallback = cancelled -> onWaitScreenFinished(cancelled);
	/**
	 * Refreshes the weather day limit and redraws the stage whenever the host's info registry
	 * changes.
	 */
	private EventListener stageReadyListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (isDisposing) {
				return;
			}
			refreshAfterStart();
		}
	};
	/**
	 * Clears locationSelectTask only if it is still this task, because a newer select may have
	 * replaced it. On success it cancels the thread controller's pending select and writes the
	 * normalized id back to the location manager; "#home" is stored with the home flag.
	 */
	private Task2.FinishCallback locationSelectFinishCallback = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			SelectLocationTask task = (SelectLocationTask) event.getTask();
			if (task == locationSelectTask) {
				locationSelectTask = null;
			}
			if (!task.isCancelled() && task.getError() == null) {
				getThreadController().getPendingSelect().cancel();
				String locationId = LocationIds.normalizeId(task.getAbstractId());
				SystemContext.requireInstance().controller.post(new Function0<Unit>() {
					@Override
					public Unit invoke() {
						LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
						boolean isHome = "#home".equals(locationId);
						locationManager.selectLocationId(locationId, isHome);
						locationManager.flushPendingEvent();
						return null;
					}
				});
			}
		}
	};
	/**
	 * Subscribed by updateLandscape while the resolved location is "#random" and the app is not
	 * paused; each tick reloads the landscape.
	 */
	private final EventListener<Event> randomLandscapeListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			DebugLog.logDebug("onRandomLandscapeChange(), currentId=" + HostManager.getInstance().getSessionHelper().getRandomLocations().getCurrentId());
			updateLandscape(false);
		}
	};
	private EventListener shakeListener = (EventListener<Event>) event -> onShake(event);
	/**
	 * Fires after a minute of user inactivity and returns the moment to live time. Ticks that
	 * arrive before the stage exists are dropped.
	 */
	private EventListener goLiveListener = new EventListener<Event>() {
		private void goLive() {
			model.getMomentModel().momentController.goLive();
		}

		@Override
		public void onEvent(Event event) {
			if (!isStageReady()) {
				return;
			}
			getThreadController().post(() -> goLive());
		}
	};
	/**
	 * homeResetSignal fires on every tick. The switch back to "#home" only happens once the stage
	 * exists.
	 */
	private EventListener resetHomeListener = new EventListener<Event>() {
		private void resetHome() {
			selectLocationDirect("#home", false);
		}

		@Override
		public void onEvent(Event event) {
			DebugLog.logDebug("onResetToHomeTick");
			homeResetSignal.dispatch(null);
			if (!isStageReady()) {
				return;
			}
			getThreadController().post(() -> resetHome());
		}
	};
	private EventListener invalidateListener = new EventListener<Event>() {
		private void invalidateView() {
			getStageView().view.invalidate();
		}

		@Override
		public void onEvent(Event event) {
			if (isDisposing) {
				return;
			}
			getThreadController().post(() -> invalidateView());
		}
	};
	public Signal landscapeSignal = new Signal<>();
	public Signal hostReadySignal = new Signal<>();
	public Signal landscapeChangedSignal = new Signal<>();
	public Signal preloadDoneSignal = new Signal<>();
	public Signal startSignal = new Signal<>();
	public Signal stopSignal = new Signal<>();
	public Signal resumeSignal = new Signal<>();
	public Signal pauseSignal = new Signal<>();
	public Signal nativeWindowOpenSignal = new Signal<>();
	public Signal nativeWindowClosedSignal = new Signal<>();
	public Signal disposeSignal = new Signal<>();
	public Signal backPressedSignal = new Signal<>();
	public Signal uiReadySignal = new Signal<>();
	/**
	 * Parsed launch input: location id, date and time, and whether this is a plain launch.
	 * onHostReady and ready read it.
	 */
	public ActivityInputParser startupOptions = new ActivityInputParser();
	/**
	 * Set only when the UI atlas fails to load; it is dispatched to listeners through
	 * preloadDoneSignal.
	 */
	public RsError preloadError = null;
	/**
	 * Checked as 1, 2 and 3 in onHostReady, initializeContent and createLocationAutoDetectTask;
	 * setRole changes it.
	 */
	private int role = 1;
	private boolean isContentStarted = false;
	private boolean isDisposing = false;
	private boolean isPreloading = false;
	private boolean glLocationKnownCalled = false;
	/**
	 * Both flags start true, so the first onStart and resume are treated as real transitions and
	 * are not logged as repeats.
	 */
	protected boolean isStopped = true;
	protected boolean isPaused = true;
	/**
	 * Counts opened native windows; 0 when the app's screen is active.
	 */
	protected int nativeWindowCounter = 0;
	/**
	 * True while auto-detection runs after the home location turned out to be missing. onStart
	 * then leaves the launch-stuck timer stopped.
	 */
	private boolean isLocationRetry = false;
	/**
	 * Value -1 means data refresh on resume is allowed. onNewIntent sets it to now + 300000 ms for
	 * a notification intent, and resume clears it once the clock has passed that time. Example:
	 * intent at T, resume at T+60000 keeps the value and skips the refresh; resume at T+400000
	 * clears it and refreshes.
	 */
	private long lastResumeTimeMs = -1L;
	public Signal homeResetSignal = new Signal<>();
	private final String appId;
	/**
	 * Reports a stuck launch if it fires. ready and dispose stop it and set it to null; onStop,
	 * onStart and onFirstLocationKnown stop or restart it.
	 */
	private MinuteTimer launchStuckTimer;
	protected Context context;
	private long createdTimeMs;

	/**
	 * The stuck-launch timer is armed with 60000 ms when the controller is created; ready or
	 * dispose must stop it first.
	 */
	public AppController(Context context, String appId) {
		this.appId = appId;
		// reports a crash when the launch does not finish within a minute
		launchStuckTimer = new MinuteTimer(60000L, 1);
		launchStuckTimer.onTick.addListener(new EventListener<Event>() {
			@Override
			public void onEvent(Event event) {
				// Removed on the first tick, so a stuck launch is reported at most once per
				// listener.
				launchStuckTimer.onTick.removeListener(this);
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				// Two hard-coded device identifiers and debug builds (Flags.enabled) are excluded
				// from the report.
				boolean isKnownIssueDevice = "TrendMicro".equals(manufacturer) || "vivo X9".equals(model);
				if (!isKnownIssueDevice && !Flags.enabled) {
					Crashlytics.setLong("activity session count", GeneralOptions.getActivitySessionCount());
					Crashlytics.setString("myGlPreloadTask", glPreloadTask != null ? glPreloadTask.toString() : "null");
					Crashlytics.recordException(new IllegalStateException("Launch stuck"));
				}
			}
		});
		Log2.info("myLaunchStuckTimer.start(), App()");
		launchStuckTimer.start();
		this.context = context;
		createdTimeMs = System.currentTimeMillis();
	}

	/**
	 * Completes the watcher task that selectLocation added to the preload. After this call the
	 * preload can finish.
	 */
	Unit finishLandscapeWatch() {
		if (isDisposing) {
			return null;
		}
		landscapeWatchTask.done();
		landscapeWatchTask = null;
		return null;
	}

	/**
	 * The landscape counts as a preview only when the load came from a run request and succeeded.
	 * The watcher is completed in every case, so a failed load does not leave the preload waiting.
	 */
	private void onLandscapeTaskFinish(boolean fromRun, TaskEvent event) {
		boolean success = event.getTask().isSuccess();
		hostStage.getContainer().landscapePreview = fromRun && success;
		SystemContext.requireInstance().controller.post(() -> finishLandscapeWatch());
	}

	Unit initializeContentTask() {
		initializeContent();
		return null;
	}

	Unit dispatchLandscapeChanged() {
		if (isDisposing) {
			return null;
		}
		landscapeChangedSignal.dispatch(null);
		return null;
	}

	/**
	 * Pauses the host stage once per counted native window; setNativeWindowCounter uses this when
	 * it starts with several windows open.
	 */
	private void requestPauseCount(int count) {
		DebugLog.logDebug("requesting pause, count=" + count);
		if (hostStage != null) {
			for (int i = 0; i < count; i++) {
				hostStage.pause();
			}
		}
	}

	private void afterWaitScreenFadeOut() {
		SystemContext.requireInstance().controller.post(() -> dispatchLandscapeChanged());
	}

	private void resumeStage(boolean resumePlayer) {
		if (resumePlayer) {
			HudStage stage = hostStage;
			if (stage != null) {
				stage.resume();
			}
		}
	}

	private void resumeContent() {
		if (isDisposing) {
			return;
		}
		hostStage.resume();
		model.setEnabled(true);
	}

	/**
	 * Runs from the thread controller's queue; the dispose check covers the gap since
	 * updateLandscape posted it.
	 */
	private void selectLandscapeAfterPreload(String locationId, String landscapeId, boolean isReloadPending, boolean forceRandomPick) {
		if (isDisposing) {
			return;
		}
		selectLandscapeIfChanged(locationId, landscapeId, isReloadPending, forceRandomPick);
	}

	/**
	 * Runs once after the preload. It checks the loaded assets, shows the stage and starts the
	 * first landscape, then hands over to ready.
	 */
	private void afterPreload() {
		if (isDisposing) {
			Log2.info("myLaunchStuckTimer.stop(), afterPreload()");
			launchStuckTimer.stop();
			return;
		}
		isPreloading = false;
		// The cancelled state is read before dispose. The finish callback is cleared first so
		// disposing the task cannot call back into this listener.
		boolean isPreloadCancelled = preloadTask.isCancelled();
		Task2 task = preloadTask;
		task.onFinishCallback = null;
		task.dispose();
		preloadTask = null;
		if (isPreloadCancelled) {
			if (debugLogging) {
				DebugLog.logDebug("App.afterPreload(), isPreloadCancelled");
			}
			return;
		}

		// onStop skips stopping content while preloading; if the app was stopped during the
		// preload, content is stopped here.
		if (isStopped) {
			stopContentInternal();
		}

		// The sky atlas and overcast texture must be loaded by now. Each one throws with the
		// task's error if it is missing.
		TextureAtlasLoadTask skyAtlasTask = hostStage.getContainer().getTextureController().skyAtlasTask;
		if (skyAtlasTask.getAtlas() == null) {
			throw new RuntimeException("skyAtlas is null, task.error=" + skyAtlasTask.getError()
					+ ", skyAtlasTask.cancelled=" + skyAtlasTask.isCancelled());
		}
		// Points the surface view at the host stage's container before the UI is prepared.
		stageView.show();
		stageView.view.yostage = hostStage.getContainer();
		prepareUi();

		TextureBase overcastTextureTask = hostStage.getContainer().getTextureController().overcastTextureTask;
		if (overcastTextureTask.texture == null) {
			throw new RuntimeException("Overcast texture missing, error=" + overcastTextureTask.getError());
		}

		HostModel hostModel = HostManager.getInstance().getModel();
		updateWeatherLimit();
		// From here on, changes to the info registry refresh the weather limit and redraw.
		hostModel.getInfoRegistry().onChange.addListener(stageReadyListener);
		hostStage.prepareStage();

		// The landscape task was a child of the finished preload, so it should be done with a
		// landscape whose info is set.
		if (landscapeLoadTask.isRunning()) {
			throw new IllegalStateException("landscapeTask is still running");
		}
		LandscapeLoadTask loadTask = landscapeLoadTask;
		Landscape landscape = loadTask.landscape;
		if (landscape == null) {
			throw new RuntimeException("landscape missing, landscapeId=" + landscapeLoadTask.landscapeId);
		}
		if (landscape.info == null) {
			throw new IllegalStateException("landscape.info is null, landscape=" + landscape
					+ ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()="
					+ landscape.isInitialised());
		}
		// The task is disposed and cleared before the landscape is started, so later selects do
		// not cancel a task that has already finished.
		loadTask.dispose();
		landscapeLoadTask = null;
		landscapeController.startLandscape(landscape);
		ready();
	}

	/**
	 * Runs when the host load completes. onHostReady adds its own tasks to preloadTask before
	 * startupTask is completed, so the composite does not finish early.
	 */
	private void finishStartup() {
		onHostReady();
		startupTask.done();
	}

	private void selectLandscapeOnGl(String landscapeId, boolean fromRun) {
		if (isDisposing) {
			return;
		}
		selectLandscape(landscapeId, fromRun);
	}

	/**
	 * By the time this posted step runs, resume may already have cleared isPaused; the surface and
	 * renderer are only paused if the app is still paused.
	 */
	private void pauseStage() {
		if (!isDisposing && isPaused) {
			getStageView().layer.onPause();
			getStageView().getRenderer().setPaused(true);
		}
	}

	/**
	 * Finish callback of a landscape select task; it disposes the task and clears the field so the
	 * next select starts fresh.
	 */
	private void disposeSelectTask(TaskEvent event) {
		landscapeSelectTask.dispose();
		landscapeSelectTask = null;
	}

	/**
	 * Pauses the host stage and disables the model on the thread controller, then posts the
	 * surface pause back to the SystemContext controller.
	 */
	private void stopContent() {
		if (isDisposing) {
			return;
		}
		if (debugLogging) {
			DebugLog.logDebug("App.stopContent(), before requestPause()");
		}
		hostStage.pause();
		model.setEnabled(false);
		SystemContext.requireInstance().controller.post(() -> pauseStage());
	}

	/**
	 * The player is suspended only on request; an empty host stage means the preload has not built
	 * one yet.
	 */
	private void beforeNativeWindowOpen(boolean suspendPlayer) {
		if (debugLogging) {
			DebugLog.logDebug("App.beforeNativeWindowOpen(), before requestPause()");
		}
		if (isDisposing) {
			return;
		}
		if (suspendPlayer) {
			HudStage stage = hostStage;
			if (stage != null) {
				stage.pause();
			}
		}
	}

	/**
	 * Needs the model's location info and throws with both ids if it is missing. The host stage
	 * and texture task are created here. locationKnownTask is completed last, after the texture
	 * and landscape tasks have joined glPreloadTask.
	 */
	private void loadLandscape() {
		if (model.getLocation().getInfo() == null) {
			throw new RuntimeException("LocationInfo is null, locationId=" + model.getLocation().getCurrentId()
					+ ", resolvedLocationId=" + model.getLocation().getResolvedId());
		}
		hostStage = new HudStage(this);
		hostStage.init();
		CompositeTask textureTask = hostStage.getContainer().getTextureController().requestLoadTask();
		glPreloadTask.add(textureTask);
		String landscapeId = preloadLandscapeId;
		if (landscapeId == null) {
			throw new IllegalStateException("myPreloadLandscapeId is null");
		}
		loadLandscapeTask(landscapeId, false);
		locationKnownTask.done();
	}

	/**
	 * Runs after dispose, only in debug builds and only when the host is not finishing. It logs
	 * entries left in BitmapManager and live pixel buffers, and records them for crash reports.
	 */
	static Unit reportLeakedResources() {
		if (Flags.enabled && !HostManager.getInstance().isFinishing()) {
			if (BitmapManager.getInstance().hasEntries()) {
				DebugLog.logDebug("BitmapManager...\n" + BitmapManager.getInstance().describe());
				Crashlytics.setString("items", BitmapManager.getInstance().describe());
				DebugLog.logSevere("App.dispose() Items left in BitmapManager");
			}
			if (PixelBuffer.getLiveCount() > 0L) {
				DebugLog.logDebug("PixelBuffer.keys...\n" + PixelBuffer.describeLive());
				Crashlytics.setString("buffers", PixelBuffer.describeLive());
				DebugLog.logSevere("App.dispose() Pixel buffers left in memory.");
			}
		}
		return null;
	}

	/**
	 * Starts tilt and shake handling, signals that the preload is done and refreshes stale
	 * weather. It then either shows a splash or promo ad, which continues startup when closed, or
	 * reloads the landscape and starts the UI at once.
	 */
	private void initializeContent() {
		if (Flags.enabled) {
			startDebugTools();
		}
		if (isDisposing) {
			return;
		}
		renderHost.setEnabled(true);
		renderHost.shakeSignal.addListener(shakeListener);
		renderHost.setActive(GeneralOptions.isParallaxEnabled());
		isContentStarted = true;
		preloadDoneSignal.dispatch(null);
		refreshDataIfNeeded();
		// The two upgrade steps each run at most once; each is recorded in GeneralOptions before
		// the digests are discarded.
		if (GeneralOptions.getPreviousVersionCode() < 461 && !GeneralOptions.isDigestsDiscarded()) {
			GeneralOptions.setDigestsDiscarded();
			discardDigests();
		}
		if (GeneralOptions.getPreviousVersionCode() < 535 && !GeneralOptions.isRegionsUpgraded()) {
			DebugLog.logDebug("Upgrading regions");
			GeneralOptions.markRegionsUpgraded();
			discardDigests();
		}
		updateParallax();
		Options.getRead().onChange.addListener(optionsChangeListener);
		// Interstitials exist only for role 1 without an unlimited license. A role-1 launch with a
		// startup uri counts as having a pending action, and that skips ads.
		if (role == 1 && !LicenseOptions.isUnlimited()) {
			interstitialController = new InterstitialController(this);
			interstitialController.start();
			MainFragment mainFragment = (MainFragment) fragment;
			nativeInterstitialController = new NativeInterstitialController(mainFragment);
		}
		boolean hasPendingAction = role == 1 && ((MainFragment) fragment).getStartupArgs().uri != null;
		boolean skipAds = LicenseOptions.isUnlimited() || hasPendingAction;
		// The splash path needs the splash load task that onHostReady created, and the app must be
		// started and resumed. A loaded splash opens its dialog and returns here.
		if (nativeSplashAdLoadTask != null && !isStopped && !isPaused && !skipAds) {
			PsiTimestamps.saveDisplayTimestamp();
			if (nativeSplashAdOwner.isLoaded()) {
				nativeInterstitialController.openDialog(scheduleStartUiRunnable);
				return;
			}
			// The promo interstitial is shown when no promo timestamp is set or its timeout has
			// passed; debug builds use 1000 s. Example: timeout 3600 s, last shown at T, now
			// T+3000000 ms, which is less than T+3600000, so no promo.
			long timeoutSec = HostManager.getInstance().getStateManager().getLong("psi_buy_unlimited_timeout_sec");
			long effectiveTimeoutSec = Flags.enabled ? 1000L : timeoutSec;
			long timestamp = PsiTimestamps.getPsiBuyUnlimitedTimestamp();
			long now = Clock.now();
			if (Clock.isUnset(timestamp) || now > timestamp + effectiveTimeoutSec * 1000L) {
				InterstitialController controller = interstitialController;
				if (controller != null) {
					controller.showYoInterstitial(scheduleStartUiRunnable);
					PsiTimestamps.saveBuyUnlimitedTimestamp();
					return;
				}
			}
		}
		updateLandscape(false);
		scheduleStartUi();
	}

	/**
	 * Builds the device-location detection. On first onboarding, a permission step comes first. A
	 * 5000 ms geo request that may use a cached location then runs in successive mode, and its
	 * result goes to onGeoLocationDetectFinish.
	 */
	private Task2 createGeoLocationTask() {
		CompositeTask task = new CompositeTask();
		task.setName("GeoLocation auto-detect composite");
		boolean isOnboarding = !GeneralOptions.getBooleanPref("pref_location_onboarding_seen", false) && LocationSupport.hasLocationSupport;
		if (isOnboarding) {
			locationPermissionTask = new ListenerTask();
			locationPermissionTask.setName("App.myFirstLocationPermissionTask");
			task.add(locationPermissionTask);
		}
		GeoLocationMonitor geoLocations = HostManager.getInstance().getModel().getLocationModel().getGeoLocations();
		if (geoLocations == null) {
			throw new RuntimeException("locationMonitor is null");
		}
		// The location service is stopped before the one-shot request is created.
		geoLocations.stopLocationService();
		GeoLocationRequestTask locationTask = new GeoLocationRequestTask(geoLocations);
		locationTask.useCachedLocation = true;
		locationTask.onFinishSignal.addListener(geoLocationDetectListener);
		locationTask.timeoutMs = 5000L;
		task.add(locationTask, false, "successive");
		// The stuck timer is stopped before the permission prompt so that time spent on it is not
		// counted. The permission task is completed with any result, so a denial still lets
		// detection continue.
		if (isOnboarding) {
			locationPermissionTask.start();
			String[] permissions = LocationPermissions.getRequiredPermissions();
			Log2.info("myLaunchStuckTimer.stop(), createGeoLocationTask()");
			launchStuckTimer.stop();
			requestPermissions(permissions, new PermissionResultCallback() {
				@Override
				public void onResult(int[] grantResults) {
					locationPermissionTask.done();
				}
			});
		}
		return task;
	}

	Unit dispatchLandscapeSignal() {
		if (isDisposing) {
			return null;
		}
		landscapeSignal.dispatch(null);
		return null;
	}

	/**
	 * Starts the wait-screen exit: the fade is scheduled on the thread controller, begins after
	 * the next draw, and its finish dispatches landscapeChangedSignal.
	 */
	private void scheduleStartUi() {
		if (isDisposing) {
			return;
		}
		getThreadController().post(() -> scheduleFadeOut());
	}

	/**
	 * If the IP location is already known, onFirstLocationKnown runs at once and a bare, unstarted
	 * ListenerTask is returned. Otherwise the location manager's own IP task is returned with a
	 * listener attached, or null if there is none.
	 */
	private Task2 createIpLocationTask() {
		LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
		LocationId ipLocation = locationManager.getIpLocationInfo();
		if (ipLocation != null) {
			onFirstLocationKnown(LocationInfoCollection.requireInfo(ipLocation.getLocationId()));
			Task2 task = new ListenerTask();
			task.setName("App.createIpLocationDetectTask()");
			return task;
		}
		Task2 task = locationManager.getIpLocationTask();
		if (task == null) {
			return null;
		}
		task.onFinishSignal.addListener(ipLocationListener);
		return task;
	}

	private void startBanner() {
		bannerController = new BannerController(this);
		bannerController.start();
	}

	/**
	 * Geo detection is used only when Google Play services reports 0 or 2, location services exist
	 * and a geo monitor is present. Otherwise role 3 falls back to IP detection and the other
	 * roles get null.
	 */
	private Task2 createLocationAutoDetectTask() {
		Analytics2.logEvent("create_location_autodetect_task", null);
		GeoLocationMonitor geoLocations = HostManager.getInstance().getModel().getLocationModel().getGeoLocations();
		int googlePlayAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
		if (googlePlayAvailability != 0 && googlePlayAvailability != 2 || !LocationSupport.hasLocationServices(getContext()) || geoLocations == null) {
			if (role == 3) {
				return createIpLocationTask();
			}
			Analytics2.logEvent("location_detection_unavailable", null);
			return null;
		}
		Analytics2.logEvent("location_detection_available", null);
		return createGeoLocationTask();
	}

	private void afterUiPreloadDraw() {
		SystemContext.requireInstance().controller.post(() -> dispatchLandscapeSignal());
	}

	/**
	 * The tutorial atlas is loaded only off leanback, and only when a tutorial is still unseen or
	 * a debug flag is on. Its task is kept in tutorialTask so dispose can free the atlas.
	 */
	private UiLoadTask createUiPreloadTask() {
		GlRenderer renderer = getStageView().getRenderer();
		if (renderer == null) {
			throw new RuntimeException("PixiRenderer is null");
		}
		UiLoadTask task = new UiLoadTask(renderer);
		task.setName("App.myUiPreloadTask");
		if (!DeviceProfile.isLeanback && (!GeneralOptions.isTimeTutorialSeen() || !GeneralOptions.isLocationTutorialSeen()
				|| !GeneralOptions.isWeatherTutorialSeen() || !GeneralOptions.isLandscapeTutorialSeen()
				|| !GeneralOptions.isSettingsTutorialSeen() || DebugLog.errorCount || DebugLog.verbose || Flags.enabled)) {
			TextureAtlasLoadTask atlasTask = new TextureAtlasLoadTask(renderer, "tutorial");
			atlasTask.mode = 1;
			tutorialTask = atlasTask;
			task.add(atlasTask);
		}
		return task;
	}

	/**
	 * Runs once a home location has been determined; info is null when detection failed or was
	 * cancelled. It stores the info as the automatic home, logs the outcome to analytics and
	 * continues the launch with "#home".
	 */
	private void onFirstLocationKnown(LocationInfo info) {
		if (isDisposing) {
			return;
		}
		isLocationRetry = false;
		// If the stuck timer was stopped for the permission prompt, it is restarted here, unless
		// the app is stopped.
		if (!launchStuckTimer.isRunning() && !isStopped) {
			Log2.info("myLaunchStuckTimer.start(), onFirstLocationKnown()");
			launchStuckTimer.reset();
			launchStuckTimer.start();
		}
		LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
		DebugLog.logDebug("onFirstLocationKnown(), "
				+ (info == null ? "info=null" : "location: " + info.getFullDisplayName() + ", id=" + info.getServerLandscapeIdRaw()));
		locationManager.setAutoHomeInfo(info);
		locationManager.flushPendingEvent();
		Analytics2.logEvent("on_first_location_known", null);
		Analytics2.logEvent(locationManager.getFixedHomeId() != null ? "geo_location_found" : "geo_location_not_found", null);
		Map<String, String> resultParams = new HashMap<>();
		resultParams.put("found", BooleanUtil.toText(locationManager.getFixedHomeId() != null));
		Analytics2.logEvent("geo_location_result", resultParams);
		// The geo location counts as enabled only if Google Play services returns 0 (success),
		// location services exist and, from API 23, fine location is granted (0).
		boolean isLocationAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == 0
				&& LocationSupport.hasLocationServices(getContext());
		boolean isGeoLocationEnabled = Build.VERSION.SDK_INT >= 23
				? isLocationAvailable && context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0
				: isLocationAvailable;
		Map<String, String> enabledParams = new HashMap<>();
		enabledParams.put("result", BooleanUtil.toText(isGeoLocationEnabled));
		Analytics2.logEvent("geo_location_enabled", enabledParams);
		selectLocation("#home");
	}

	/**
	 * Clears the stored digest of every known location's server info, then dispatches one change
	 * for the whole collection.
	 */
	private void discardDigests() {
		DebugLog.logDebug("App.discardDigestsForAllLocations()...");
		for (Map.Entry<String, LocationInfo> entry : LocationInfoCollection.getInfos().entrySet()) {
			Location2 serverLocation = entry.getValue().getServerInfo();
			DebugLog.logDebug("digest discarded: " + serverLocation.getId() + ", " + serverLocation.getName());
			serverLocation.clearDigest();
		}
		LocationInfoCollection.dispatchChanges();
	}

	private void fadeOutWaitScreen() {
		if (isDisposing) {
			return;
		}
		getStageView().waitScreen.fadeOut(waitScreenFinishCallback);
	}

	/**
	 * Runs when "#home" is selected but no fixed home exists. It starts IP detection if it is not
	 * already known or running. If no detection task can be built, it goes on with null info;
	 * otherwise the task joins the preload.
	 */
	private void onFirstLocationMissing() {
		LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
		DebugLog.logDebug("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.getIpLocationInfo());
		if (locationManager.getIpLocationInfo() == null && !locationManager.isIpLocationRunning()) {
			locationManager.startIpDetection();
		}
		isLocationRetry = true;
		Task2 task = createLocationAutoDetectTask();
		if (task == null) {
			onFirstLocationKnown(null);
		} else {
			preloadTask.add(task, true);
		}
	}

	private void initAds() {
		startBanner();
	}

	/**
	 * Waits for the next draw call before fading, so the fade starts from a drawn frame.
	 */
	private void scheduleFadeOut() {
		if (isDisposing) {
			return;
		}
		getStageView().getRenderer().afterDrawCalls.add(() -> fadeOutWaitScreen());
	}

	/**
	 * Runs when the host has loaded. It sets up consent and ads, the optional splash load, the GL
	 * surface and the startup location choice. Everything it adds to preloadTask is added before
	 * finishStartup completes the startup task.
	 */
	private void onHostReady() {
		if (debugLogging) {
			DebugLog.logDebug("App.onHostReady()");
		}
		if (isDisposing) {
			return;
		}
		RemoteConfigController remoteConfig = HostManager.getInstance().getStateManager();
		// The consent controller exists only in the free edition when the remote flag
		// "support_gdpr" is on.
		if (HostModel.isFreeEdition() && remoteConfig.isFlagEnabled("support_gdpr")) {
			gdprController = new SceneController(this);
		}
		LicenseInfo license = HostManager.getInstance().getModel().getInfoRegistry();
		// Ads start only for an eligible, unblocked license outside debug and leanback. With a
		// consent controller, the banner waits for the consent task through gdprFinishListener.
		if (license.isEligible() && !license.isBlocked() && !DebugLog.errorCount && !DebugLog.verbose && !HostModel.debugFlag && !DeviceProfile.isLeanback) {
			SceneController controller = gdprController;
			if (controller != null) {
				controller.cancel();
				ImmediateTask task = new ImmediateTask(getContext());
				gdprTask = task;
				task.onFinishCallback = gdprFinishListener;
				task.start();
			} else {
				initAds();
			}
			// The splash ad loads only for a plain role-1 launch that does not come from a
			// notification, and only when a remote download is due, splash ads are not disabled in
			// debug settings and ads are available.
			if (role == 1 && remoteConfig.isDownloadDue() && !DebugSettings.isSplashAdsDisabled() && startupOptions.isPlainLaunch
					&& !NotificationExtras.isFirebaseNotification(getActivity().getIntent()) && AdsAvailability.INSTANCE.isAvailable()) {
				long now = Clock.now();
				long displayTimeoutSec = remoteConfig.getLong("psi_display_timeout_sec");
				long loadTimeoutSec = remoteConfig.getLong("psi_load_timeout_sec");
				long timestamp = PsiTimestamps.getPsiDisplayTimestamp();
				if (Flags.enabled) {
					// Debug builds force the timestamp to 1000.
					timestamp = 1000L;
				}
				// Example: display timeout 86400 s, last splash at T; no new splash load is queued
				// before T+86400000 ms. The load timeout is given in seconds and converted to ms.
				if (Clock.isUnset(timestamp) || now > timestamp + displayTimeoutSec * 1000L) {
					nativeSplashAdLoadTask = new NativeSplashAdLoadTask(getNativeSplashAdOwner());
					nativeSplashAdLoadTask.setName("psi");
					nativeSplashAdLoadTask.timeoutMs = loadTimeoutSec * 1000L;
					preloadTask.add(nativeSplashAdLoadTask, true);
				}
			}
		}

		isReady = true;
		hostReadySignal.dispatch(null);

		if (!isPaused) {
			startLocationMonitor();
		}

		// The surface view fills the root layout unless a debug width or height override (not -1)
		// replaces that dimension.
		ParallaxSurfaceView view = new ParallaxSurfaceView(this);
		stageView.layer = view;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if (DebugLog.screenWidthOverride != -1) {
			params.width = DebugLog.screenWidthOverride;
		}
		if (DebugLog.screenHeightOverride != -1) {
			params.height = DebugLog.screenHeightOverride;
		}
		rootLayout.addView(view, params);

		// Opened before the surface listener is attached and added to the preload. The preload
		// then waits for the surface even if the surface is created late.
		surfaceCreatedTask = new ListenerTask();
		surfaceCreatedTask.setName("Surface Created");
		surfaceCreatedTask.start();

		view.onSurfaceCreated.addListener(glSurfaceCreatedListener);

		if (Flags.enabled) {
			view.renderer.setRenderTarget(soundManager);
			view.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
		}

		if (surfaceCreatedTask != null) {
			preloadTask.add(surfaceCreatedTask);
		}
		LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
		String selectedId = locationManager.getSelectedId();
		String locationId = "#home";
		// In role 2 with a selection present, "#home" is selected with the home flag.
		if (selectedId != null && CommonUtils.safeEquals(role, 2)) {
			locationManager.selectLocationId("#home", true);
		}

		// A startup location is selected at once. If its info is missing, it is downloaded first,
		// and locationDownloadListener chooses the final id.
		String startupLocationId = startupOptions.locationId;
		if (startupLocationId != null) {
			// started with a location, e.g. from a widget
			String resolvedId = locationManager.resolveId(startupLocationId);
			boolean isHome = "#home".equals(startupOptions.locationId);
			locationManager.selectLocationId(startupOptions.locationId, isHome);
			locationManager.flushPendingEvent();
			if (LocationInfoCollection.findInfo(resolvedId) != null) {
				selectLocation(startupOptions.locationId);
				return;
			}
			Location3 request = new Location3(resolvedId);
			request.clientItem = "app";
			Task2 locationTask = new LocationInfoDownloadTask(request);
			locationTask.onFinishSignal.addListener(locationDownloadListener);
			preloadTask.add(locationTask, true);
			return;
		}

		// "#home" with no fixed home means this is a first launch, so location detection runs
		// instead of a direct selection.
		String currentId = locationManager.getSelectedId();
		if ("#home".equals(currentId) && locationManager.getFixedHomeId() == null) {
			// no home location yet, behave like the first launch
			onFirstLocationMissing();
			return;
		}

		// Back to home when the app was destroyed more than 120000 ms ago. Example: destroyed at
		// T, launched at T+180000, so "#home" is selected; launched at T+60000, the current
		// selection is kept. A destroy time of 0 keeps the current selection.
		long destroyTime = GeneralOptions.getAppDestroyTime();
		if (destroyTime != 0L && Clock.now() - destroyTime > 120000L) {
			// away long enough, switch back to home
			locationManager.selectLocationId("#home", true);
			locationManager.flushPendingEvent();
		} else {
			locationId = currentId;
		}
		selectLocation(locationId);
	}

	private void refreshAfterStart() {
		updateWeatherLimit();
		getThreadController().post(() -> invalidateStage());
	}

	/**
	 * A timeout of -1 disables the refresh, and a never-downloaded cache is left alone. Example:
	 * timeout 600000 ms and data 900000 ms old, so the current weather reloads.
	 */
	private void refreshCurrentData() {
		long timeoutMs = HostManager.getInstance().getStateManager().getUserEntranceTimeoutMs("current");
		if (timeoutMs == -1L) {
			return;
		}
		CurrentWeatherCache current = model.getLocation().observer.currentWeather;
		long now = Clock.now();
		long downloadTime = current.timestamp;
		if (Clock.isUnset(downloadTime)) {
			return;
		}
		long downloadAge = now - downloadTime;
		boolean toUpdate = timeoutMs < downloadAge;
		DebugLog.logDebug("current, downloadAge=" + downloadAge / 1000.0F + " sec, toUpdate=" + toUpdate);
		if (!toUpdate) {
			return;
		}
		current.loadWeatherOrStart(false, true, false);
	}

	private void onIpLocationFinish(Event event) {
		onFirstLocationKnown(((LocationInfoDownloadTask) ((TaskEvent) event).getTask()).getPrimaryInfo());
	}

	/**
	 * Switches to the location showing the wait page.
	 */
	private void selectLocation(String locationId) {
		pendingLocationId = locationId;
		landscapeWatchTask = new ListenerTask();
		landscapeWatchTask.setName("Load Landscape watcher");
		CompositeTask task = preloadTask;
		if (task == null && Flags.extraFlag) {
			throw new RuntimeException("myPreloadTask is null, myIsDisposing=" + isDisposing);
		}
		task.add(landscapeWatchTask);
		landscapeWatchTask.start();

		LandscapeIdResolver sessionHelper = HostManager.getInstance().getSessionHelper();
		String resolvedId = sessionHelper.resolveLocationId(pendingLocationId);
		// A random location marks its current pick as seen before the landscape id is resolved
		// from it.
		if ("#random".equals(resolvedId)) {
			sessionHelper.getRandomLocations().seeCurrent();
		}
		preloadLandscapeId = sessionHelper.resolveNullableId(resolvedId);
		// Before the stage exists, the surface-created handler calls notifyLocationKnown itself.
		if (isStageReady()) {
			getThreadController().post(() -> callOnLocationKnown());
		}
	}

	/**
	 * Same rule as refreshCurrentData, measured from the forecast response time.
	 */
	private void refreshForecastData() {
		long timeoutMs = HostManager.getInstance().getStateManager().getUserEntranceTimeoutMs("forecast");
		if (timeoutMs == -1L) {
			return;
		}
		ForecastWeather forecast = model.getLocation().observer.forecastWeather;
		long now = Clock.now();
		long downloadTime = forecast.responseTime;
		if (Clock.isUnset(downloadTime)) {
			return;
		}
		long downloadAge = now - downloadTime;
		boolean toUpdate = timeoutMs < downloadAge;
		DebugLog.logDebug("forecast, downloadAge=" + downloadAge / 1000.0F + " sec, toUpdate=" + toUpdate);
		if (!toUpdate) {
			return;
		}
		forecast.loadWeatherTask(false, true, false);
	}

	/**
	 * Skipped while a recent notification intent holds lastResumeTimeMs.
	 */
	private void refreshDataIfNeeded() {
		if (lastResumeTimeMs != -1L) {
			return;
		}
		refreshCurrentData();
		refreshForecastData();
	}

	/**
	 * Only a clean finish on a live stage sets up the UI; a failed atlas is handled by
	 * preloadFinishListener.
	 */
	private void onUiPreloadFinish(TaskEvent event) {
		Task2 task = event.getTask();
		if (!isDisposing() && isStageReady() && !task.isCancelled() && task.getError() == null) {
			onUiPreloadReady();
		}
	}

	private void stopLocationMonitor() {
		HostManager.getInstance().getModel().getLocationModel().getGeoLocations().pauseService();
	}

	private void onOptionsChanged(Event event) {
		updateParallax();
	}

	private void startLocationMonitor() {
		HostManager.getInstance().getModel().getLocationModel().getGeoLocations().stopLocationService();
	}

	private void onWaitScreenFinished(boolean cancelled) {
		afterWaitScreenFadeOut();
	}

	private void onShakeAction() {
		if (isDisposing()) {
		}
	}

	private void onShake(Event event) {
		DebugLog.logDebug("onShake()");
		getThreadController().post(() -> onShakeAction());
	}

	/**
	 * Moves the moment to the day and time that the input names (a forecast notification's cell); with neither, it
	 * follows the clock again, as at start.
	 */
	public void applyInputTime(ActivityInputParser options) {
		Moment moment = model.getMomentModel().moment;
		long day = options.date;
		long time = options.time;
		// No date and no time returns to live. A date or a time moves only that part. Example:
		// date set and time 0 keeps the current local time on the new day.
		if (day == 0L && time == 0L) {
			moment.setLive();
		}
		if (day != 0L) {
			moment.setLocalDay(day);
		}
		if (time != 0L) {
			moment.setLocalTimeMs(time);
		}
		moment.dispatchChange();
	}

	/**
	 * Called when the first landscape is loaded after the preload.
	 */
	private void ready() {
		onAppReady();
		if (launchStuckTimer != null) {
			Log2.info("myLaunchStuckTimer.stop(), ready()");
			launchStuckTimer.stop();
			launchStuckTimer = null;
		}
		applyInputTime(startupOptions);
		getModel().getLocation().changeEvent.addListener(locationChangeListener);
		ControllerRegistry.getController().getDeferrer().flush();
		getStageView().getRootView();
		SystemContext.requireInstance().controller.post(() -> initializeContentTask());
	}

	/**
	 * Copies the license's limited day count into the weather controller. afterPreload and each
	 * info registry change call it.
	 */
	private void updateWeatherLimit() {
		LocationMoment locationMoment = getModel();
		HostModel hostModel = HostManager.getInstance().getModel();
		locationMoment.getMomentModel().weatherController.setLimitedDaysCount(hostModel.getInfoRegistry().getLimitedDaysCount());
	}

	private void updateParallax() {
		renderHost.setActive(GeneralOptions.isParallaxEnabled());
	}

	/**
	 * A cancelled request continues with null info. Otherwise the location manager is enabled only
	 * if location is on and fine location is granted.
	 */
	private void onGeoLocationDetectFinish(Event event) {
		LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
		locationManager.getGeoLocations().pauseService();
		GeoLocationRequestTask task = (GeoLocationRequestTask) ((TaskEvent) event).getTask();
		if (task.isCancelled()) {
			onFirstLocationKnown(null);
			return;
		}
		DebugLog.logDebug("onGeoLocationAutoDetectFinish()");
		locationManager.setEnabled(LocationSupport.isLocationEnabled(getContext())
				&& LocationSupport.hasPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION"));
		onFirstLocationKnown(task.location);
	}

	private void invalidateStage() {
		if (isDisposing) {
			return;
		}
		getStageView().view.invalidate();
	}

	private void callOnLocationKnown() {
		if (isDisposing) {
			return;
		}
		notifyLocationKnown();
	}

	/**
	 * @param forceRandomPick forces reselect even if the landscape is the same as the current one
	 */
	private void selectLandscapeIfChanged(String locationId, String landscapeId, boolean isReloadPending, boolean forceRandomPick) {
		HostManager.getInstance().getModel().getLocationModel();
		String currentLocationId = getModel().getLocation().getCurrentId();
		SelectLocationTask selectTask = locationSelectTask;
		boolean isSameLocation = CommonUtils.safeEquals(selectTask != null ? selectTask.getAbstractId() : currentLocationId, locationId);
		if (!isSameLocation) {
			selectLocationDirect(locationId, forceRandomPick);
			return;
		}
		if (locationSelectTask != null) {
			return;
		}
		String id = getStageView().view.yostage.getLandscape().info.getId();
		YoStageLandscapeSelectTask landscapeTask = landscapeSelectTask;
		String currentLandscapeId = landscapeTask != null ? landscapeTask.getLandscapeId() : id;
		if (isReloadPending || !CommonUtils.safeEquals(LandscapeInfo.normalizeId(currentLandscapeId), LandscapeInfo.normalizeId(landscapeId))) {
			selectLandscape(landscapeId, forceRandomPick);
		}
	}

	/**
	 * Undoes stopContent: the timers stop, the renderer and surface resume, and the stage and
	 * model resume on the thread controller.
	 */
	private void startContent() {
		if (debugLogging) {
			DebugLog.logDebug("App.startContent()");
		}
		renderHost.setEnabled(true);
		stopGoLiveTimer();
		stopResetHomeTimer();
		getStageView().getRenderer().setPaused(false);
		getStageView().layer.onResume();
		getThreadController().post(() -> resumeContent());
	}

	/**
	 * Allowed once per controller; a repeat call is recorded as an exception and ignored. The flag
	 * is set before the dispose check, so a call made during dispose still uses up the one allowed
	 * call.
	 */
	private void notifyLocationKnown() {
		if (glLocationKnownCalled) {
			Crashlytics.recordException(new IllegalStateException("glOnLocationKnown() is already called"));
			return;
		}
		glLocationKnownCalled = true;
		if (isDisposing) {
			return;
		}
		SystemContext.requireInstance().controller.post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				if (isDisposing) {
					return null;
				}
				// loadLandscape runs only after the model has selected the pending location, so
				// its location info check can pass.
				model.getLocation().selectWithCallback(pendingLocationId, new rs.lib.mp.Task2() {
					@Override
					public void run() {
						if (isDisposing) {
							return;
						}
						loadLandscape();
					}
				});
				return null;
			}
		});
	}

	Unit startPreloadAsync(ViewGroup group) {
		startPreload(group);
		return null;
	}

	/**
	 * Creates the preload parts; the real landscape is loaded when the location is known.
	 */
	private void startPreload(ViewGroup group) {
		if (debugLogging) {
			DebugLog.logDebug("App.startPreload(), role=" + role);
		}
		DebugLog.logDebug(DebugLog.memoryReport());

		stageView = new DebugScreenHolder(this);
		landscapeController = new GameController(this);
		renderHost = new TiltController();
		goLiveTimer = new MinuteTimer(60000L, 1);
		goLiveTimer.onTick.addListener(goLiveListener);
		resetHomeTimer = new MinuteTimer(60000L, 1);
		resetHomeTimer.onTick.addListener(resetHomeListener);
		soundManager = new SoundManager(context, "sound");
		onPreload();

		rootLayout = group;
		preloadTask = new CompositeTask();
		preloadTask.setName("MainActivity.preload task");

		startupTask = new ListenerTask();
		startupTask.start();
		preloadTask.add(startupTask);
		HostManager.getInstance().requestLoadWithCallback(() -> finishStartup());

		Task2 task = preloadTask;
		task.onFinishCallback = preloadFinishListener;
		task.start();
	}

	/**
	 * Hands the finished UI atlas to the font manager and releases the loader. It applies the
	 * skin's font styles to the wait screen, shows the progress page and dispatches
	 * landscapeSignal after the next draw.
	 */
	private void onUiPreloadReady() {
		WaitScreen waitScreen = getStageView().waitScreen;
		if (debugLogging) {
			DebugLog.logDebug("glOnUiPreloadFinish, myUiPreloadTask.isCancelled()=" + uiPreloadTask.isCancelled());
		}
		if (uiPreloadTask.isCancelled()) {
			return;
		}

		WeatherSession.current().task = uiPreloadTask.getAtlas();
		SpriteAtlas uiAtlas = uiPreloadTask.getAtlas();
		((FontManager) getStageView().getRootView().getInputController()).initialize(uiAtlas);
		uiPreloadTask.release();
		uiPreloadTask = null;

		ViewHost viewHost = stageView.getRootView().getDisplayController();
		ThemeBase skin = new UiSkinInitializer(viewHost);
		viewHost.setTheme(skin);
		waitScreen.mediumFontStyle = skin.getMediumFontStyle();
		waitScreen.smallFontStyle = skin.getSmallFontStyle();
		waitScreen.temperatureFontStyle = skin.getTemperatureFontStyle();

		ProgressWaitPage progressPage = waitScreen.requestProgressPage();
		SystemContext.requireInstance().controller.post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				if (isDisposing) {
					return null;
				}
				progressPage.selectLocation(pendingLocationId);
				return null;
			}
		});
		waitScreen.setPage(progressPage);
		getStageView().getRootView().setBackgroundColor(0);
		getStageView().getRenderer().afterDrawCalls.add(() -> afterUiPreloadDraw());
	}

	/**
	 * Together with schedulePreload and attachView, this makes preload start three posts after
	 * attachView.
	 */
	private Unit schedulePreloadStart(ViewGroup group) {
		SystemContext.requireInstance().controller.post(() -> startPreloadAsync(group));
		return null;
	}

	/**
	 * Stops the content, showing the wait screen.
	 */
	private void stopContentInternal() {
		if (debugLogging) {
			DebugLog.logDebug("App.stopContent()");
		}
		renderHost.setEnabled(false);
		getThreadController().post(() -> stopContent());
	}

	Unit schedulePreload(ViewGroup group) {
		SystemContext.requireInstance().controller.post(() -> schedulePreloadStart(group));
		return null;
	}

	public boolean isNativeWindowOpen() {
		return nativeWindowCounter > 0;
	}

	public boolean isPaused() {
		return isPaused;
	}

	/**
	 * Requires the model's location info. It forces a current weather update and a forecast load.
	 */
	public void startLocationRequest() {
		LocationSelector location = getModel().getLocation();
		if (location.getInfo() == null) {
			throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + isDisposing);
		}
		LocationWeatherLoader weather = location.observer;
		weather.currentWeather.requestUpdate(true);
		weather.forecastWeather.loadWeather(true);

		if (isTestMode && restartRunnable == null) {
			restartRunnable = new Runnable() {

				private Unit runAgain() {
					run();
					return null;
				}

				@Override
				public void run() {
					// repeats the current weather request every 5 seconds
					weather.currentWeather.requestUpdate(true);
					getThreadController().schedule(() -> runAgain(), 5000L);
				}
			};
			restartRunnable.run();
		}
	}

	public boolean isPreloading() {
		return isPreloading;
	}

	public boolean isContentReady() {
		return isContentStarted;
	}

	public boolean isStopped() {
		return isStopped;
	}

	public void onNativeWindowClosed() {
		afterNativeWindowClosed(true);
	}

	/**
	 * Must be called when a native window (settings, city, etc.) is closed.
	 */
	public void afterNativeWindowClosed(boolean resumePlayer) {
		if (debugLogging) {
			DebugLog.logDebug("App.afterNativeWindowClosed(), myNativeWindowCounter=" + nativeWindowCounter);
		}
		SystemContext.requireInstance().controller.flush();

		int counter = nativeWindowCounter - 1;
		nativeWindowCounter = counter;
		if (counter < 0) {
			Crashlytics.setInt("myNativeWindowCounter", counter);
			Crashlytics.recordException(new IllegalStateException("myNativeWindowCounter < 0"));
			nativeWindowCounter = 0;
		}

		nativeWindowClosedSignal.dispatch(null);

		if (!isStageReady()) {
			return;
		}
		getThreadController().post(() -> resumeStage(resumePlayer));
	}

	/**
	 * Skipped entirely while DebugLog.verbose or errorCount is set. It keeps the random-landscape
	 * subscription in step with the selection and pause state. A pending reload flag is cleared
	 * even if the stage is not ready yet.
	 */
	public void updateLandscape(boolean forceRandomPick) {
		if (!DebugLog.verbose && !DebugLog.errorCount) {
			String locationId = HostManager.getInstance().getModel().getLocationModel().getSelectedId();
			LandscapeIdResolver sessionHelper = HostManager.getInstance().getSessionHelper();
			String resolvedId = sessionHelper.resolveLocationId(locationId);
			RandomLandscapeScheduler randomLocations = sessionHelper.getRandomLocations();
			boolean isRandomListening = randomLocations.tickEvent.hasListener(randomLandscapeListener);
			if ("#random".equals(resolvedId) && !isPaused) {
				if (!isRandomListening) {
					randomLocations.tickEvent.addListener(randomLandscapeListener);
				}
				randomLocations.seeCurrent();
			} else if (isRandomListening) {
				randomLocations.tickEvent.removeListener(randomLandscapeListener);
			}

			String landscapeId = sessionHelper.resolveNullableId(resolvedId);

			LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(landscapeId);
			boolean isReloadPending = landscapeInfo != null && landscapeInfo.isReloadPending();
			if (isReloadPending) {
				landscapeInfo.setReloadPending(false);
			}
			if (isStageReady()) {
				getThreadController().post(() -> selectLandscapeAfterPreload(locationId, landscapeId, isReloadPending, forceRandomPick));
			}
		}
	}

	/**
	 * Not allowed during preload; a null id is ignored. Ids starting with "content" are rejected
	 * unless supported. The model learns the id at once, persistable ids are remembered, and the
	 * stage switch is posted.
	 */
	public void changeLandscape(String landscapeId, boolean fromRun) {
		PlatformUtils.getSharedFactory().prepare();
		if (isPreloading) {
			throw new IllegalStateException("still preloading");
		}
		if (landscapeId == null) {
			return;
		}
		if (!DebugLog.contentLandscapesSupported && landscapeId.startsWith("content")) {
			throw new IllegalArgumentException("content landscape is NOT supported at this level");
		}
		getModel().getLocation().applyLandscapeId(landscapeId);
		if (LandscapeIdUtil.isPersistable(landscapeId)) {
			GeneralOptions.markNamedLandscapeSelected(landscapeId);
		}
		getThreadController().post(() -> selectLandscapeOnGl(landscapeId, fromRun));
	}

	/**
	 * A pending landscape load is cancelled. A running select for the same id is returned as is;
	 * any other running select is cancelled and replaced. The new task disposes itself when it
	 * finishes.
	 */
	public YoStageLandscapeSelectTask selectLandscape(String landscapeId, boolean fromRun) {
		if (isPreloading) {
			throw new IllegalStateException("still preloading");
		}
		Task2 loadTask = landscapeLoadTask;
		if (loadTask != null) {
			loadTask.cancel();
			landscapeLoadTask = null;
		}
		YoStageLandscapeSelectTask selectTask = landscapeSelectTask;
		if (selectTask != null) {
			if (CommonUtils.safeEquals(selectTask.getLandscapeId(), landscapeId)) {
				return landscapeSelectTask;
			}
			landscapeSelectTask.cancel();
		}
		YoStage stage = stageView.view.yostage;
		landscapeSelectTask = new YoStageLandscapeSelectTask(stage, landscapeId);
		landscapeSelectTask.onFinishCallback = event -> disposeSelectTask(event);
		landscapeController.getHost().startTask(landscapeSelectTask, fromRun);
		return landscapeSelectTask;
	}

	/**
	 * Pending thread work is flushed first. A null id is logged and skipped, and the current
	 * location is not reselected. A running location select is cancelled. The progress page is
	 * reset before it is posted the new id.
	 */
	public void selectLocationDirect(String locationId, boolean fromRun) {
		getThreadController().flush();
		if (isPreloading) {
			throw new IllegalStateException("still preloading");
		}
		Task2 loadTask = landscapeLoadTask;
		if (loadTask != null) {
			loadTask.cancel();
			landscapeLoadTask = null;
		}
		if (locationId == null) {
			DebugLog.logSevere("atomicSelectLocation(), locationId=null, skipped");
			return;
		}
		if (CommonUtils.safeEquals(locationId, getModel().getLocation().getCurrentId())) {
			return;
		}

		DebugScreenHolder holder = getStageView();
		YoStage stage = holder.view.yostage;
		SelectLocationTask task = new SelectLocationTask(stage, locationId);
		Task2 previous = locationSelectTask;
		if (previous != null) {
			previous.cancel();
		}
		locationSelectTask = task;
		task.onFinishCallback = locationSelectFinishCallback;

		ProgressWaitPage progressPage = holder.waitScreen.requestProgressPage();
		progressPage.resetLocation();
		SystemContext.requireInstance().controller.post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				if (isDisposing) {
					return null;
				}
				progressPage.selectLocation(locationId);
				return null;
			}
		});
		landscapeController.getHost().startTask(task, fromRun);
	}

	public void onNativeWindowOpen() {
		beginNativeWindowOpen(true);
	}

	/**
	 * Flushes pending SystemContext work, counts the window and signals before the stage pause is
	 * posted.
	 */
	public void beginNativeWindowOpen(boolean suspendPlayer) {
		if (debugLogging) {
			DebugLog.logDebug("App.beforeNativeWindowOpen(), myNativeWindowCounter=" + nativeWindowCounter);
		}
		SystemContext.requireInstance().controller.flush();
		nativeWindowCounter++;
		nativeWindowOpenSignal.dispatch(null);
		getThreadController().post(() -> beforeNativeWindowOpen(suspendPlayer));
	}

	public void onCreate() {
		if (debugLogging) {
			DebugLog.logDebug("App.onCreate()");
		}
	}

	/**
	 * isDisposing is set first, so posted steps still in the queues return early. Without
	 * stageView the preload never started and nothing else needs undoing. Timers, tasks, ads,
	 * listeners, sound, theme, atlases, stage, view and model are then released, and the leak
	 * report is posted for later.
	 */
	public void dispose() {
		if (debugLogging) {
			DebugLog.logDebug("App.dispose(), this=" + this);
		}
		isDisposing = true;
		if (launchStuckTimer != null) {
			Log2.info("myLaunchStuckTimer.stop(), dispose()");
			launchStuckTimer.stop();
			launchStuckTimer = null;
		}
		NativeSplashAdOwner owner = nativeSplashAdOwner;
		if (owner != null) {
			owner.dispose();
			nativeSplashAdOwner = null;
		}
		DebugScreenHolder holder = stageView;
		if (holder == null) {
			return;
		}
		YoGLSurfaceView surfaceView = holder.layer;
		// The thread controller is finished only once the stage exists.
		if (surfaceView != null && isStageReady()) {
			surfaceView.getThreadController().finish(true);
		}

		Task2 task = preloadTask;
		if (task != null) {
			task.cancel();
			preloadTask = null;
		}

		MinuteTimer timer = goLiveTimer;
		if (timer != null) {
			timer.onTick.removeListener(goLiveListener);
			goLiveTimer.stop();
			goLiveTimer = null;

			resetHomeTimer.onTick.removeListener(resetHomeListener);
			resetHomeTimer.stop();
			resetHomeTimer = null;
		}

		Task2 selectTask = locationSelectTask;
		if (selectTask != null) {
			selectTask.cancel();
			locationSelectTask = null;
		}

		Task2 loadTask = landscapeLoadTask;
		if (loadTask != null) {
			loadTask.cancel();
			landscapeLoadTask = null;
		}

		Task2 landscapeTask = landscapeSelectTask;
		if (landscapeTask != null) {
			landscapeTask.cancel();
			landscapeSelectTask = null;
		}

		SceneController sceneController = gdprController;
		if (sceneController != null) {
			sceneController.detach();
			gdprController = null;
		}

		BannerController banner = bannerController;
		if (banner != null) {
			banner.dispose();
			bannerController = null;
		}

		InterstitialController interstitial = interstitialController;
		if (interstitial != null) {
			interstitial.dispose();
			interstitialController = null;
		}

		NativeSplashAdController nativeController = nativeInterstitialController;
		if (nativeController != null) {
			nativeController.dispose();
			nativeInterstitialController = null;
		}

		InterstitialOwner interstitialOwnerRef = interstitialOwner;
		if (interstitialOwnerRef != null) {
			interstitialOwnerRef.dispose();
			interstitialOwner = null;
		}

		TiltController tiltController = renderHost;
		if (tiltController != null) {
			tiltController.shakeSignal.removeListener(shakeListener);
			renderHost.setEnabled(false);
			renderHost = null;
		}

		HostModel hostModel = HostManager.getInstance().getModel();
		if (hostModel != null) {
			hostModel.getInfoRegistry().onChange.removeListener(stageReadyListener);
		}
		RandomLandscapeScheduler randomLocations = HostManager.getInstance().getSessionHelper().getRandomLocations();
		if (randomLocations.tickEvent.hasListener(randomLandscapeListener)) {
			randomLocations.tickEvent.removeListener(randomLandscapeListener);
		}
		if (Options.getRead().onChange.hasListener(optionsChangeListener)) {
			Options.getRead().onChange.removeListener(optionsChangeListener);
		}

		GameController controller = landscapeController;
		if (controller != null) {
			controller.stop();
		}

		SoundManager sound = soundManager;
		if (sound != null) {
			sound.dispose();
			soundManager = null;
		}

		DebugScreenHolder themeHolder = stageView;
		if (themeHolder != null && themeHolder.getRootView() != null) {
			ViewHost viewHost = stageView.getRootView().getDisplayController();
			if (viewHost.getTheme() != null) {
				viewHost.getTheme().dispose();
			}
		}

		TextureAtlasLoadTask atlasTask = tutorialTask;
		// The tutorial atlas is disposed only if its task succeeded.
		if (atlasTask != null && atlasTask.isSuccess()) {
			tutorialTask.getAtlas().dispose();
			tutorialTask = null;
		}

		WeatherSession session = glThread;
		if (session != null) {
			session.release();
			glThread = null;
		}

		HudStage stage = hostStage;
		if (stage != null) {
			DisplayObjectContainer container = stage.getContainer();
			hostStage.dispose();
			hostStage = null;
			if (stageView.view == null) {
				container.dispose();
			}
		}

		DebugScreenHolder viewHolder = stageView;
		if (viewHolder != null) {
			viewHolder.waitScreen = null;
			viewHolder.dispose();
			stageView = null;
		}

		LocationMoment locationMoment = model;
		if (locationMoment != null) {
			locationMoment.getLocation().changeEvent.removeListener(locationChangeListener);
			model.dispose();
			model = null;
		}
		landscapeController = null;
		SystemContext.requireInstance().controller.post(() -> reportLeakedResources());
		context = null;
	}

	/**
	 * A repeat pause is logged and ignored. The random-landscape subscription is dropped, and
	 * updateLandscape adds it again on the next resume.
	 */
	public void pause() {
		if (debugLogging) {
			DebugLog.logDebug("App.pause()");
		}
		if (isPaused) {
			DebugLog.logSevere("App.pause(), already paused");
			return;
		}
		isPaused = true;
		pauseSignal.dispatch(null);
		if (isReady) {
			stopLocationMonitor();
		}
		RandomLandscapeScheduler randomLocations = HostManager.getInstance().getSessionHelper().getRandomLocations();
		if (randomLocations.tickEvent.hasListener(randomLandscapeListener)) {
			randomLocations.tickEvent.removeListener(randomLandscapeListener);
		}
	}

	public TiltController getRenderHost() {
		return renderHost;
	}

	/**
	 * Unlike pause, a repeat resume is logged but still runs the rest. The landscape update waits
	 * for the end of the preload, and the data refresh waits until content has started.
	 */
	public void resume() {
		if (debugLogging) {
			DebugLog.logDebug("App.resume(), myIsPreloadig=" + isPreloading);
		}
		if (!isPaused) {
			DebugLog.logSevere("App.resume(), already resumed");
		}
		isPaused = false;
		resumeSignal.dispatch(null);
		if (lastResumeTimeMs != -1L && Clock.now() > lastResumeTimeMs) {
			lastResumeTimeMs = -1L;
		}
		if (isReady) {
			startLocationMonitor();
		}
		if (!isPreloading) {
			updateLandscape(false);
		}
		if (isContentStarted) {
			refreshDataIfNeeded();
		}
	}

	public Activity getActivity() {
		Fragment currentFragment = fragment;
		if (currentFragment == null) {
			return null;
		}
		return currentFragment.getActivity();
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The stuck timer restarts unless ready has already cleared it or location detection is
	 * retrying. Content starts only after the preload.
	 */
	public void onStart() {
		if (debugLogging) {
			DebugLog.logDebug("App.onStart()");
		}
		if (!isStopped) {
			DebugLog.logSevere("App.onStart(), already started");
		}
		isStopped = false;
		startSignal.dispatch(null);
		if (launchStuckTimer != null && !isLocationRetry) {
			Log2.info("myLaunchStuckTimer.start(), onStart()");
			launchStuckTimer.reset();
			launchStuckTimer.start();
		}
		if (!isPreloading && !isDisposing) {
			startContent();
		}
	}

	public GameController getLandscapeController() {
		return landscapeController;
	}

	/**
	 * While preloading, stopping is left to afterPreload, which checks isStopped.
	 */
	public void onStop() {
		if (debugLogging) {
			DebugLog.logDebug("App.onStop()");
		}
		if (isStopped) {
			DebugLog.logSevere("App.onStop(), already stopped");
		}
		isStopped = true;
		stopSignal.dispatch(null);
		if (launchStuckTimer != null) {
			Log2.info("myLaunchStuckTimer.stop(), onStop()");
			launchStuckTimer.stop();
		}
		if (!isPreloading && !isDisposing) {
			stopContentInternal();
		}
	}

	public Fragment getFragment() {
		return fragment;
	}

	public SceneController getGdprController() {
		return gdprController;
	}

	/**
	 * isPreloading is set at once, so lifecycle calls made before afterPreload leave the content
	 * alone.
	 */
	public void attachView(ViewGroup group) {
		isPreloading = true;
		SystemContext.requireInstance().controller.post(() -> schedulePreload(group));
	}

	/**
	 * Returns null until onHostReady has created the surface view, and after dispose.
	 */
	public GlThreadController getThreadController() {
		DebugScreenHolder holder = stageView;
		if (holder == null) {
			return null;
		}
		YoGLSurfaceView surfaceView = holder.layer;
		if (surfaceView == null) {
			return null;
		}
		return surfaceView.getThreadController();
	}

	/**
	 * During the launch the load joins glPreloadTask; after that it starts on its own. The
	 * progress page, if one exists, is then posted the pending location.
	 */
	public void loadLandscapeTask(String landscapeId, boolean fromRun) {
		getThreadController().flush();
		LandscapeLoadTask task = LandscapeLoadTaskFactory.build(hostStage.getContainer(), landscapeId);
		task.onFinishCallback = event -> onLandscapeTaskFinish(fromRun, event);
		landscapeLoadTask = task;
		if (!glPreloadTask.isFinished()) {
			glPreloadTask.add(task, true);
		} else {
			task.start();
		}
		ProgressWaitPage progressPage = getStageView().waitScreen.getProgressPage();
		if (progressPage != null) {
			SystemContext.requireInstance().controller.post(new Function0<Unit>() {
				@Override
				public Unit invoke() {
					if (isDisposing) {
						return null;
					}
					progressPage.selectLocation(pendingLocationId);
					return null;
				}
			});
		}
	}

	public InterstitialController getInterstitialController() {
		return interstitialController;
	}

	public InterstitialOwner getInterstitialOwner() {
		if (interstitialOwner == null) {
			interstitialOwner = new InterstitialOwner(this);
		}
		return interstitialOwner;
	}

	public LocationMoment getModel() {
		return model;
	}

	public MomentController getMomentController() {
		return model.getMomentModel().momentController;
	}

	public NativeSplashAdOwner getNativeSplashAdOwner() {
		if (nativeSplashAdOwner == null) {
			nativeSplashAdOwner = new NativeSplashAdOwner(this);
		}
		return nativeSplashAdOwner;
	}

	public ScreenshotController getSplashController() {
		if (splashController == null) {
			splashController = new ScreenshotController(this);
		}
		return splashController;
	}

	public int getNativeWindowCounter() {
		return nativeWindowCounter;
	}

	public ScriptRunner getViewController() {
		if (viewController == null) {
			viewController = new ScriptRunner(this);
		}
		return viewController;
	}

	public int getRole() {
		return role;
	}

	public void setContentView(View view) {
		contentView = view;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	/**
	 * Only valid when no window is counted yet. Example: counter 2 sets the count, signals once
	 * and posts two stage pauses.
	 */
	public void setNativeWindowCounter(int counter) {
		int current = nativeWindowCounter;
		if (current != 0) {
			Crashlytics.setLong("myNativeWindowCounter", current);
			throw new IllegalStateException("myNativeWindowCounter is not 0");
		}
		nativeWindowCounter = counter;
		nativeWindowOpenSignal.dispatch(null);
		getThreadController().post(() -> requestPauseCount(counter));
	}

	public DebugScreenHolder getStageView() {
		return stageView;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public void startResetHomeTimer() {
		resetHomeTimer.reset();
		resetHomeTimer.start();
	}

	public void onBackPressed() {
		backPressedSignal.dispatch(null);
	}

	/**
	 * When the user is inactive this timer returns the moment to live.
	 */
	public void startGoLiveTimer() {
		goLiveTimer.reset();
		goLiveTimer.start();
	}

	/**
	 * A notification intent delays the next data refresh by 300000 ms; any other intent removes
	 * the delay.
	 */
	public void onNewIntent(Intent intent) {
		lastResumeTimeMs = -1L;
		if (NotificationExtras.isFirebaseNotification(intent)) {
			lastResumeTimeMs = Clock.now() + 300000L;
		}
	}

	public boolean isDisposing() {
		return isDisposing;
	}

	public void stopResetHomeTimer() {
		resetHomeTimer.stop();
	}

	/**
	 * True once the renderer has a stage; the posted GL steps use this check to decide whether
	 * they can run.
	 */
	public boolean isStageReady() {
		DebugScreenHolder holder = stageView;
		if (holder == null) {
			return false;
		}
		return holder.getRenderer().stage != null;
	}

	public void stopGoLiveTimer() {
		goLiveTimer.stop();
	}

	private void startDebugTools() {
	}

	public abstract void requestPermissions(String[] permissions, PermissionResultCallback callback);

	protected void onPreload() {
	}

	protected abstract void onAppReady();

	/**
	 * Called when the screen shows the stage and its HUD; here the UI counts as ready at once.
	 * Screens whose UI is ready later (after their layout, on the first dream event) do nothing
	 * here and dispatch uiReadySignal themselves.
	 */
	protected void prepareUi() {
		uiReadySignal.dispatchNull();
	}

	public abstract void setLaunchMode(int mode);

	public abstract void requestGeoPermissions(PermissionResultCallback callback);
}
