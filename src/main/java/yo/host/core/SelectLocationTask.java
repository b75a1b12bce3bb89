/*
 * Switches the stage to another location as a cancellable composite task. doStart hides the stage,
 * and doInit queues a DeferredTask on the system controller that runs loadLocation. If location
 * info is already known, openLocation runs at once. Otherwise a LocationInfoDownloadTask is added
 * first, and its listener calls openLocation and then replaceLandscape. openLocation adds a
 * current-weather load, fixes resolvedId and selects the location in the stage model. infoTask is
 * the shared flag: the deferred task's finish callback runs replaceLandscape only when no download
 * is pending. doFinish shows the stage again and installs any landscape that was loaded.
 */
package yo.host.core;

import app.core.SystemContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.weather.current.WeatherLoadTask;
import app.weather.current.WeatherRequest;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.DeferredTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.CommonUtils;

import yo.host.HostManager;
import yo.host.startup.HostModel;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.Location3;

public class SelectLocationTask extends CompositeTask {
	private String abstractId;
	private YoStage stage;
	private LandscapeLoadTask loadTask;
	private LocationInfoDownloadTask infoTask;
	/**
	 * Optional override from setLandscapeId, which must be called before openLocation runs to have
	 * effect.
	 */
	private String landscapeId;
	/**
	 * Set only in openLocation and read in replaceLandscape, so that order is required.
	 */
	private String resolvedId;

	public SelectLocationTask(YoStage stage, String abstractId) {
		this.stage = stage;
		this.abstractId = abstractId;
		setUserCanCancel(true);
		setName("SelectLocationTask, abstractId=" + abstractId);
	}

	private void loadLocation () {
		String fakeId = HostManager.getInstance().getModel().getLocationModel().resolveId(abstractId);
		//In case if we have already location info we can proceed to run weather task
		LocationInfo info = LocationInfoCollection.requireInfo(fakeId);
		if (info != null) {
			openLocation();
			return;
		}

		// A placeholder Location3 built from the resolved id only, used to drive the info
		// download.
		Location3 location = new Location3(fakeId);
		location.displayName = "SelectLocationTask";
		infoTask = new LocationInfoDownloadTask(location);
		infoTask.setName("LocationInfoDownloadTask from SelectLocationTask");
		infoTask.onFinishSignal.addListener(infoTaskListener);
		add(infoTask, true);
	}

	// watch loc info download to download weather at the end
	private EventListener infoTaskListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// infoTask is cleared before openLocation, so doFinish will not try to cancel a
			// finished download. On failure the task returns and neither the weather load nor the
			// landscape change happens.
			Task2 task = infoTask;
			infoTask = null;
			task.onFinishSignal.removeListener(this);
			if (!task.isSuccess()) return;

			openLocation();
			replaceLandscape();
		}
	};

	private void openLocation () {
		SystemContext.requireInstance().checkThread();

		HostModel model = HostManager.getInstance().getModel();

		SystemContext.requireInstance().isDeviceReady();

		WeatherRequest request = model.getLocationModel().createRequest(abstractId, "current");
		request.setClientItem("selectLocationTask");
		WeatherLoadTask task = new WeatherLoadTask(request);
		task.setName(task.getName() + " from onLocationInfoKnown.SelectLocationTask");
		// The weather load is added as a child with a 2000 ms timeout and no user retry after an
		// error.
		task.setTimeoutMs(2000L);
		task.setUserCanRetryAfterError(false);
		add(task, true);

		// landscape id given by the caller, else the one stored for the location
		resolvedId = landscapeId;
		// Example: with no setLandscapeId call, the session helper picks the landscape stored for
		// abstractId.
		if (resolvedId == null) {
			resolvedId = HostManager.getInstance().getSessionHelper().resolveLandscapeId(abstractId);
		}
		stage.getModel().getLocation().select(abstractId);
	}

	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		// Cancellation is posted to the controller, and infoTask is checked again there because
		// the download may have finished or been cleared by then.
		if (isCancelled()) {
			if (infoTask != null) {
				SystemContext.requireInstance().controller.post(new Function0<Unit>() {
					@Override
					public Unit invoke() {
						if (infoTask != null && infoTask.isRunning()) {
							infoTask.cancel();
						}
						return null;
					}
				});

			}
			return;
		}
		stage.setVisible(true);
		// After an error the stage is made visible again, but the landscape is not swapped.
		if (getError() != null) return;
		if (loadTask != null) {
			stage.setLandscape(loadTask.landscape);
		}
	}

	@Override
	protected void doInit() {
		super.doInit();
		DeferredTask pullTask = new DeferredTask(SystemContext.requireInstance().controller, () -> {
			loadLocation();
		});
		pullTask.onFinishCallback = finishListener;
		add(pullTask);
	}

	// replaces the landscape when the location needs another one
	private Task2.FinishCallback finishListener = new Task2.FinishCallback() {

		@Override
		public void onFinish(TaskEvent event) {
			if (!event.getTask().isSuccess()) {
				return;
			}
			// While the location info is still downloading, the landscape is replaced once
			// openLocation has run.
			if (infoTask != null) {
				// Skipping here avoids running replaceLandscape before resolvedId is set; the info
				// listener calls it instead.
				return;
			}
			replaceLandscape();
		}
	};

	private void replaceLandscape() {
		loadTask = null;
		// Example: the current landscape is "a" and resolvedId is "b", so "a" is closed, the
		// moment model is applied, and a load of "b" is added; doFinish then installs "b". If the
		// ids match, only the model is applied.
		String landscapeId = stage.getLandscape().info.getId();
		if (!CommonUtils.safeEquals(landscapeId, resolvedId)) {
			stage.closeLandscape();
		}
		MomentModel model = stage.getModel().momentModel;
		model.location.dispatchPendingDelta();
		model.apply();

		if (!CommonUtils.safeEquals(landscapeId, resolvedId)) {
			loadTask = LandscapeLoadTaskFactory.build(stage, resolvedId);
			add(loadTask, true);
		}
	}

	@Override
	protected void doStart() {
		// Hidden before the children start; doFinish shows it again unless the task was cancelled.
		stage.setVisible(false);
		super.doStart();
	}

	public String getAbstractId() {
		return abstractId;
	}

	public void setLandscapeId(String value) {
		landscapeId = value;
	}
}
