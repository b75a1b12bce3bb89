/*
 * Receives the system's app widget broadcasts and routes them to per-widget controllers held in
 * the host's WidgetRegistry. Every framework callback is deferred through
 * HostManager.requestLoadWithCallback, so the real work runs only after the host has loaded.
 * Updates create or start controllers, deletes dispose them and drop their saved config, options
 * changes are passed on, and custom intents either remove a widget, trigger a weather refresh, or
 * go to the widget's controller once its location info is known. Each subclass supplies the
 * providerId used when creating controllers.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.mp.Crashlytics;

import yo.host.HostManager;
import yo.host.work.DownloadLocationInfoWorker;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationInfoCollection;

public class WidgetProvider extends AppWidgetProvider {
    public static String[] widgetTypes;
    /**
     * Handed to the registry when a controller has to be created for an unknown widget id.
     */
    protected int providerId;


    static {
        widgetTypes = new String[]{"empty", "mini", "nano", "forecast", "inspector", "clock", "clock_small"};
    }

    protected WidgetProvider(int providerId) {
        super();
        if (DebugLog.flagV) {
            DebugLog.logDebug("WidgetProvider(), providerId=" + providerId);
        }
        this.providerId = providerId;
    }

    private void handleOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final Bundle newOptions) {
        this.updateWidgetOptions(context, appWidgetManager, appWidgetId, newOptions);
    }

    private void handleDeleted(Context context, final int[] appWidgetIds) {
        this.deleteWidgets(context, appWidgetIds);
    }

    private void handleReceive(final Context context, final Intent intent) {
        this.handleReceiveAfterHostReady(context, intent);
    }

    private void handleUpdate(Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        this.updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Runs for every broadcast, including ones the base class has already dispatched to onUpdate
     * or onDeleted.
     */
    private void handleReceiveAfterHostReady(final Context context, final Intent intent) {
        final WidgetRegistry register = HostManager.getInstance().getWidgetHelper();
        final Bundle extras = intent.getExtras();
        // Broadcasts without extras carry no widget id and are ignored.
        if (extras == null) {
            return;
        }
        // A missing "appWidgetId" extra reads as 0.
        final int appWidgetId = extras.getInt("appWidgetId");
        // The remove action is matched ignoring case, unlike the refresh action below.
        if ("yo.widget.ACTION_REMOVE_WIDGET".equalsIgnoreCase(intent.getAction())) {
            // Goes through onDeleted, so deletion is deferred once more behind the host load.
            this.onDeleted(context, new int[] { appWidgetId });
            return;
        }
        // The refresh button's intent names its widget under "extra_widget_id".
        if ("yo.widget.ACTION_REFRESH".equals(intent.getAction())) {
            final WidgetController refreshed = register.getController(extras.getInt("extra_widget_id"));
            if (refreshed != null) refreshed.onRefreshWeather();
            return;
        }
        // Other intents go to the controller of the widget, if one exists.
        final WidgetController controller = register.getController(appWidgetId);
        DebugLog.logDebug("WidgetProvider.onReceiveAfterHostReady(), widgetId=" + appWidgetId + ", widgetController=" + controller);
        if (controller != null) {
            final String resolvedId = controller.getLocation().getSelector().getResolvedId();
            final Object findInfo = LocationInfoCollection.findInfo(resolvedId);
            // Without location info the intent is dropped; the failure is recorded and a download
            // is queued so later intents can succeed.
            if (findInfo == null) {
                Crashlytics.setString("resolvedId", resolvedId);
                Crashlytics.recordException(new IllegalStateException("WidgetProvider, locationInfo missing, skipped, download LoctaionInfo"));
                DownloadLocationInfoWorker.enqueue(resolvedId, "WidgetProvider");
            }
            else {
                controller.onIntent(intent);
            }
        }
    }

    public void updateWidgetOptions(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final Bundle bundle) {
        final WidgetRegistry register = HostManager.getInstance().getWidgetHelper();
        // Options changes that arrive before the registry is ready are not retried.
        if (!register.isReady()) {
            return;
        }
        // These sizes are only logged here; the controller receives the whole bundle.
        final int minWidth = bundle.getInt("appWidgetMinWidth");
        final int maxWidth = bundle.getInt("appWidgetMaxWidth");
        final int minHeight = bundle.getInt("appWidgetMinHeight");
        final int maxHeight = bundle.getInt("appWidgetMaxHeight");
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (DebugLog.flagV) {
            DebugLog.logDebug("onAppWidgetOptionsChanged(), minWidth=" + minWidth + ", maxWidth=" + maxWidth + ", minHeight=" + minHeight + ", maxHeight=" + maxHeight + ", density=" + displayMetrics.density);
        }
        final WidgetController controller = register.getController(appWidgetId);
        if (controller != null) {
            controller.onAppWidgetOptionsChanged(bundle);
        }
    }

    public void deleteWidgets(final Context context, final int[] appWidgetIds) {
        if (DebugLog.flagV) {
            DebugLog.logDebug("WidgetProvider.onDeleted()");
        }
        final WidgetThemeConfig config = HostManager.getInstance().getModel().getWidgetModel();
        for (int appWidgetId : appWidgetIds) {
            if (DebugLog.flagV) {
                DebugLog.logDebug("widget deleted, id=" + appWidgetId);
            }
            final WidgetRegistry register = HostManager.getInstance().getWidgetHelper();
            final WidgetController controller = register.getController(appWidgetId);
            // Only this id is skipped; later ids in the array are still removed and the config is
            // applied.
            if (controller == null) {
                DebugLog.logSevere("WidgetProvider.onDeleted(), widgetController not found for id=" + appWidgetId + ", skipped");
                continue;
            }
            // The controller leaves the registry before disposal so no later broadcast reaches a
            // disposed controller.
            register.remove(appWidgetId);
            controller.dispose();
            config.remove(appWidgetId);
            // Only controllers that listen to orientation changes are unregistered from the host.
            if (controller instanceof HostManager.OrientationListener) {
                HostManager.getInstance().removeOrientationListener((HostManager.OrientationListener) controller);
            }
        }
        // Config is applied once after all ids, so a batch of deletes causes a single write.
        config.apply();
        Options.getWrite().invalidate();
    }

    public void updateWidgets(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        final WidgetRegistry register = HostManager.getInstance().getWidgetHelper();
        if (!register.isReady()) {
            return;
        }
        if (DebugLog.flagV) {
            DebugLog.logDebug("WidgetProvider.onUpdateAfterHostReady(), Host=" + HostManager.getInstance() + ", appWidgetIds.length=" + appWidgetIds.length);
        }
        // An unknown id gets a new controller; a failed creation skips just that id.
        for (int appWidgetId : appWidgetIds) {
            WidgetController controller = register.getController(appWidgetId);
            if (controller == null) {
                controller = register.createController(SystemContext.requireInstance().getContext(), this.providerId, appWidgetId);
                if (controller == null) {
                    DebugLog.logDebug("widgetController is null, skipped");
                    // Only this id is skipped; later ids are still handled and the config is
                    // applied for this batch.
                    continue;
                }
            }
            // A running controller is redrawn, while a new or stopped one is started instead.
            if (controller.isStarted()) {
                controller.updateIfNotRefreshing();
            }
            else {
                controller.start();
                if (DebugLog.flagV) {
                    DebugLog.logDebug("WidgetProvider.onUpdate(), widgetId=" + appWidgetId);
                }
            }
        }
        // Applied even when every id was skipped.
        HostManager.getInstance().getModel().getWidgetModel().apply();
    }

    @Override
    @TargetApi(16)
    public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final Bundle bundle) {
        // The framework values are captured by the lambda and used after the host finishes
        // loading.
        HostManager.getInstance().requestLoadWithCallback(() -> handleOptionsChanged(context, appWidgetManager, appWidgetId, bundle));
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        HostManager.getInstance().requestLoadWithCallback(() -> handleDeleted(context, appWidgetIds));
    }

    @Override
    public void onDisabled(final Context context) {
    }

    @Override
    public void onEnabled(final Context context) {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The base class first dispatches standard actions to the other callbacks, then the
        // deferred handler runs as well.
        super.onReceive(context, intent);
        HostManager.getInstance().requestLoadWithCallback(() -> handleReceive(context, intent));
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        HostManager.getInstance().requestLoadWithCallback(() -> handleUpdate(context, appWidgetManager, appWidgetIds));
    }
}
