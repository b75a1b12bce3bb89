/*
 * Picks the next random landscape from a server and prepares its files, as a WorkManager worker
 * whose future completes when one composite task finishes. startWork builds that composite, waits
 * for the host to load, then asks the server for a landscape id, sending the current one. If the
 * answer repeats the current or a history id, the server is asked again. The chosen id's manifest
 * is downloaded and read from disk, the scheduler is told it is next, and separate download
 * requests are enqueued for its image files. Each step adds its child task to the shared
 * composite.
 */
package yo.host;

import android.content.Context;
import android.net.Uri;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.core.SystemContext;
import app.download.FileDownloadClientTask;
import app.download.FilePurgeManager;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;

import storage.res.landscape.remote.paths.ShortIdCodec;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.Log2;
import rs.lib.mp.RsError;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonValues;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.host.worker.FileDownloadWorker;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeManifestDiskLoadTask;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;

/**
 * The worker just prepares the system for the random landscape. It does not set it as current landscape.
 * It handles the retry in case the next random landscape is current or previous one.
 */
public final class DownloadRandomLandscapeWorker extends ListenableWorker {
	/**
	 * Short id of the chosen landscape, set in onLandscapeShortIdKnown and required non-null by
	 * the download-request builders.
	 */
	private String landscapeShortId;
	/**
	 * Server retries used in this run, reset to 0 in startWork. With maxRetries at 3, up to three
	 * extra server requests may follow the first.
	 */
	private int retryCount;
	private final int maxRetries = 3;
	/**
	 * Parent of every step's task. It is created fresh in each startWork, and its finish decides
	 * the worker result. The callbacks and onStopped read it, so they depend on startWork having
	 * run.
	 */
	private CompositeTask compositeTask;

	public DownloadRandomLandscapeWorker(Context context, WorkerParameters workerParameters) {
		super(context, workerParameters);
	}

	/**
	 * Runs once the manifest is loaded. It tells the scheduler the next landscape, then enqueues
	 * the photo and mask always, plus the depth and parallax maps only when the default view has
	 * that info. For example, four requests go out when both exist. beginWith enqueues them as
	 * parallel WorkManager work, not as children of the composite.
	 */
	private void enqueueFileDownloads(LandscapeManifest m) {
		RandomLandscapeScheduler taskQueueManager = HostManager.getInstance().getSessionHelper().getRandomLocations();
		if (landscapeShortId == null) throw new IllegalStateException("Required value was null.");
		String landscapeId = landscapeShortId;
		taskQueueManager.onNextReady(ShortIdCodec.toLandscapeId(landscapeId));
		ArrayList<OneTimeWorkRequest> list = new ArrayList<>();

		list.add(createFileDownloadRequest("photo.jpg"));
		list.add(createFileDownloadRequest("mask.png"));

		LandscapeViewManifest dv = m.getDefaultView();

		if (dv.getDepthInfo() != null) {
			list.add(createFileDownloadRequest("depth_map.jpg"));
		}
		if (dv.getParallaxInfo() != null) {
			list.add(createFileDownloadRequest("parallax_map.jpg"));
		}
		WorkManager workManager = WorkManager.getInstance(SystemContext.companion.getInstance().getContext());
		workManager.beginWith(list).enqueue();
		Log2.info("enqueue landscape file downloads, landscapeId=" + landscapeId + ", requests.size=" + list.size());
	}

	/**
	 * Rejects an id that equals the current id or any history entry. While retryCount is below 3
	 * it asks the server again, reporting the rejected id as current, and returns. After that it
	 * falls back to the first history entry, or keeps the duplicate if history is empty. Example:
	 * if the current id comes back four times, three more requests go out and the fourth answer is
	 * replaced by the first history entry.
	 */
	private void handleLandscapeIdReady(String shortId) {
		Log2.info("random-landscape DownloadRandomLandscapeWorker.onVistaLandscapeIdReady(), shortId=" + shortId);

		RandomLandscapeScheduler scheduler = HostManager.getInstance().getSessionHelper().getRandomLocations();
		String currentId = scheduler.getCurrentId();
		String newId = ShortIdCodec.toLandscapeId(shortId);
		boolean retry;
		Log2.info("random-landscape onVistaLandscapeIdReady(), shortId=" + shortId + ", currentId=" + currentId);
		if (retry = Objects.equals(newId, currentId)) {
			Log2.info("current duplicate " + newId);
		}
		ArrayList<String> historyList = scheduler.getHistory();
		// History is scanned only when the id did not already match the current one.
		if (!retry) for (int i = 0; i < historyList.size(); i++) {
			String s = historyList.get(i);
			if (Objects.equals(newId, s)) {
				Log2.info("history duplicate " + s);
				retry = true;
			}
		}
		if (retry) {
			if (retryCount < maxRetries) {
				randomizeLandscapeOnServer(newId);
				retryCount++;
				return;
			}
			else if (!historyList.isEmpty()) {
				shortId = ShortIdCodec.toShortId(historyList.get(0));
			}
		}
		onLandscapeShortIdKnown(shortId);
	}

