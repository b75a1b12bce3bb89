/*
 * Composite task that brings the in-memory showcase up to date. doInit adds a database read.
 * Afterwards, an unloaded model triggers a full download, while a loaded model whose version check
 * has timed out, or has been forced, triggers a version download. A version that differs from the
 * stored one triggers a new full download. Any step that changes the model sets isSaveRequired,
 * and doFinish then saves through the repository given to the constructor.
 */
package yo.lib.model.landscape;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Flags;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.util.SystemUtils;

import app.core.DebugLog;
import app.core.timeout.TimeoutTask;

import yo.lib.model.landscape.api.showcase.ShowcaseResponseWrapper;
import yo.lib.model.landscape.api.showcase.ShowcaseWebClient;
import yo.lib.model.landscape.api.showcase.model.ServerShowcaseModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;
import yo.lib.model.repository.YoRepository;

/**
 * Reads the showcase and downloads it, or checks its version on the server, when needed
 */
public final class LoadShowcaseTask extends CompositeTask {
    public static final String LOG_TAG = "CheckShowcaseVersionTask";
    /**
     * Static guard: doInit sets it and doFinish clears it. A second instance that initialises
     * before the first finishes throws.
     */
    private static boolean ourAssertIsRunning = false;
    public static int ourInstallVersionCode = 0;
    public static int ourShowcaseIntroductionVersionCode = 0;
    public static final Companion Companion = new Companion();
    private boolean forceVersionCheck;
    private boolean isSaveRequired;
    private final LandscapeShowcaseRepository repository;
    private final ShowcaseWebClient showcaseWebClient = new ShowcaseWebClient();

    /**
     * A null reply from the web client sets threadError and no result. Otherwise the wrapper,
     * holding both the raw JSON and the parsed server showcase, becomes the result.
     */
    public final class DownloadShowcaseTask extends TimeoutTask<ShowcaseResponseWrapper> {
        public DownloadShowcaseTask() {
            super();
        }

        @Override
        protected void doRun() {
            DebugLog.logTagged(LoadShowcaseTask.LOG_TAG, "run: getting from server ...");
            boolean enabled = Flags.enabled;
            ShowcaseResponseWrapper wrapper = LoadShowcaseTask.this.showcaseWebClient.requestShowcase();
            if (wrapper == null) {
                DebugLog.logTagged(LoadShowcaseTask.LOG_TAG, "run: ERROR getting showcase");
                threadError = new RsError("error", LocaleStrings.translate("Error"));
            } else {
                DebugLog.logFormattedTagged(LoadShowcaseTask.LOG_TAG, "run: arrived %d groups", wrapper.getServerShowcase().getGroups().size());
                setResult(wrapper);
            }
        }
    }

    /**
     * The result is the server showcase's version timestamp. A null reply leaves the result null
     * and sets threadError.
     */
    public final class DownloadVersionTask extends TimeoutTask<String> {
        public DownloadVersionTask() {
            super();
        }

        @Override
        protected void doRun() {
            DebugLog.logTagged(LoadShowcaseTask.LOG_TAG, "getting version from server");
            ServerShowcaseModel serverShowcase = LoadShowcaseTask.this.showcaseWebClient.requestShowcaseVersion();
            if (serverShowcase == null) {
                DebugLog.logTagged(LoadShowcaseTask.LOG_TAG, "run: ERROR getting version");
                setResult(null);
                threadError = new RsError("error", LocaleStrings.translate("Error"));
                return;
            }
            setResult(serverShowcase.getVersionTimestamp());
        }
    }

    public LoadShowcaseTask(LandscapeShowcaseRepository landscapeShowcaseRepository) {
        super();
        this.repository = landscapeShowcaseRepository;
    }

    /**
     * The model comes from YoRepository's showcase repository. The version check time is stamped
     * with wall-clock milliseconds, so the next timeout is counted from this download.
     */
    private final void afterDownload(ShowcaseResponseWrapper showcaseResponseWrapper) {
        SystemUtils.processQueue();
        ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        showcaseModel.updateWithServerJson(showcaseResponseWrapper.getJson(), showcaseResponseWrapper.getServerShowcase());
        showcaseModel.setVersionCheckTimestamp(System.currentTimeMillis());
        this.isSaveRequired = true;
    }

