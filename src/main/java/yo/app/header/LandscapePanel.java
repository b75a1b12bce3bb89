/*
 * Shows the loading state of the stage's landscape content task as a small panel with a status
 * message, a percentage progress bar and a retry button. The panel listens to the start, progress,
 * error and finish signals of the current landscape's content task. When the stage reports a
 * landscape change, it moves those listeners to the new landscape's task. On an error it either
 * schedules an automatic retry through an AutoRepeater when the device is ready, or registers a
 * connectivity receiver that resumes loading once a network connects. Each listener path ends in
 * update(), which rebuilds text, visibility and progress from the task's current state.
 */
package yo.app.header;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.core.SystemContext;

import app.main.stage.WeatherSession;

import rs.lib.gl.button.Button2;
import rs.lib.gl.display.Container;
import rs.lib.gl.button.Button;
import rs.lib.gl.button.SimpleProgressIndicator;
import rs.lib.gl.layout.VerticalLayout;
import rs.lib.mp.AutoRepeater;
import rs.lib.mp.Flags;
import rs.lib.mp.RsError;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.task.Task2;
import rs.lib.mp.theme.ViewHost;
import rs.lib.util.CommonUtils;

import yo.lib.gl.stage.LandscapeChangeEvent;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;

public class LandscapePanel extends Button {
    /**
     * True while connectivityReceiver is registered with the application context. Every register
     * site checks it is false and every unregister site checks it is true, flipping it each time,
     * so the receiver is never registered or unregistered twice.
     */
    private boolean receiverRegistered;
    private final EventListener startListener = new EventListener<Event>() {
        public void onEvent(Event event) {
            // A new run of the content task makes a pending automatic retry pointless, so it is
            // cancelled before the refresh.
            if (m_ticker.isRunning()) {
                m_ticker.cancelRetry();
            }

            update();
        }
    };

    private final EventListener progressListener = new EventListener<Event>() {
        public void onEvent(Event event) {
            Task2 task = m_landscape.getContentTask();
            float units = task.getUnits();
            float total = task.getTotalUnits();
            // Progress is units over total units, and 0/0 gives NaN, which is shown as 0. For
            // example, 30 of 120 units gives 0.25, which is scaled to 25 for the bar.
            float progress = units / total;
            if (Float.isNaN(progress)) {
                progress = 0;
            }
            progress *= 100;
            progressBar.setProgress(progress);
        }};

    private final EventListener errorListener = new EventListener<Event>() {
        public void onEvent(Event event) {
            // Runs first so that a failure while the device is not ready leaves a connectivity
            // receiver waiting to resume loading.
            updateConnectivityReceiver();
            Task2 task = m_landscape.getContentTask();
            if (task.getError() != null) {
                // An error with no error event is treated as an inconsistent task state and stops
                // here, with the error and the finish flag in the message.
                if (task.getErrorEvent() == null) throw new IllegalStateException("contentTask.getErrorEvent() is null, error=" + task.getError() + ", contentTask.isFinished()=" + task.isFinished());
                // Automatic retries are scheduled only when the device is ready; otherwise
                // recovery waits on the connectivity receiver.
                if (SystemContext.requireInstance().isDeviceReady()) {
                    m_ticker.scheduleNextRetry();
                }
            }

            update();
        }
    };

    private final EventListener finishListener = new EventListener<Event>() {
        public void onEvent(Event event) {
            Task2 contentTask = m_landscape.getContentTask();
            // Finishing ends the retry cycle: the panel's thread controller is cleared, the retry
            // count is reset and the connectivity receiver is released if held.
            getThreadController().clear();
            m_ticker.resetRetries();
            if (receiverRegistered) {
                receiverRegistered = false;
                SystemContext.requireInstance().getContext().unregisterReceiver(connectivityReceiver);
            }
            // A cancelled task gets no refresh, so the panel keeps its last state.
            if (contentTask.isCancelled()) {
                return;
            }
            update();
        }};