	/**
	 * Asks the server for a new landscape, appending the short form of the given id as current and
	 * the scheduler's switch count as counter. A failed request returns without an id. A missing
	 * parsed body throws, and a body with no "id" ends the composite through errorFinish.
	 */
	private void randomizeLandscapeOnServer(String currentLandscapeId) {
		String baseUrl = ShortIdCodec.urlBuilder.addQueryParams("http://landscape.example/api/randomize_landscape");
		Log2.info("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer(), url=" + baseUrl);

		RandomLandscapeScheduler scheduler = HostManager.getInstance().getSessionHelper().getRandomLocations();
		String urlWithLandscape = baseUrl + "&current=" + ShortIdCodec.toShortId(currentLandscapeId);
		String urlWithLandscapeAndCounter = urlWithLandscape + "&counter=" + scheduler.getSwitchCount();
		JsonDownloadTask task = new JsonDownloadTask(urlWithLandscapeAndCounter);
		task.onFinishCallback = new Task2.FinishCallback() {
			@Override
			public void onFinish(TaskEvent it) {
				Log2.info("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer.onFinishCallback(), success=" + task.isSuccess());

				if (!task.isSuccess()) {
					return;
				}

				JsonElement json = task.getParsedJson();
				if (json == null) throw new IllegalStateException("Required value was null.");

				String shortId = JsonValues.getString(JsonElementKt.getJsonObject(json), "id");
				if (shortId == null) {
					compositeTask.errorFinish(new RsError("error", "shortId is null"));
				}
				else {
					handleLandscapeIdReady(shortId);
				}
			}
		};
		compositeTask.add(task);
	}

