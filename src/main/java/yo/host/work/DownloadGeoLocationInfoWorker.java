/*
 * Background WorkManager job that turns a geographic fix into location info and then into weather
 * data. Companion.enqueue packs latitude, longitude, altitude, accuracy and clientItem into the
 * input Data under one unique work name. startWork stores the completer and hands
 * HostManager.requestLoadWithCallback a task that calls startDownload. startDownload wraps a
 * LocationInfoDownloadTask in a CompositeTask, and when the location load succeeds it appends a
 * second composite of current and forecast weather loads built by requestWeather. The composite's
 * finish callback posts an action through HostManager.postToHost, and that action resolves the
 * completer as cancelled, retry or success. onStopped posts a cancellation of the same composite
 * through the shared factory.
 */
package yo.host.work;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.core.DebugLog;
import app.weather.current.WeatherLoadTask;
import app.weather.current.WeatherRequest;
import app.weather.current.WeatherServices;
import app.weather.model.WeatherCacheRecord;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Log2;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.ListenerTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.host.DownloadPolicy;
import yo.host.HostManager;
import yo.lib.mp.model.location.GeoLocationMonitor;
import yo.lib.mp.model.location.Location3;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationManager2;

public final class DownloadGeoLocationInfoWorker extends ListenableWorker {
  /**
   * Single shared instance holding the scheduling helpers; its constructor is private, so no other
   * instance can be created.
   */
  public static final Companion companion = new Companion();
  /**
   * The composite built by startDownload; onStopped cancels it if it is still running and then
   * sets the field back to null.
   */
  private CompositeTask task;
  /**
   * Completer of the future returned by startWork. It is stored inside attachCompleter and
   * resolved later by the finish action posted from handleTaskFinished.
   */
  public CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
  /**
   * Kept so that startDownload can read the input Data written by Companion.enqueue.
   */
  private final WorkerParameters params;

  public DownloadGeoLocationInfoWorker(Context appContext, WorkerParameters params) {
    super(appContext, params);
    this.params = params;
  }

  /**
   * Runs when the composite finishes. The result is not worked out here: a Function0 is posted
   * through HostManager.postToHost, and that action reads the state of the passed task when it
   * runs.
   */
  private final void handleTaskFinished(Task2 task) {
    DebugLog.logDebug("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work");
    final class HostFinishAction extends Lambda implements Function0 {

      HostFinishAction() {
        super(0);
      }

      @Override
      public Object invoke() {
        runFinish();
        return Unit.INSTANCE;
      }

      public final void runFinish() {
        DebugLog.logDebug("DownloadGeoLocationInfoWorker, Host.onWorkFinished()");
        // Cancellation is checked before errors, so a cancelled task resolves the future as
        // cancelled even if it also carries an error.
        if (task.isCancelled()) {
          getCompleter().setCancelled();
          return;
        }

        // Any error maps to Result.retry(), so WorkManager reruns the job under the exponential
        // backoff set in enqueue: about 5000 ms, then 10000 ms, then 20000 ms, and so on.
        if (task.getError() != null) {
          getCompleter().set(ListenableWorker.Result.retry());
          return;
        }

        DebugLog.logDebug("DownloadGeoLocationInfoWorker, finish, success");
        getCompleter().set(ListenableWorker.Result.success());
      }
    }

    HostManager.getInstance().postToHost(new HostFinishAction());
  }

  /**
   * Static bridge used by the composite's finish callback in startDownload; it only forwards to
   * handleTaskFinished.
   */
  public static final void onTaskFinished(DownloadGeoLocationInfoWorker worker, Task2 task) {
    worker.handleTaskFinished(task);
  }

  /**
   * Static bridge used by the location task's finish callback to create one weather load for each
   * request kind, such as "current" or "forecast".
   */
  public static final ListenerTask fetchWeather(DownloadGeoLocationInfoWorker worker, String request) {
    return worker.requestWeather(request);
  }