    protected boolean hidden = false;
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the connectivity broadcast the receiver was registered for is acted on.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityChanged(context);
            }
        }
    };
    private Button2 messageLabel;
    private SimpleProgressIndicator progressBar;
    private EventListener landscapeChangeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
           LandscapeChangeEvent changeEvent = (LandscapeChangeEvent)e;
           Landscape oldLandscape = changeEvent.oldLandscape;
           // The old landscape may be null. Otherwise its task listeners are detached so its
           // signals no longer drive this panel, and its pending content tasks are resumed with
           // the same arguments doDispose uses.
           if (oldLandscape != null) {
               Task2 task = oldLandscape.getContentTask();
               task.onStartSignal.removeListener(startListener);
               task.onProgressSignal.removeListener(progressListener);
               task.onErrorSignal.removeListener(errorListener);
               task.onFinishSignal.removeListener(finishListener);
               if (oldLandscape.haveContentTasks()) {
                 oldLandscape.resumeContentTasks(false, true);
               }
           }
           Landscape landscape = changeEvent.newLandscape;
           Task2 task = landscape.getContentTask();
           task.onStartSignal.addListener(startListener);
           task.onProgressSignal.addListener(progressListener);
           task.onErrorSignal.addListener(errorListener);
           task.onFinishSignal.addListener(finishListener);
           m_landscape = landscape;
           // The retry count starts fresh for the new landscape. If its task has already failed,
           // loading resumes at once with erase set.
           m_ticker.resetRetries();
           if (task.getError() != null) {
               resumeLoading(true);
           }
           update();
        }
    };

    private Landscape m_landscape;
    private final Button2 retryButton;
    protected AutoRepeater m_ticker;
    /**
     * Run by m_ticker on each automatic retry. It resumes loading, without erase, only while the
     * current task still holds an error, so a retry firing after recovery does nothing.
     */
    private final rs.lib.mp.Task2 retryTask = new rs.lib.mp.Task2() {
        @Override
        public void run() {
            Task2 contentTask = m_landscape.getContentTask();
            RsError error = contentTask.getError();
            if (error == null) return;
            resumeLoading(false);
        }
    };

    private EventListener retryListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // A manual press restarts the retry count and resumes with erase set, unlike the
            // automatic retry.
            m_ticker.resetRetries();
            resumeLoading(true);
        }
    };
    private YoStage m_stage;

    public LandscapePanel(YoStage stage) {
        // The layout comes from a static helper because it must exist before super() runs.
        super(new Container(createLayout(stage.getStage())));
        m_stage = stage;

        name = "landscapePanel";
        // The panel stays hidden until update() finds a message to show.
        setVisible(false);

        rs.lib.mp.display.Stage mpStage = stage.getStage();
        ViewHost vh = mpStage.getDisplayController();
        float ss = vh.scale;

        Button2 messageLabel = new Button2();
        messageLabel.name = "yo-transparent-button";
        messageLabel.setAlphaKey("alpha");
        messageLabel.setColorKey("color");
        messageLabel.setInteractive(false);
        messageLabel.init();
        messageLabel.getOrCreateLabel().setStyle(vh.getTheme().getSmallFontStyle());
        messageLabel.setVisible(false);
        getContent().addChild(messageLabel);
        this.messageLabel = messageLabel;

        SimpleProgressIndicator progressBar = new SimpleProgressIndicator();
        progressBar.setFillColor(0xffffff);
        progressBar.setBackgroundColor(0xffffff);
        progressBar.setFillAlpha(0.8f);
        progressBar.setBackgroundAlpha(0.2f);
        progressBar.setHeight(8*ss);
        getContent().addChild(progressBar);
        this.progressBar = progressBar;

        Button2 retryButton = new Button2();
        retryButton.name = "yo-transparent-button";
        retryButton.setAlphaKey("alpha");
        retryButton.setColorKey("color");
        retryButton.init();
        retryButton.getOrCreateLabel().setStyle(vh.getTheme().getSmallFontStyle());
        retryButton.getOrCreateLabel().setText(LocaleStrings.translate("Retry"));
        retryButton.setAlignment(Button2.ALIGN_RIGHT);
        if (DeviceProfile.isLeanback) retryButton.setFocusable(true);
        retryButton.touchEnabled = true;
        retryButton.onPress.addListener(retryListener);
        retryButton.setContent(WeatherSession.current().task.getRegion("reload"));
        retryButton.setPivotX(0*ss);
        retryButton.setPivotY(0*ss);
        // The touch area is at least 44 units times the display scale, for example 88 px at scale
        // 2.
        retryButton.minTouchHeight = retryButton.minTouchWidth = 44*ss;
        retryButton.setVisible(false);
        getContent().addChild(retryButton);
        this.retryButton = retryButton;

        // Listeners attach here to the landscape present now, and later landscapes are handled by
        // landscapeChangeListener. A null landscape leaves m_landscape null, which update() and
        // updateConnectivityReceiver() treat as nothing to do.
        stage.onLandscapeChange.addListener(landscapeChangeListener);
        Landscape landscape = stage.getLandscapeOrNull();
        m_landscape = landscape;
        if (landscape != null) {
            Task2 task = landscape.getContentTask();
            task.onStartSignal.addListener(startListener);
            task.onProgressSignal.addListener(progressListener);
            task.onErrorSignal.addListener(errorListener);
            task.onFinishSignal.addListener(finishListener);
        }

        m_ticker = new AutoRepeater(retryTask);
        m_ticker.name = "LandscapePanel, stage=" + stage.getStage().name;
    }

    private static VerticalLayout createLayout(rs.lib.mp.display.Stage stage) {
        float ss = stage.getDisplayController().scale;
        VerticalLayout layout = new VerticalLayout();
        layout.setAlignment(5);
        layout.setPaddingBottom(4 * ss);
        return layout;
    }

    private void onConnectivityChanged(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network counts as disconnected, and nothing happens until a connected
        // network is reported.
        boolean isConnected = info != null && info.isConnected();
        if (!isConnected) return;
        // The receiver is one-shot: it is dropped as soon as a connection appears, before the
        // retry is queued.
        if (receiverRegistered) {
          receiverRegistered = false;
          SystemContext.requireInstance().getContext().unregisterReceiver(connectivityReceiver);
        }

        // Retry on the stage thread once the network is back
        getStage().getThreadController().postCallback(() -> {
            resumeLoading(true);
            return null;
        });
    }

    /**
     * erase becomes the second argument of resumeContentTasks, and the first argument is always
     * true here. The refresh right after lets the message and progress bar follow the resumed
     * task.
     */
    private void resumeLoading(boolean erase) {
        m_landscape.resumeContentTasks(true, erase);
        update();
    }

    private void updateConnectivityReceiver() {
        if (m_landscape == null) {
            return;
        }
        Task2 task = m_landscape.getContentTask();
        RsError error = task.getError();
        // The receiver is wanted only while the task has an error and the device is not ready. In
        // every other state it is unregistered, so repeated calls keep at most one registration.
        if (error != null && !SystemContext.requireInstance().isDeviceReady()) {
            if (!receiverRegistered) {
                receiverRegistered = true;
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                SystemContext.requireInstance().getContext().registerReceiver(connectivityReceiver, intentFilter);
            }
        } else {
            if (receiverRegistered) {
                receiverRegistered = false;
                SystemContext.requireInstance().getContext().unregisterReceiver(connectivityReceiver);
            }
        }

    }

    private void update() {
        if (m_landscape == null) {
            return;
        }

        Task2 task = m_landscape.getContentTask();
        Landscape landscape = m_stage.getLandscape();
        float scale = m_stage.getStage().getDisplayController().scale;

        float margin = 10*scale;
        // The message wraps to the device width minus a 10-unit margin on each side. For example,
        // 1080 - 2*20 gives 1040 px at scale 2.
        messageLabel.getLabel().setMaxWidth(DeviceProfile.getWidthPx() - 2 * margin);
        RsError error = task.getError();

        // The name comes from the stage's landscape, while the error and run state come from
        // m_landscape's task.
        LandscapeInfo info = landscape.info;
        String landscapeName = null;
        if (info != null) {
            landscapeName = info.getManifest().getName();
        }

        boolean shown = false;
        // Error text takes precedence over loading text. It reads Landscape "name", then the
        // translated error message on a new line, or " Error" appended when the message is empty.
        if (error != null) {
            String s = LocaleStrings.translate("Landscape");
            if (landscapeName != null) {
                s += " \"" + LocaleStrings.translate(landscapeName) + "\"";
            }
            if (!TextUtils.isEmpty(error.getErrorMessage())) {
                s += "\n" + LocaleStrings.translate(error.getErrorMessage());
            } else {
                s += " " + LocaleStrings.translate("Error");
            }
            messageLabel.setLabelText(s);
            shown = true;
        } else if (task.isRunning()) {
            String s = LocaleStrings.translate("Loading landscape...");
            messageLabel.setLabelText(s);
            shown = true;
        }

        messageLabel.setVisible(shown);

        // The bar shows only while the task runs without an error. The retry button shows whenever
        // an error exists, even if the task is still running.
        boolean loading = task.isRunning() && error == null;
        progressBar.setVisible(loading);
        float units = task.getUnits();
        float total = task.getTotalUnits();
        float progress = units / total;
        if (Float.isNaN(progress)) {
            progress = 0;
        }
        progress *= 100;
        progressBar.setProgress(progress);

        boolean showRetry = error != null;
        // A missing error event is reported with the error's construction stack and the debug log.
        // With Flags.extraFlag set it throws; otherwise it is sent as an analytics assertion and
        // the update continues.
        if (showRetry && task.getErrorEvent() == null) {
            String logData = "error=" + error + ", contentTask.isFinished()=" + task.isFinished() + ", landscape=" + m_landscape + ", error.constructionStack...\n" + CommonUtils.stackTraceToString(error.getConstructionStack()) + "\nlog...\n" + DebugLog.getLogBuffer();
            if (Flags.extraFlag) {
                throw new IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, " + logData);
            } else {
                DebugLog.analyticsAssert2("LandscapePanel, contentTask.getErrorEvent() is null", logData);
            }
        }

        if (!showRetry) {
            m_ticker.isRunning();
        }

        retryButton.setVisible(showRetry);

        // The panel is visible only when a message is shown and hidden is false.
        setVisible(!hidden?shown:false);
        invalidate();
        apply();
    }

    @Override
    public void doDispose() {
        // The task listeners that use m_ticker are removed before the ticker is disposed and set
        // to null. The landscape's pending content tasks are resumed as on a landscape change, and
        // the receiver is released if held.
        m_stage.onLandscapeChange.removeListener(landscapeChangeListener);
        if (m_landscape != null) {
            Task2 task = m_landscape.getContentTask();
            task.onStartSignal.removeListener(startListener);
            task.onProgressSignal.removeListener(progressListener);
            task.onErrorSignal.removeListener(errorListener);
            task.onFinishSignal.removeListener(finishListener);
            if (m_landscape.haveContentTasks()) {
                m_landscape.resumeContentTasks(false, true);
            }
        }
        m_landscape = null;
        m_ticker.dispose();
        m_ticker = null;
        if (receiverRegistered) {
            receiverRegistered = false;
            SystemContext.requireInstance().getContext().unregisterReceiver(connectivityReceiver);
        }
        super.doDispose();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // On joining a stage, receiver registration is synced first. Then a failed task that is
        // still running is resumed with erase set, and a failed task that is not running is logged
        // as an assertion failure.
        updateConnectivityReceiver();
        if (m_landscape != null) {
            Task2 task = m_landscape.getContentTask();
            RsError error = task.getError();
            if (error != null) {
                if (task.isRunning()) {
                    resumeLoading(true);
                }
                else DebugLog.assertFailure("contentTask.getError() != null, but task not running, contentTask.getError()=" + error);
            }
        }
        update();
    }

}
