/*
 * Keeps a wallpaper engine's stage showing the right location and landscape, and drives its
 * renderer from the wallpaper settings. Work moves between two queues: SystemContext's controller
 * and the engine's stage ThreadController. Each posted task first checks disposed, because it may
 * run after dispose. The lifecycle is constructor, then initialize, then setLandscape.
 * setLandscape fades out the wait screen, whose callback runs initWallpaperStage, then
 * applyLocationModel, which sets landscapeLoaded. Every later trigger (options, location info,
 * home flag, random tick, moment change) funnels into resolveCurrentLocationAndLandscape2. That
 * method posts applyLocationChange, which starts either a location select task or a landscape
 * select task.
 */
package yo.wallpaper;

import android.opengl.GLSurfaceView;

import kotlin.Unit;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.deferred.ThreadController;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Moment;
import rs.lib.util.CommonUtils;

import app.core.DebugLog;
import app.core.SystemContext;

import yo.app.debug.UiSchemeController;
import yo.host.HostManager;
import yo.host.LandscapeIdResolver;
import yo.host.MomentChangeEvent;
import yo.host.RandomLandscapeScheduler;
import yo.host.core.HomeTimeController;
import yo.host.core.SelectLocationTask;
import yo.host.core.TiltController;
import yo.host.skin.SkinHost;
import yo.host.skin.SkinRenderer;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationFlags;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;
import yo.wallpaper.Wallpaper.WallpaperEngine;
import yo.wallpaper.model.WallpaperContext;
import yo.wallpaper.model.settings.WallpaperSettings;
import yo.wallpaper.stage.ViewHolder;
import yo.wallpaper.stage.WallpaperStageController;

public class WallpaperController {
	/**
	 * Created in initialize; it listens only while animation is off (see updateAnimationMode), and
	 * dispose stops it.
	 */
	private BackgroundUpdater wallpaperAnimator;
	private WallpaperStageController stageController;
	/**
	 * Its active state follows the parallax setting and its enabled state follows the dynamic
	 * setting. It is disabled on pause and dispose.
	 */
	private TiltController wallpaperSettings;