  /**
   * Returns a ListenerTask that starts at once and finishes through done() on one of three paths:
   * a valid cached record, an existing record for the forced request, or the end of a fresh
   * WeatherLoadTask. Because the task is returned before findBestWeather answers, the caller can
   * add it to a composite right away.
   */
  private final ListenerTask requestWeather(String request) {
    final ListenerTask listenerTask = new ListenerTask(null, 1, null);
    listenerTask.start();
    HostManager hostManager = HostManager.getInstance();
    LocationManager2 locationManager = hostManager.getModel().getLocationModel();
    final LocationManager2 locationManager_ = locationManager;
    final String request_ = request;
    // The callback receives the record that findBestWeather found for this request kind, and that
    // record may be null.
    locationManager.findBestWeather(false, request, new WeatherCacheRecord.Listener() {
      @Override
      public void onLoaded(WeatherCacheRecord record) {
        if (LocationManager2.verbose) {
          DebugLog.logDebug("DownloadGeoLocationWorker, findUpdatedWeather, callback(), request=" + request_ + ", record: " + (record != null ? "updated=" + record.isValid() + ", location=" + record.getLocationId() : "null"));
          DebugLog.logDebug("request=" + request_ + ", good weather record not found, instantly update weather");
        }

        // A non-null, valid record means no download is needed, so the listener task completes
        // immediately.
        if (record != null && record.isValid()) {
          listenerTask.done();
          return;
        }

        // Builds a forced update for the "#home" location labelled "geoJob_s". The same location,
        // request and label are then used to ask WeatherServices for an existing record; if one
        // exists, the listener task completes without starting a load.
        WeatherRequest r = locationManager_.createRequest("#home", request_);
        r.forceUpdate = true;
        r.setLabel("geoJob_s");
        if (WeatherServices.hasRecord("#home", request_, r.getLabel())) {
          listenerTask.done();
          return;
        }

        final WeatherLoadTask weatherTask = new WeatherLoadTask(r);
        weatherTask.setName(weatherTask.getName() + ", from DownloadGeoLocationInfoWorker");
        // Finish the listener task once the weather task finishes.
        weatherTask.onFinishSignal.addListener(new EventListener<Event>() {
          @Override
          public void onEvent(Event event) {
            DebugLog.logDebug("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=" + weatherTask.getRequest());
            // A weather error is only logged. The listener task still completes through done()
            // below.
            if (weatherTask.getError() != null) {
              DebugLog.logDebug("error=" + weatherTask.getError());
            }

            // The listener removes itself before finishing, and the isFinished check keeps done()
            // from being called on a listener task that has already finished.
            weatherTask.onFinishSignal.removeListener(this);
            if (!listenerTask.isFinished()) {
              listenerTask.done();
            }

          }
        });
        weatherTask.start();
      }
    });
    return listenerTask;
  }

  /**
   * WorkManager calls this when the job is stopped, for example when the network constraint is
   * lost, when Companion.cancel runs, or when a REPLACE enqueue supersedes the job. The
   * cancellation is posted through the shared factory rather than run inline. It cancels the
   * composite only while it is running and then clears the field.
   */
  @Override
  public void onStopped() {
    DebugLog.logDebug("DownloadGeoLocationInfoWorker.onStopped()");
    final class StopAction extends Lambda implements Function0 {

      StopAction() {
        super(0);
      }

      @Override
      public Object invoke() {
        runAction();
        return Unit.INSTANCE;
      }

      public final void runAction() {
        CompositeTask currentTask = getTask();
        if (currentTask != null) {
          if (currentTask.isRunning()) {
            currentTask.cancel();
          }

          setTask(null);
        }
      }
    }

    PlatformUtils.getSharedFactory().post(new StopAction());
  }