    private final void afterRead() {
        SystemUtils.processQueue();
        ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        // An unloaded model is always downloaded, even when forceVersionCheck is set. A loaded
        // model that is not timed out and not forced adds no subtask, so the task finishes without
        // saving.
        if (!showcaseModel.isLoaded()) {
            download();
        } else if (showcaseModel.isVersionCheckTimedOut() || this.forceVersionCheck) {
            downloadVersion();
        }
    }

    /**
     * Areequal compares with null-safety. For example, a server value that differs from the stored
     * timestamp leads to a full download. An equal value only refreshes the check time and marks
     * the model for saving.
     */
    private final void afterVersionDownload(String versionTimestamp) {
        SystemUtils.processQueue();
        ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        if (!Intrinsics.areEqual(versionTimestamp, showcaseModel.getServerModel().getVersionTimestamp())) {
            downloadNewVersion();
            return;
        }
        showcaseModel.setVersionCheckTimestamp(System.currentTimeMillis());
        this.isSaveRequired = true;
    }

    /**
     * An unsuccessful download simply returns. Unlike downloadNewVersion, this path does not raise
     * versionUpdateError.
     */
    private final void download() {
        SystemUtils.processQueue();
        final DownloadShowcaseTask task = new DownloadShowcaseTask();
        task.onFinishCallback = new Task2.FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                if (!task.isSuccess()) {
                    return;
                }
                ShowcaseResponseWrapper wrapper = task.getResult();
                if (wrapper == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                LoadShowcaseTask.this.afterDownload(wrapper);
            }
        };
        add(task);
    }

    /**
     * Cancellation is ignored. Any error finishes the whole composite task with
     * versionUpdateError, so no save happens from this path.
     */
    private final void downloadNewVersion() {
        SystemUtils.processQueue();
        final DownloadShowcaseTask task = new DownloadShowcaseTask();
        task.onFinishCallback = new Task2.FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                if (task.isCancelled()) {
                    return;
                }
                if (task.getError() != null) {
                    LoadShowcaseTask.this.errorFinish(new RsError("versionUpdateError", LocaleStrings.translate("Error")));
                    return;
                }
                ShowcaseResponseWrapper wrapper = task.getResult();
                if (wrapper == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                LoadShowcaseTask.this.afterDownload(wrapper);
            }
        };
        add(task, false);
    }

    /**
     * Handles failures the same way as downloadNewVersion. A successful check passes its timestamp
     * on to afterVersionDownload.
     */
    private final void downloadVersion() {
        SystemUtils.processQueue();
        final DownloadVersionTask task = new DownloadVersionTask();
        task.onFinishCallback = new Task2.FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                if (task.isCancelled()) {
                    return;
                }
                if (task.getError() != null) {
                    LoadShowcaseTask.this.errorFinish(new RsError("versionUpdateError", LocaleStrings.translate("Error")));
                    return;
                }
                String versionTimestamp = task.getResult();
                if (versionTimestamp == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                LoadShowcaseTask.this.afterVersionDownload(versionTimestamp);
            }
        };
        add(task, true);
    }

    /**
     * afterRead runs whether or not the read succeeded and decides the next step from the model's
     * state.
     */
    private final void read() {
        LandscapeShowcaseRepository.ReadTask task = new LandscapeShowcaseRepository.ReadTask(YoRepository.INSTANCE.getShowcaseRepository());
        task.onFinishCallback = new Task2.FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                LoadShowcaseTask.this.afterRead();
            }
        };
        add(task);
    }

    /**
     * The guard is cleared before saving so a new load can start. The save is only queued here and
     * is not awaited.
     */
    @Override
    protected void doFinish(TaskEvent taskEvent) {
        ourAssertIsRunning = false;
        if (this.isSaveRequired) {
            this.repository.writeAsync();
        }
        super.doFinish(taskEvent);
    }

    /**
     * Starts the chain with read(). Every later subtask is added from a finish callback of the
     * step before it.
     */
    @Override
    protected void doInit() {
        SystemUtils.processQueue();
        DebugLog.logFormat(LOG_TAG, "RequestShowcaseTask.doInit(): forced=%b", this.forceVersionCheck);
        if (ourAssertIsRunning) {
            throw new IllegalStateException("Already running");
        }
        ourAssertIsRunning = true;
        read();
    }

    public final boolean getForceVersionCheck() {
        return this.forceVersionCheck;
    }

    /**
     * This value is read in afterRead, so it only takes effect if it is set before the read
     * completes. Setting it before start is the reliable choice.
     */
    public final void setForceVersionCheck(boolean forceVersionCheck) {
        this.forceVersionCheck = forceVersionCheck;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