	/**
	 * The SelectLocationTask in flight, or null. While it is set, landscape changes are held back,
	 * so a location switch is never raced by a landscape switch. It is cleared only by the finish
	 * of that same task.
	 */
	private SelectLocationTask locationSelectTask;
	/**
	 * The cancel flag is ignored: whether the fade-out ends or is cancelled, the stage is
	 * initialized.
	 */
	private WaitScreen.FinishCallback waitFinishCallback = isCancel -> onWaitFinished(isCancel);
	/**
	 * Registered on the location manager's listeners in applyLocationModel; any event there
	 * re-resolves location and landscape.
	 */
	private EventListener stageSizeListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			resolveCurrentLocationAndLandscape2(false);
		}
	};

	private UiSchemeController landscapeView;
	/**
	 * The LocationInfo whose observers currently hold locationChangeListener. startLocationLoad
	 * detaches the listener from the old one before switching, and dispose detaches it.
	 */
	private LocationInfo locationHolder;
	private EventListener locationChangeListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// An explicitly chosen landscape wins; otherwise the landscape resolved for "#home" is
			// used.
			String landscapeId = WallpaperSettings.getSelectedLandscapeId();
			LandscapeIdResolver resolver = HostManager.getInstance().getSessionHelper();
			String resolvedId = landscapeId != null ? resolver.resolveNullableId(landscapeId) : resolver.resolveLandscapeId("#home");
			rs.lib.mp.Task2 task =
					new rs.lib.mp.Task2() {
						@Override
						public void run() {
							if (disposed) return;
							onLandscapeIdChanged(resolvedId);
						}
					};
			// The change is applied on the stage's queue, where the landscape is read and
			// replaced.
			wallpaperHost.getStage().post(task);
		}
	};
	private EventListener emptyListener = new EventListener<Event>() {
		@Override public void onEvent(Event event) {

		}
	};
	private EventListener renderRequestListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// The host's render requests are forwarded to the GL view; this is what redraws it
			// when the render mode is on-demand.
			wallpaperHost.glSurfaceView.requestRender();
		}
	};
	private EventListener locationLoadedListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (disposed) return;
			// The event delta carries LocationFlags, and only changes to the home location trigger
			// a re-resolve.
			LocationFlags flags = (LocationFlags)(((DeltaEvent) event).delta);
			if (!flags.home) return;
			SystemContext.requireInstance().controller.post(new rs.lib.mp.Task2() {
				@Override
				public void run() {
					if (disposed) return;
					resolveCurrentLocationAndLandscape2(false);
				}
			});
		}
	};

	/**
	 * Set by applyLocationModel; until then onPause and onSettingsChanged do nothing.
	 */
	private boolean landscapeLoaded = false;
	private boolean landscapeReady = false;
	private boolean disposed = false;
	/**
	 * Cached so updateAnimationMode touches the renderer only when the dynamic setting actually
	 * flips. It starts true, matching continuous render mode.
	 */
	private boolean animationEnabled = true;
	public static boolean debugEnabled;
	/**
	 * The location taken from the last moment change; null means "#home" wherever it is read.
	 */
	private String locationId;
	/**
	 * Subscribed to the random scheduler's tick only while the landscape resolves to "#random"
	 * outside preview. Each tick re-resolves so the next random landscape is shown.
	 */
	private final EventListener<Event> randomLandscapeListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			DebugLog.logDebug("onRandomLandscapeChange(), currentId=" + HostManager.getInstance().getSessionHelper().getRandomLocations().getCurrentId());
			resolveCurrentLocationAndLandscape2(false);
		}
	};
	private EventListener optionsChangeListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Once disposed, option changes are logged and ignored.
			if (disposed) {
				DebugLog.logStackTrace("WallpaperController is disposed, skipped");
				new RuntimeException("WallpaperController is disposed, skipped");
				return;
			}
			updateWallpaperState();
		}
	};
	private EventListener momentChangeListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			final MomentChangeEvent eve = (MomentChangeEvent) event;
			// The event is captured final and handled on the stage's queue, where the moment model
			// lives.
			wallpaperHost.getStage().post(() -> onMomentChange(eve));
		}

		public Unit onMomentChange(MomentChangeEvent event) {
			if (disposed) return null;
			applyMomentChange(event);
			return null;
		}

		private Unit applyMomentChange(MomentChangeEvent event) {
			// The moment is copied into the stage model, then every moment-derived value is
			// invalidated and recomputed before the location check.
			MomentModel model = wallpaperHost.getModel().getMomentModel();
			model.moment.assign(event.moment);
			model.invalidateAll();
			model.apply();
			LocationSelector selector = wallpaperHost.getModel().getLocation();
			// A reselect happens only when the changed id matches neither the current nor the
			// resolved location id. So an event naming the id that "#home" already resolves to
			// causes no reload. Any running location select is cancelled first.
			if (!CommonUtils.safeEquals(selector.getCurrentId(), event.changeId) && !CommonUtils.safeEquals(selector.getResolvedId(), event.changeId)) {
				if (locationSelectTask != null) {
					locationSelectTask.cancel();
				}
				locationId = event.changeId;
				selectLocationAtomically(event.changeId, false);
			}
			return null;
		}
	};

	/**
	 * Set to null at the end of dispose, so code reached afterwards must stop on the disposed flag
	 * first.
	 */
	private WallpaperEngine wallpaperHost;
	private YoStageLandscapeSelectTask landscapeSelectTask;

	public WallpaperController(WallpaperEngine wallpaperEngine) {
		if (debugEnabled)
			DebugLog.logDebug("WallpaperController()");

		wallpaperHost = wallpaperEngine;
		wallpaperSettings = new TiltController();
	}

	/**
	 * Moves locationChangeListener to the new location's info. Only for "#home" does it pass a
	 * resolved landscape id; for any other location the id passed is null. The select task is then
	 * started asynchronously on the stage's queue.
	 */
	private Unit startLocationLoad(String locationId, ViewHolder stageArea, boolean followsWeather) {
		if (disposed) return null;
		if (locationHolder != null)
		{
			locationHolder.observers.removeListener(locationChangeListener);
		}
		LocationManager2 loc = HostManager.getInstance().getModel().getLocationModel();
		final String playingLandscapeId = locationId;
		LocationInfo info = LocationInfoCollection.requireInfo(loc.resolveId(locationId));
		info.observers.addListener(locationChangeListener);
		locationHolder = info;
		String newLandscapeId = null;
		if ("#home".equals(locationId))
		{
			LandscapeIdResolver resolver = HostManager.getInstance().getSessionHelper();
			newLandscapeId = resolver.resolveLandscapeId("#home");
		}
		final String homeLandscapeId = newLandscapeId;
		wallpaperHost.getStage().postAsync(() -> startSelectLocationTask(stageArea, playingLandscapeId, homeLandscapeId, followsWeather));
		return null;
	}

	private void onWaitFinished(boolean isCancel) {
		initWallpaperStage();
	}

	/**
	 * Applies the current render mode, then asks the renderer to sleep.
	 */
	private Unit pauseStage() {
		updateRenderMode();
		SkinRenderer v = wallpaperHost.getRenderer();
		if (debugEnabled)
			DebugLog.logDebug("onPause() before requestSleep()");

		v.requestSleep();
		return null;
	}

	/**
	 * Applies the current render mode, then lets the renderer wake.
	 */
	private Unit resumeStage() {
		updateRenderMode();
		SkinRenderer skinViewController = wallpaperHost.getRenderer();
		if (debugEnabled)
			DebugLog.logDebug("onResume() before releaseSleep()");

		skinViewController.releaseSleep();
		if (!landscapeReady)
		{
		}
		return null;
	}

	/**
	 * applyLocationModel passes isPreview here, so in preview the renderer is put to sleep right
	 * after the stage starts.
	 */
	private Unit startStage(boolean hasResumed) {
		if (disposed) return null;
		updateRenderMode();
		SkinRenderer skinViewController = wallpaperHost.getRenderer();
		if (hasResumed)
		{
			DebugLog.logDebug("onStart(), before requestSleep() because mainPaused");
			skinViewController.requestSleep();
		}
		return null;
	}

	/**
	 * Attaches the location, size and home-flag listeners, and hands the location and current
	 * moment to the app's HomeTimeController. It then marks the landscape as loaded and starts the
	 * stage.
	 */
	private Unit applyLocationModel(LocationManager2 loc, String locationId) {
		if (disposed) return null;
		LocationInfo holder = LocationInfoCollection.requireInfo(loc.resolveId(locationId));
		holder.observers.addListener(locationChangeListener);
		locationHolder = holder;
		loc.listeners.addListener(stageSizeListener);
		wallpaperHost.getModel().getLocation().changeEvent.addListener(locationLoadedListener);
		Moment moment = wallpaperHost.getModel().getMomentModel().moment;
		HomeTimeController ha = HostManager.getInstance().getAppState();
		if (ha != null) {
			ha.setLocation(locationId, moment);
		}
		landscapeLoaded = true;
		boolean resultAnimated = wallpaperHost.isPreview();

		final boolean animated = resultAnimated;
		wallpaperHost.getStage().post(() -> WallpaperController.this.startStage(animated));
		return null;
	}

	/**
	 * Redraws the stage view and re-checks whether animation should run.
	 */
	private Unit invalidateLayers() {
		if (disposed) return null;
		wallpaperHost.getStageHolder().view.invalidate();
		updateAnimationMode();
		return null;
	}

	/**
	 * Needs stageController from initialize. It starts the skin host with its render forwarding,
	 * then binds the model to "#home" on SystemContext's controller.
	 */
	private void initWallpaperStage() {
		if (disposed) return;
		SkinHost hostController = stageController.getHost();
		hostController.onContentChange.addListener(emptyListener);
		hostController.onRenderRequest.addListener(renderRequestListener);
		hostController.start();
		LocationManager2 loc = HostManager.getInstance().getModel().getLocationModel();
		SystemContext.requireInstance().controller.post(() -> {
			WallpaperController.this.applyLocationModel(loc, "#home");
			return null;
		});
	}

	/**
	 * Reapplies every setting: parallax, sound volume, location and landscape choice, and finally
	 * a redraw with the animation check.
	 */
	private void updateWallpaperState() {
		wallpaperSettings.setActive(WallpaperSettings.isParallaxEnabled());
		applyDimming();
		resolveCurrentLocationAndLandscape2(false);
		wallpaperHost.getStage().postAsync(() -> invalidateLayers());
	}

	/**
	 * When animation is on, the renderer is released and the updater stops listening. When it is
	 * off, the renderer sleeps and the updater listens instead.
	 */
	private void updateAnimationMode() {
		final boolean animationEnabled = WallpaperSettings.isDynamic();
		if (this.animationEnabled == animationEnabled) return;
		this.animationEnabled = animationEnabled;
		SkinRenderer ska = wallpaperHost.getRenderer();
		if (animationEnabled) {
			DebugLog.logDebug("updateAnimationMode() before releaseSleep()");
			ska.releaseSleep();
		} else {
			DebugLog.logDebug("updateAnimationMode() before requestSleep()");
			ska.requestSleep();
		}

		wallpaperAnimator.setListening(!animationEnabled);
		updateRenderMode();
	}

	private void updateRenderMode() {
		// Pending deferred work is flushed before the mode changes, so it is not left behind by
		// the switch.
		ControllerRegistry.getController().getDeferrer().flush();
		GLSurfaceView view = wallpaperHost.glSurfaceView;
		// Mode 1 renders continuously and mode 0 renders only on request. The requestRender draws
		// at least one frame under the new mode.
		view.setRenderMode(animationEnabled ? 1 : 0);
		view.requestRender();
	}

	private void resolveCurrentLocationAndLandscape2(boolean animated) {
		String currentLocationId = locationId;
		if (currentLocationId == null) {
			currentLocationId = "#home";
		}

		if (currentLocationId == null) {
			DebugLog.logSevere("resolveCurrentLocationAndLandscape(), locationId is null, skipped");
			return;
		}

		LandscapeIdResolver resolver = HostManager.getInstance().getSessionHelper();
		// A landscape chosen in settings overrides the landscape tied to the location.
		String landscapeId = WallpaperSettings.getSelectedLandscapeId();
		if (landscapeId == null) {
			landscapeId = resolver.resolveLocationId(currentLocationId);
		}

		RandomLandscapeScheduler scheduler = resolver.getRandomLocations();
		boolean randomListens = scheduler.tickEvent.hasListener(randomLandscapeListener);
		// The random rotation runs only outside preview. The listener is added at most once,
		// seeCurrent is called for the current pick, and the listener is removed as soon as the
		// landscape is no longer "#random".
		if ("#random".equals(landscapeId) && !wallpaperHost.isPreview()) {
			if (!randomListens) {
				scheduler.tickEvent.addListener(randomLandscapeListener);
			}
			scheduler.seeCurrent();
		} else if (randomListens) {
			scheduler.tickEvent.removeListener(randomLandscapeListener);
		}

		String locIdFinal = currentLocationId;
		// This resolved id is the one applyLocationChange compares and may select.
		String landscapeIdFinal = resolver.resolveNullableId(landscapeId);
		rs.lib.mp.Task2 task = new rs.lib.mp.Task2() {
			@Override
			public void run() {
				if (disposed) return;
				applyLocationChange(locIdFinal, landscapeIdFinal, animated);
			}
		};
		wallpaperHost.getStage().post(task);
	}

	/**
	 * Rejects any id starting with "#" by recording it in Crashlytics and throwing. It skips the
	 * change when the pending (or else the displayed) landscape already has this id, or when a
	 * location select is running.
	 */
	private void onLandscapeIdChanged(String landscapeId) {
		YoStage stage = wallpaperHost.getStageHolder().view.stage;
		Landscape landscapeView = stage.getLandscape();
		if (landscapeId.startsWith("#")) {
			Crashlytics.setString("landscapeId", landscapeId);
			throw new IllegalArgumentException("unexpected landscape id");
		} else {
			LandscapeInfo landscapeInfo = landscapeView.info;
			String landscapeViewId = landscapeInfo.getId();
			String currentLandscapeId = landscapeViewId;
			YoStageLandscapeSelectTask task = landscapeSelectTask;
			if (task != null) {
				currentLandscapeId = task.getLandscapeId();
			}
			if (CommonUtils.safeEquals(currentLandscapeId, landscapeId)) {
				return;
			}
			SelectLocationTask runningTask = locationSelectTask;
			if (runningTask != null) {
				return;
			}
			selectLandscape(landscapeId, false);
		}
	}

	/**
	 * Switches the location first; the landscape is considered only once the location already
	 * matches. Ids are compared after normalizeId. For example, if the location is already
	 * current, no location task is running, and the pending landscape differs from landscapeId,
	 * selectLandscape is called.
	 */
	private void applyLocationChange(String locationId, String landscapeId, boolean animated) {
		WallpaperContext model = wallpaperHost.getModel();
		LocationSelector locationSelector = model.getLocation();
		String currentId = locationSelector.getCurrentId();
		// A pending location select counts as the current location, so a repeated request does not
		// restart it.
		SelectLocationTask selectLocationTask = this.locationSelectTask;
		if (selectLocationTask != null) {
			currentId = selectLocationTask.getAbstractId();
		}
		if (!CommonUtils.safeEquals(currentId, locationId)) {
			selectLocationAtomically(locationId, animated);
			return;
		}
		YoStage yoStage = this.wallpaperHost.getStageHolder().view.stage;
		Landscape landscape = yoStage.getLandscape();
		LandscapeInfo landscapeInfo = landscape.info;
		String id = landscapeInfo.getId();
		String selectedLandscapeId = id;
		YoStageLandscapeSelectTask yoStageLandscapeSelectTask = this.landscapeSelectTask;
		if (yoStageLandscapeSelectTask != null) {
			selectedLandscapeId = yoStageLandscapeSelectTask.getLandscapeId();
		}
		if (!CommonUtils.safeEquals(LandscapeInfo.normalizeId(selectedLandscapeId), LandscapeInfo.normalizeId(landscapeId)) && this.locationSelectTask == null) {
			selectLandscape(landscapeId, false);
		}
	}

	private void fadeOutStage() {
		WaitScreen stageController = wallpaperHost.getStageHolder().waitScreen;
		stageController.fadeOut(waitFinishCallback);
	}

	/**
	 * Clears the field only if no newer task has replaced this one, and always disposes the
	 * finished task.
	 */
	private void onLandscapeSelectFinish(TaskEvent event) {
		YoStageLandscapeSelectTask task = (YoStageLandscapeSelectTask) event.getTask();
		if (task == landscapeSelectTask) {
			landscapeSelectTask = null;
		}
		task.dispose();
	}

	/**
	 * The new task is watched by the host before any older one is cancelled. The finish listener
	 * then re-resolves the landscape once the location is in place.
	 */
	private Unit startSelectLocationTask(ViewHolder viewHolder, final String locationId, String landscapeId, boolean post) {
		if (disposed) return null;
		SelectLocationTask task = new SelectLocationTask(viewHolder.view.stage, locationId);
		task.setLandscapeId(landscapeId);
		stageController.getHost().watchTask(task, post);
		SelectLocationTask running = locationSelectTask;
		if (running != null) {
			DebugLog.logSevere("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=" + locationId);
			running.cancel();
		}
		locationSelectTask = task;
		task.onFinishCallback = new SelectTaskFinishListener();
		return null;
	}

	/**
	 * Must run before setLandscape and the wait-screen callback, both of which dereference
	 * stageController.
	 */
	public void initialize() {
		stageController = new WallpaperStageController(this);
		wallpaperAnimator = new BackgroundUpdater(this);
	}

	/**
	 * Ignored until the landscape is loaded. It disables tilt, reapplies volume, sleeps the
	 * renderer, and stops random rotation while hidden.
	 */
	public void onPause() {
		if (!landscapeLoaded) return;
		wallpaperSettings.setEnabled(false);
		applyDimming();
		wallpaperHost.getStage().post(() -> WallpaperController.this.pauseStage());
		RandomLandscapeScheduler scheduler =  HostManager.getInstance().getSessionHelper().getRandomLocations();
		if (scheduler.tickEvent.hasListener(randomLandscapeListener)) {
			scheduler.tickEvent.removeListener(randomLandscapeListener);
		}
	}

	/**
	 * Ignored until the landscape is loaded. It re-enables tilt per the dynamic setting, reapplies
	 * volume, re-resolves location and landscape, and wakes the renderer.
	 */
	public void onSettingsChanged() {
		if (!landscapeLoaded) return;
		wallpaperSettings.setEnabled(WallpaperSettings.isDynamic());
		applyDimming();
		resolveCurrentLocationAndLandscape2(false);
		wallpaperHost.getStage().postAsync(() -> resumeStage());
	}

	/**
	 * Sets the sound volume from settings; preview is always muted.
	 */
	public void applyDimming() {
		float vol = WallpaperSettings.getSoundVolume();
		if (wallpaperHost.isPreview()) {
			vol = 0;
		}
		wallpaperHost.getSoundController().setVolume(vol);
	}

	/**
	 * Marks the landscape ready and shows it on the stage. It then queues the wait screen's
	 * fade-out, which leads to initWallpaperStage through waitFinishCallback.
	 */
	public void setLandscape(Landscape landscape) {
		landscapeReady = true;
		stageController.start();
		HomeTimeController ha = HostManager.getInstance().getAppState();
		if (ha != null) {
			ha.changeSignal.addListener(momentChangeListener);
		}
		ViewHolder stageHolder = wallpaperHost.getStageHolder();
		stageHolder.view.stage.setLandscape(landscape);
		UiSchemeController controller = new UiSchemeController(stageHolder.getModel().getDisplayController(), stageHolder.view.stage);
		landscapeView = controller;
		controller.start();
		ThreadController stageController = wallpaperHost.getStage();
		// Deferred stage work is flushed so the new landscape is fully applied before the fade-out
		// is queued.
		stageController.getDeferrer().flush();
		final String id = locationId == null ? "#home" : locationId;
		stageController.post(() ->  WallpaperController.this.fadeOutStage());
		// On SystemContext's controller, settings are applied once before options changes are
		// subscribed. Random rotation starts here only outside preview.
		SystemContext.requireInstance().controller.post(new rs.lib.mp.Task2() {
			@Override
			public void run() {
				if (disposed) return;
				WallpaperController.this.updateWallpaperState();
				Options.getRead().onChange.addListener(optionsChangeListener);
				LandscapeIdResolver resolver = HostManager.getInstance().getSessionHelper();
				String landscapeId = resolver.resolveLocationId(id);
				RandomLandscapeScheduler scheduler = resolver.getRandomLocations();
				if ("#random".equals(landscapeId)) {
					if (wallpaperHost.isPreview()) return;
					scheduler.seeCurrent();
					if (!scheduler.tickEvent.hasListener(randomLandscapeListener)) {
						scheduler.tickEvent.addListener(randomLandscapeListener);
					}
				}
			}
		});
	}

	/**
	 * At most one landscape select runs: the previous one is cancelled before its replacement
	 * starts.
	 */
	public void selectLandscape(String id, boolean animated) {
		Task2 oldTask = landscapeSelectTask;
		if (oldTask != null) {
			oldTask.cancel();
		}
		YoStage yoStage = wallpaperHost.getStageHolder().view.stage;
		YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(yoStage, id);
		this.landscapeSelectTask = task;
		task.onFinishCallback = event -> onLandscapeSelectFinish(event);
		task.start();
		// the task may already have finished and cleared itself
		YoStageLandscapeSelectTask newTask = this.landscapeSelectTask;
		if (newTask != null) {
			this.stageController.getHost().watchTask(newTask, animated);
		}
	}

	/**
	 * A null id is logged and ignored. Otherwise the load is queued asynchronously on
	 * SystemContext's controller.
	 */
	public void selectLocationAtomically(String locationId, boolean followsWeather) {
		if (locationId == null) {
			DebugLog.logSevere("atomicSelectLocation(), locationId=null, skipped");
			return;
		}
		ViewHolder stageArea = wallpaperHost.getStageHolder();
		SystemContext.requireInstance().controller.postAsync(() -> WallpaperController.this.startLocationLoad(locationId, stageArea, followsWeather));
	}

	/**
	 * disposed is set first so queued tasks bail out. wallpaperHost is cleared last because the
	 * earlier steps still read it.
	 */
	public void dispose() {

		if (debugEnabled)
			DebugLog.logDebug("WallpaperController.dispose()");

		disposed = true;
		UiSchemeController controller = landscapeView;
		if (controller != null) {
			controller.dispose();
		}

		HomeTimeController ha = HostManager.getInstance().getAppState();
		if (ha != null) {
			ha.changeSignal.removeListener(momentChangeListener);
		}

		Options.getRead().onChange.removeListener(optionsChangeListener);
		WallpaperStageController stage = stageController;
		if (stage != null) {
			stage.stop();
			wallpaperAnimator.stop();
		}

		wallpaperSettings.setEnabled(false);
		if (landscapeSelectTask != null) {
			this.landscapeSelectTask.cancel();
			this.landscapeSelectTask = null;
		}
		SelectLocationTask task = this.locationSelectTask;
		if (task != null) {
			task.cancel();
			this.locationSelectTask = null;
		}
		HostManager.getInstance().getModel().getLocationModel().listeners.removeListener(stageSizeListener);
		if (locationHolder != null) {
			locationHolder.observers.removeListener(locationChangeListener);
			locationHolder = null;
		}

		WallpaperContext context = wallpaperHost.getModel();
		if (context != null) {
			LocationSelector selector = context.getLocation();
			selector.changeEvent.removeListener(locationLoadedListener);
		}

		RandomLandscapeScheduler scheduler = HostManager.getInstance().getSessionHelper().getRandomLocations();
		if (scheduler.tickEvent.hasListener(randomLandscapeListener)) {
			scheduler.tickEvent.removeListener(randomLandscapeListener);
		}

		wallpaperHost = null;
	}
	public TiltController getWallpaperSettings() {
		return wallpaperSettings;
	}
	public WallpaperEngine getWallpaperHost() {
		return wallpaperHost;
	}
	public WallpaperStageController getStageController() {
		return stageController;
	}
	/**
	 * Clears locationSelectTask only if it is this task. After a successful finish it flushes the
	 * stage's deferred work, then re-resolves with animated set to true so the landscape for the
	 * new location gets selected.
	 */
	class SelectTaskFinishListener implements Task2.FinishCallback {
		@Override
		public void onFinish(TaskEvent event) {
			Task2 task = (SelectLocationTask)event.getTask();
			if (task == locationSelectTask) {
				locationSelectTask = null;
			}

			if (task.isCancelled() || task.getError() != null) return;
			wallpaperHost.getStage().getDeferrer().flush();
			SystemContext.requireInstance().controller.post(new rs.lib.mp.Task2() {
				@Override
				public void run() {
					if (disposed) return;
					boolean immediate = true;
					resolveCurrentLocationAndLandscape2(immediate);
				}
			});
		}
	}
}
