/*
 * WorkManager worker that runs the rain check. The constructor takes the rain notification
 * controller from the host singleton. startWork calls checkForRain on that controller, completes
 * the future with success and then clears the controller's running flag. All of this happens
 * synchronously inside the future's resolver, so the returned future is already complete when
 * startWork returns.
 */
package yo.notification.rain;

import android.content.Context;
import android.widget.Toast;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.core.DebugLog;

import rs.lib.mp.Flags;

import yo.host.HostManager;

public final class NotificationWorker extends ListenableWorker {
    public static final Companion Companion = new Companion(null);
    private final RainNotificationController rainController;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public NotificationWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        Intrinsics.checkNotNullParameter(context, "appContext");
        Intrinsics.checkNotNullParameter(workerParameters, "workerParams");
        // The controller is fetched once here and kept for the worker's lifetime; the Kotlin null
        // checks throw at construction if the host or its controller is null.
        HostManager hostManager = HostManager.getInstance();
        Intrinsics.checkNotNullExpressionValue(hostManager, "Host.geti()");
        RainNotificationController rainNotifier = hostManager.getRainNotifier();
        Intrinsics.checkNotNullExpressionValue(rainNotifier, "Host.geti().rainNotificationController");
        this.rainController = rainNotifier;
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        DebugLog.logTagged("RainCheckWorker", "startWork");
        // Debug builds show a toast for each run.
        if (Flags.enabled) {
            Toast.makeText(getApplicationContext(), "Rain check ...", Toast.LENGTH_LONG).show();
        }
        final NotificationWorker notificationWorker = this;
        // CallbackToFutureAdapter calls attachCompleter immediately on the calling thread, so
        // checkForRain blocks startWork. The result is success whatever the check finds.
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
            @Override // CallbackToFutureAdapter.Resolver
            public final Object attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
                Intrinsics.checkNotNullParameter(completer, "completer");
                NotificationWorker.this.rainController.checkForRain();
                completer.set(ListenableWorker.Result.success());
                // Clears the flag that WeatherUpdateWorker.doOnStartWork sets on the same host
                // controller, after the future is already set.
                NotificationWorker.this.rainController.setRunning(false);
                // The returned object only labels the future in its debug string.
                return notificationWorker;
            }
        });
        Intrinsics.checkNotNullExpressionValue(future, "CallbackToFutureAdapter.\u2026         worker\n        }");
        return future;
    }
}
