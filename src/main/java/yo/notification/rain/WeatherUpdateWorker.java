/*
 * WorkManager worker that refreshes weather for the rain check. It is gated by the user's rain
 * option, the controller's due time, silence hours and a remote-config flag. It overrides three
 * hooks of AbstractWeatherUpdateWorker: shouldRunWork applies the gates, doOnStartWork marks the
 * controller running and requests weather for its location, and onFinished reads the finished
 * future. The controller's running flag stays set only while a retry is pending, and a failed
 * update is reported back to the controller. The unique work named rain_check can be cancelled
 * through the static cancel.
 */
package yo.notification.rain;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.core.DebugLog;
import app.core.GooglePlayRestrictions;

import rs.lib.util.CommonUtils;

import yo.host.HostManager;
import yo.host.options.NotificationOptions;
import yo.host.remoteconfig.RemoteConfigController;
import yo.notification.AbstractWeatherUpdateWorker;
import yo.notification.NotificationFutures;

public final class WeatherUpdateWorker extends AbstractWeatherUpdateWorker {
    public static final Companion Companion = new Companion(null);
    private final RainNotificationController rainController;
    private RemoteConfigController remoteConfig;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Cancels by unique name, so any queued or running rain_check work stops no matter which
         * request enqueued it.
         */
        public final void cancel(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            DebugLog.logTagged("RainCheckWeatherUpdateWorker", "cancel");
            WorkManager.getInstance(context).cancelUniqueWork("rain_check");
        }
    }

    public WeatherUpdateWorker(Context context, WorkerParameters workerParameters) {
        // The tag passed to the base class matches the tag used in this class's log calls.
        super("RainCheckWeatherUpdateWorker", context, workerParameters);
        Intrinsics.checkNotNullParameter(context, "appContext");
        Intrinsics.checkNotNullParameter(workerParameters, "workerParams");
        HostManager hostManager = HostManager.getInstance();
        Intrinsics.checkNotNullExpressionValue(hostManager, "Host.geti()");
        RainNotificationController rainNotifier = hostManager.getRainNotifier();
        Intrinsics.checkNotNullExpressionValue(rainNotifier, "Host.geti().rainNotificationController");
        this.rainController = rainNotifier;
        // Remote config comes from the host's getStateManager and is read on each check for the
        // weather-request flag.
        HostManager hostManager2 = HostManager.getInstance();
        Intrinsics.checkNotNullExpressionValue(hostManager2, "Host.geti()");
        RemoteConfigController stateManager = hostManager2.getStateManager();
        Intrinsics.checkNotNullExpressionValue(stateManager, "Host.geti().remoteConfigController");
        this.remoteConfig = stateManager;
    }

    @Override // yo.notification.AbstractWeatherUpdateWorker
    protected boolean shouldRunWork() {
        return canCheckWeather();
    }

    private final boolean canCheckWeather() {
        // Enabled requires the rain option to be on and GooglePlayRestrictions.isPure to be false.
        boolean enabled = NotificationOptions.isRainEnabled() && !GooglePlayRestrictions.isPure;
        CommonUtils.throwIfFalse(enabled, "Ouch!");
        // Test mode bypasses the due-time check, so a test run goes ahead whenever checks are
        // enabled, silence hours are off and the remote flag is on.
        boolean isTimeForCheck = this.rainController.isRainCheckDue() || this.rainController.isTestMode();
        if (enabled && isTimeForCheck) {
            // Silence hours are tested before the remote flag, so the flag is never read during
            // them.
            boolean isSilenceHours = this.rainController.isSilenceHours();
            if (isSilenceHours) {
                DebugLog.logTagged("RainCheckWeatherUpdateWorker", "checkWeather: isSilenceTime=" + isSilenceHours + ". Cancelling ...");
                return false;
            } else if (!this.remoteConfig.isFlagEnabled("rain_notification_checks_weather")) {
                DebugLog.logTagged("RainCheckWeatherUpdateWorker", "checkWeather: weatherRequestsAllowed=false. Cancelling ...");
                return false;
            } else {
                return true;
            }
        } else {
            DebugLog.logTagged("RainCheckWeatherUpdateWorker", "checkWeather: enabled=" + enabled + ", isTimeForCheck=" + isTimeForCheck + ". Cancelling ...");
            return false;
        }
    }

    @Override // yo.notification.AbstractWeatherUpdateWorker
    protected void doOnStartWork() {
        DebugLog.logFormat("RainCheckWeatherUpdateWorker", "doOnStartWork");
        this.rainController.setRunning(true);
        requestWeather(this.rainController.getLocationController());
    }

    @Override // yo.notification.AbstractWeatherUpdateWorker
    protected void onFinished(ListenableFuture<ListenableWorker.Result> listenableFuture) {
        Intrinsics.checkNotNullParameter(listenableFuture, "future");
        boolean isCancelled = listenableFuture.isCancelled();
        // A cancelled future has no result to read, so result stays null and neither the retry
        // branch nor the failure branch applies.
        ListenableWorker.Result result = isCancelled ? null : NotificationFutures.getResult(listenableFuture);
        DebugLog.logTagged("RainCheckWeatherUpdateWorker", "onFinished: cancelled=" + isCancelled + ", result=" + result);
        // Running stays true only for retry, which keeps the controller marked busy until the
        // retried run finishes; success, failure and cancellation all clear it.
        this.rainController.setRunning(Intrinsics.areEqual(result, ListenableWorker.Result.retry()));
        if (Intrinsics.areEqual(result, ListenableWorker.Result.retry())) {
            return;
        }
        // Only an explicit failure notifies the controller; success and cancellation end without a
        // callback.
        if (result != null && Intrinsics.areEqual(result, ListenableWorker.Result.failure())) {
            this.rainController.onWeatherUpdateFailed();
        }
    }

    public static final void cancel(Context context) {
        Companion.cancel(context);
    }
}