  /**
   * The returned future resolves only when the finish action sets the completer. attachCompleter
   * stores the completer and returns the value of requestLoadWithCallback, which
   * CallbackToFutureAdapter keeps as the future's debug tag.
   */
  @Override
  public ListenableFuture<ListenableWorker.Result> startWork() {
    ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
      @Override
      public final Object attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        DebugLog.logDebug("DownloadGeoLocationInfoWorker.startWork()");
        DownloadGeoLocationInfoWorker.this.setCompleter(completer);
        return HostManager.getInstance().requestLoadWithCallback(new rs.lib.mp.Task2() {
          @Override
          public void run() {
            DownloadGeoLocationInfoWorker.this.startDownload();
          }
        });
      }
    });
    return future;
  }

  public final CallbackToFutureAdapter.Completer<ListenableWorker.Result> getCompleter() {
    return this.completer;
  }

  public final void setCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
    this.completer = completer;
  }

  public final CompositeTask getTask() {
    return this.task;
  }

  public final void setTask(CompositeTask task) {
    this.task = task;
  }

  /**
   * Reads the fix from the input Data, or uses GeoLocationMonitor's fixed coordinates when
   * useFixedLocation is set, and then builds and starts the task tree. If the worker is already
   * stopped, it only logs and returns.
   */
  public final void startDownload() {
    if (this.isStopped()) {
      Log2.info("onHostReady(), worker already stopped, skipped");
      return;
    }
    Data data = this.params.getInputData();
    double latitude;
    double longitude;
    if (!GeoLocationMonitor.useFixedLocation) {
      latitude = data.getDouble("latitude", Double.NaN);
      longitude = data.getDouble("longitude", Double.NaN);
    } else {
      latitude = GeoLocationMonitor.fixedLatitude;
      longitude = GeoLocationMonitor.fixedLongitude;
    }

    double altitude = data.getDouble("altitude", Double.NaN);
    float accuracy = data.getFloat("accuracy", Float.NaN);
    String clientItem = data.getString("clientItem");
    // Missing coordinates default to NaN and stop the job with an exception. For example, Data
    // that holds only "altitude" gives lat=NaN and throws here. Altitude and accuracy may stay NaN
    // and are passed on unchanged.
    if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
      throw new RuntimeException("lat or lon is wrong, lat=" + latitude + ", lon=" + longitude);
    }
    HostManager hostManager = HostManager.getInstance();
    LocationManager2 locationManager = hostManager.getModel().getLocationModel();
    final LocationManager2 locationManager_ = locationManager;
    // Location3 takes floats, so the coordinates are narrowed here; locationInfoKnown later
    // receives the original double values lat and lon.
    Location3 location = new Location3((float) latitude, (float) longitude);
    HostManager hostManager2 = HostManager.getInstance();
    DownloadPolicy backgroundMonitor = hostManager2.getStartupHelper();
    // The selected flag follows isBackgroundDownloadAllowed on the DownloadPolicy returned by
    // getStartupHelper.
    location.selected = backgroundMonitor.isBackgroundDownloadAllowed();
    location.clientItem = clientItem;
    // A missing clientItem is only recorded, not fatal. The download still runs, with a null
    // client item.
    if (clientItem == null) {
      Crashlytics.Companion.recordException(new IllegalStateException("clientItem missing"));
    }

    LocationInfoDownloadTask locationTask = new LocationInfoDownloadTask(location);
    CompositeTask compositeTask = new CompositeTask();
    CompositeTask task_ = compositeTask;
    // Stored before start so that onStopped can find the composite and cancel it.
    task = compositeTask;

    // Turns the composite's finish event into a call to onTaskFinished with this composite, which
    // leads to the posted result.
    final class TaskFinishCallback extends Lambda implements Function1 {

      TaskFinishCallback() {
        super(1);
      }

      public final void invokeTyped(TaskEvent it) {
        DownloadGeoLocationInfoWorker.onTaskFinished(DownloadGeoLocationInfoWorker.this, compositeTask);
      }

      @Override
      public Object invoke(Object event) {
        this.invokeTyped((TaskEvent) event);
        return Unit.INSTANCE;
      }
    }

    // The finish callback is attached before the child task is added and before start.
    compositeTask.setOnFinishCallbackFun(new TaskFinishCallback());
    compositeTask.add(locationTask);
    locationTask.setName(locationTask.getName() + ", from DownloadGeoLocationInfoWorker");
    final LocationInfoDownloadTask locationTask_ = locationTask;
    final double lat = latitude;
    final double lon = longitude;
    final double myAlt = altitude;
    final float myAccuracy = accuracy;

    // Runs when the location task ends. A cancelled task ends the chain with nothing added, and a
    // failed task adds nothing either; weather loads are added only on success.
    locationTask.onFinishCallback = new Task2.FinishCallback() {
      @Override
      public void onFinish(TaskEvent event) {
        DebugLog.logDebug("DownloadGeoLocationInfoWorker.onFinish(), request=" + locationTask_.getRequest());
        if (locationTask_.getError() != null) {
          DebugLog.logDebug("error=" + locationTask_.getError());
        }

        if (locationTask_.isCancelled()) {
          return;
        }

        if (locationTask_.isSuccess()) {
          LocationInfo info = locationTask_.getPrimaryInfo();
          // A success with no primary info is treated as an invalid state and throws.
          if (info == null) {
            throw new IllegalStateException("Required value was null.");
          }

          // Records the info against the exact fix, including altitude and accuracy, before any
          // weather load is queued.
          locationManager_.getGeoLocations().locationInfoKnown(lat, lon, myAlt, myAccuracy, info);
          CompositeTask weatherLoadTasks = new CompositeTask();
          weatherLoadTasks.setName("geojob.compositeTask.weather");
          HostManager hostManager = HostManager.getInstance();
          WeatherDownloadScheduler ww = hostManager.getWorkManager();
          // Each enabled flag on the WeatherDownloadScheduler adds one listener task. With both
          // flags set, the inner composite holds a "current" and a "forecast" load; with neither
          // set, it is empty.
          if (ww.getCurrentDownload()) {
            weatherLoadTasks.add(DownloadGeoLocationInfoWorker.fetchWeather(DownloadGeoLocationInfoWorker.this, "current"));
          }

          if (ww.getForecastDownload()) {
            weatherLoadTasks.add(DownloadGeoLocationInfoWorker.fetchWeather(DownloadGeoLocationInfoWorker.this, "forecast"));
          }

          // The weather composite joins the outer composite only after the location task has
          // succeeded, so weather is requested only for a resolved location.
          task_.add(weatherLoadTasks);
        }
      }
    };
    DebugLog.logDebug("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()");
    task_.start();
  }

  public static final class Companion {

    private Companion() {
    }

    /**
     * Blocks on the WorkManager query for the unique name and checks only the first WorkInfo. It
     * returns true only when that job is ENQUEUED or RUNNING. Any other state, an empty list, or a
     * failed or interrupted query returns false, and the exceptions are sent to Crashlytics.
     */
    public final boolean isScheduled() {
      HostManager hostManager = HostManager.getInstance();
      Context c = hostManager.getContext();

      WorkManager workManager = WorkManager.getInstance(c);
      Future infoObject = workManager.getWorkInfosForUniqueWork("download-geo-location-info");

      try {
        List infos = (List) infoObject.get();
        if (infos.size() == 0) {
          return false;
        }

        WorkInfo info = (WorkInfo) infos.get(0);
        WorkInfo.State state = info.getState();
        if (state != WorkInfo.State.ENQUEUED && state != WorkInfo.State.RUNNING) {
          return false;
        } else {
          return true;
        }
      } catch (ExecutionException e) {
        Crashlytics.Companion.recordException(e);
        return false;
      } catch (InterruptedException e) {
        Crashlytics.Companion.recordException(e);
      }
      return false;
    }

    /**
     * Cancels by the same unique name that enqueue uses, which leads WorkManager to call onStopped
     * on a running instance.
     */
    public final void cancel() {
      HostManager hostManager = HostManager.getInstance();

      Context c = hostManager.getContext();
      WorkManager workManager = WorkManager.getInstance(c);
      workManager.cancelUniqueWork("download-geo-location-info");
    }

    /**
     * The keys written here must match the keys startDownload reads. REPLACE means a newer fix
     * cancels and replaces any pending or running job under the same name, so only the latest
     * coordinates are processed. The job needs a connected network and retries with exponential
     * backoff that starts at 5000 ms.
     */
    public final void enqueue(double latitude, double longitude, double altitude, float accuracy, String clientItem) {
      Log2.info("BackgroundLocationInfoDownloader.download(), scheduling...");
      HostManager hostManager = HostManager.getInstance();
      Context c = hostManager.getContext();
      WorkManager workManager = WorkManager.getInstance(c);

      Data data = new Data.Builder().putDouble("latitude", latitude).putDouble("longitude", longitude).putDouble("altitude", altitude).putFloat("accuracy", accuracy).putString("clientItem", clientItem).build();

      Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
      OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker.class).setInputData(data).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000L, TimeUnit.MILLISECONDS).setConstraints(constraints).build();

      workManager.enqueueUniqueWork("download-geo-location-info", ExistingWorkPolicy.REPLACE, oneTimeRequest);
    }

  }
}