	/**
	 * Builds one file download into the landscape's local directory with a linear one-hour
	 * backoff. When verbose logging is on, the second setBackoffCriteria call replaces it with 10
	 * seconds.
	 */
	private OneTimeWorkRequest createFileDownloadRequest(String fileName) {
		if (landscapeShortId == null) throw new IllegalStateException("Required value was null.");
		String landscapeId = landscapeShortId;
		File dir = new File(ShortIdCodec.getLocalDirPath(landscapeId));
		String url = ShortIdCodec.getDownloadUrl(landscapeId, fileName);
		WorkRequest.Builder builder = FileDownloadWorker.factory.buildRequest(url, dir);
		builder.setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS);
		if (Flags.verboseLogEnabled) builder.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS);
		WorkRequest request = builder.build();
		return (OneTimeWorkRequest) request;
	}

	/**
	 * Fetches the landscape.ywlj manifest into the same local directory the image files use. On
	 * failure the callback just returns, so no image downloads are enqueued.
	 */
	private void downloadManifest(String landscapeId) {
		String url = ShortIdCodec.getDownloadUrl(landscapeId, "landscape.ywlj");
		File dirPath = new File(ShortIdCodec.getLocalDirPath(landscapeId));
		final FileDownloadClientTask task = new FileDownloadClientTask(url, dirPath, app.download.DefaultMasterTaskFactory.INSTANCE);
		task.onFinishCallback = new Task2.FinishCallback() {
			@Override
			public void onFinish(TaskEvent it) {
				if (!task.isSuccess()) {
					return;
				}
				File file = task.getResultFile();
				if (file == null) throw new IllegalStateException("Required value was null.");
				loadManifestFromDisk(file);
			}
		};
		compositeTask.add(task);
	}

	private void loadManifestFromDisk(File manifestFile) {
		// The loader is given the manifest's parent directory as a file Uri, not the file itself.
		final LandscapeManifestDiskLoadTask task = new LandscapeManifestDiskLoadTask(Uri.fromFile(manifestFile.getParentFile()));
		task.onFinishSignal.addListener(
			new EventListener<Event>() {
				@Override
				public void onEvent(Event e) {
					if (!task.isSuccess()) {
						Log2.info("onManifestLoadDone(), error=" + task.getError() + ", isCancelled=" + task.isCancelled());
						return;
					}
					LandscapeManifest m = task.getResult();
					if (m == null) {
						throw new IllegalStateException("Required value was null.");
					}
					enqueueFileDownloads(m);
				}
			}
		);
		compositeTask.add(task);
	}

	/**
	 * The first server request after the host is ready reports the scheduler's current id.
	 */
	private void randomizeCurrentLandscape() {
		Log2.info("random-landscape DownloadRandomLandscapeWorker.onHostReady()");

		RandomLandscapeScheduler scheduler = HostManager.getInstance().getSessionHelper().getRandomLocations();
		randomizeLandscapeOnServer(scheduler.getCurrentId());
	}

	/**
	 * The short id is stored before downloadManifest because createFileDownloadRequest reads it
	 * later. The composite is registered with FilePurgeManager at this point too.
	 */
	private void onLandscapeShortIdKnown(String shortId) {
		Log2.info("random-landscape onLandscapeShortIdKnown(), shortId=" + shortId);
		FilePurgeManager.instance.addTask(compositeTask);
		landscapeShortId = shortId;
		downloadManifest(shortId);
	}

	@Override
	public void onStopped() {
		// Cancellation is posted to the system handler rather than run on the calling thread. A
		// composite that is no longer running is left untouched.
		SystemContext.companion.getInstance().getHandler().post(new Runnable() {
			@Override
			public final void run() {

				if (compositeTask.isRunning()) {
					compositeTask.cancel();
				}
			}
		});
	}

	@Override
	public ListenableFuture<ListenableWorker.Result> startWork() {
		ListenableFuture future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
			@Override
			public final Object attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
				Log2.info("random-landscape DownloadRandomLandscapeWorker.startWork()");
				retryCount = 0;
				compositeTask = new CompositeTask();
				compositeTask.setName("DownloadRandomLandscapeWorker");
				compositeTask.onFinishCallback = new Task2.FinishCallback() {
					@Override
					public void onFinish(TaskEvent event) {
						Log2.info("random-landscape DownloadRandomLandscapeWorker, compositeTask.onFinish(), landscapeShortId=" + landscapeShortId);
						if (!compositeTask.isSuccess()) {
							Log2.info("random-landscape error=" + compositeTask.getError() + ", cancelled=" + compositeTask.isCancelled());
						}
						CompositeTask task = compositeTask;
						// Cancel becomes a cancelled future, any error becomes Result.retry(), and
						// anything else is success.
						if (task.isCancelled()) {
							completer.setCancelled();
						}
						else if (task.getError() != null) {
							completer.set(ListenableWorker.Result.retry());
						}
						else {
							completer.set(ListenableWorker.Result.success());
						}
					}
				};

				Task2 hostLoadTask = HostManager.getInstance().requestLoad();
				// When the host is already loaded, the server is asked at once; otherwise the host
				// load becomes the first child of the composite, and the server is asked after it.
				if (hostLoadTask.isFinished()) {
					randomizeCurrentLandscape();
				}
				else {
					HostManager.getInstance().requestLoadWithCallback(new rs.lib.mp.Task2() {
						@Override
						public void run() {
							randomizeCurrentLandscape();
						}
					});
					compositeTask.add(hostLoadTask);
				}
				try {
					compositeTask.start();
				}
				catch (Exception e) {
					Crashlytics.Companion.logException(e);
					// A start failure is logged and the worker completes with Result.failure() instead
					// of throwing.
					completer.set(ListenableWorker.Result.failure());
				}
				// The returned string only labels the future for debugging.
				return "Random landscape download";
			}
		});
		return future;
	}

	public static final Companion companion = new Companion(null);

	public static final class Companion {
		private Companion() {
		}

		/**
		 * Builds the request that schedules this worker. It needs a connected network, carries
		 * empty input data and uses a linear one-hour backoff when the worker returns
		 * Result.retry().
		 */
		public final OneTimeWorkRequest.Builder createWorkRequest() {
			Data data = new Data.Builder().build();
			Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();
			OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker.class);
			builder.setConstraints(constraints).setInputData(data);
			builder.setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS);
			return (OneTimeWorkRequest.Builder) builder;
		}

		/**
		 * Lets the static companion field be created by passing null.
		 */
		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
