/*
 * Shows a dialog listing six home-screen widget types and asks the launcher to pin the chosen one.
 * Selecting an item calls requestPin. On Android 8.0 and later, where pinning is supported,
 * requestPin registers a broadcast receiver for a package-scoped success action, subscribes to the
 * host's widget-added event and passes a success PendingIntent to AppWidgetManager. The success
 * broadcast unregisters the receiver and shows a toast. The widget-added event unsubscribes the
 * listener and applies widgetName to the new widget. selectedOption, pinReceiver and
 * updateListener carry state between these callbacks, and release drops the receiver and listener
 * if they have not fired.
 */
package yo.host.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import util.DensityUtils;

import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;

import yo.app.R;
import yo.host.HostManager;
import yo.host.nav.PicassoUtil;
import yo.widget.WidgetController;
import yo.widget.clock.ClockSmallWidgetConfigurationActivity;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetConfigurationActivity;
import yo.widget.small.NanoWidgetProvider;

public class WidgetPicker {
    private Activity activity;
    /**
     * Non-null only while a pin request's success broadcast is awaited; unregisterReceiver clears
     * it.
     */
    private PinSuccessReceiver pinReceiver;
    /**
     * Set when an item is chosen, and cleared when a success broadcast with a valid widget id
     * arrives; onPinResult shows no toast while it is null.
     */
    private WidgetOption selectedOption;
    /**
     * At most one listener is registered on onWidgetAdded at a time; null when none is.
     */
    private EventListener updateListener;
    /**
     * When null, applyWidgetName leaves the added widget untouched.
     */
    private String widgetName;

    /**
     * One dialog row: the preview drawable, the translated title, the provider class pinned when
     * the row is chosen, and a configuration activity class.
     */
    private static class WidgetOption  {
        public WidgetOption(int iconRes, String title, Class providerClass, Class configClass) {
            this.iconRes = iconRes;
            this.title = title;
            this.providerClass = providerClass;
            this.configClass = configClass;
        }

        public int iconRes;
        public String title;
        public Class providerClass;
        public Class configClass;
    }

    public WidgetPicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * i indexes the same list the adapter shows, so the chosen row maps directly to its option.
     * The pin request is made before selectedOption is set; its result only arrives later, by
     * broadcast.
     */
    private void onItemSelected(List<WidgetOption> options, DialogInterface dialogInterface, int i) {
        requestPin(options.get(i));
        selectedOption = options.get(i);
        dialogInterface.dismiss();
    }

    /**
     * The receiver is removed on the first result, so each request yields at most one toast.
     */
    private void onPinResult(Context context, Intent intent) {
        unregisterReceiver();
        // -1 is the fallback when the broadcast carries no widget id, and it ends handling without
        // a toast.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (appWidgetId == -1) return;
        if (selectedOption == null) return;
        Toast.makeText(activity, LocaleStrings.translate("The widget has been added to Home Screen"), Toast.LENGTH_SHORT).show();
        selectedOption = null;
    }

    /**
     * Writes the name into the widget's stored info, then notifies the widget's controller, if
     * any, through onLocationSelected.
     */
    private void applyWidgetName(Integer appWidgetId) {
        if (widgetName == null) return;
        HostManager.getInstance().getModel().getWidgetModel().getWidgetInfo(appWidgetId).name = widgetName;
        WidgetController controller = HostManager.getInstance().getWidgetHelper().getController(appWidgetId);
        if (controller != null) controller.onLocationSelected();
    }

    private void requestPin(WidgetOption option) {
        AppWidgetManager appWidgetManager = (AppWidgetManager) activity.getSystemService(Context.APPWIDGET_SERVICE);
        ComponentName myProvider = new ComponentName(activity, option.providerClass);
        // Pinning needs API 26. On older or unsupported launchers nothing is registered or
        // requested, though onItemSelected still records the selection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {
            pinReceiver = new PinSuccessReceiver(this);
            activity.registerReceiver(pinReceiver, new IntentFilter("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS"));
            Intent intent = new Intent("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS");
            // Restricting the intent to this package limits the success broadcast's delivery to
            // this app.
            intent.setPackage(activity.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated requests share one
            // PendingIntent, whose extras are replaced each time.
            PendingIntent successPendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Registered before the request, so the listener is already in place when the
            // widget-added event fires.
            registerListener();
            appWidgetManager.requestPinAppWidget(myProvider, null, successPendingIntent);
        }

    }

    private void registerListener() {
        // A second call while a listener is registered does nothing.
        if (updateListener != null) return;
        updateListener = new WidgetUpdateListener();
        HostManager.getInstance().getWidgetHelper().onWidgetAdded.addListener(updateListener);
    }

    private void unregisterReceiver() {
        // The null check and the cleared field make repeated calls, from onPinResult and from
        // release, harmless.
        if (pinReceiver != null && activity != null) {
            activity.unregisterReceiver(pinReceiver);
            pinReceiver = null;
        }
    }

    private void unregisterListener() {
        // As with the receiver, a second call finds the field null and does nothing.
        if (updateListener == null) return;
        HostManager.getInstance().getWidgetHelper().onWidgetAdded.removeListener(updateListener);
        updateListener = null;
    }

    /**
     * Removes whatever is still registered; each step is a no-op when nothing is.
     */
    public void release() {
        unregisterReceiver();
        unregisterListener();
    }

    public void showWidgetPicker() {
        final Activity self = activity;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
        dialogBuilder.setTitle(LocaleStrings.translate("Select a widget"));

        // The order here is the row order in the dialog and the index onItemSelected receives.
        final List<WidgetOption> options = new ArrayList<>();
        options.add(new WidgetOption(R.drawable.nano_widget_preview, LocaleStrings.translate("Small"), NanoWidgetProvider.class, NanoWidgetConfigurationActivity.class));
        options.add(new WidgetOption(R.drawable.mini_widget_preview, LocaleStrings.translate("Medium"), MiniWidgetProvider.class, MiniWidgetConfigurationActivity.class));
        options.add(new WidgetOption(R.drawable.forecast_widget_preview, LocaleStrings.translate("Forecast"), ForecastWidgetProvider.class, ForecastWidgetConfigurationActivity.class));
        options.add(new WidgetOption(R.drawable.inspector_widget_preview, LocaleStrings.translate("Inspector"), InspectorWidgetProvider.class, InspectorWidgetConfigurationActivity.class));
        options.add(new WidgetOption(R.drawable.clock_widget_preview, LocaleStrings.translate("Clock"), ClockWidgetProvider.class, ClockWidgetConfigurationActivity.class));
        options.add(new WidgetOption(R.drawable.clock_small_widget_preview, LocaleStrings.translate("Small clock"), ClockSmallWidgetProvider.class, ClockSmallWidgetConfigurationActivity.class));
        final LayoutInflater inflater = LayoutInflater.from(self);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return options.size();
            }

            @Override
            public Object getItem(int position) {
                return options.get(position);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Reuses a recycled row view when the list provides one, and inflates a new one
                // only when none is given.
                if (view == null) {
                    view = inflater.inflate(R.layout.widget_select_list_item, viewGroup, false);
                }
                WidgetOption option = (WidgetOption) getItem(i);
                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(option.title);
                ImageView imageView = (ImageView)view.findViewById(R.id.image);
                Drawable drawable = ContextCompat.getDrawable(self, option.iconRes);
                // Fit the preview into the list item height and a 100dp width, keeping its aspect ratio
                int maxHeight = activity.getResources().getDimensionPixelSize(R.dimen.list_item_height);
                int maxWidth = DensityUtils.dpToPxInt(self,100);
                float heightRatio = (float)maxHeight/drawable.getIntrinsicHeight();
                float widthRatio = (float)maxWidth/drawable.getIntrinsicWidth();
                int width, height;
                // Example: maxHeight 72 px, maxWidth 200 px and a 300x150 drawable give
                // heightRatio 0.48 and widthRatio 0.667. Height is the tighter limit, so the size
                // becomes 144x72.
                if (heightRatio < widthRatio) {
                    height = maxHeight;
                    width = Math.round(drawable.getIntrinsicWidth() * heightRatio);
                } else {
                    width = maxWidth;
                    height = Math.round(drawable.getIntrinsicHeight() * widthRatio);
                }
                // Picasso loads the resource at the computed size; the drawable fetched above
                // serves only for its intrinsic dimensions.
                PicassoUtil.getPicasso().load(option.iconRes).resize(width, height).into(imageView);
                return view;
            }
        };

        // Row 0 starts checked, and tapping any row goes straight to onItemSelected, which
        // dismisses the dialog.
        dialogBuilder.setSingleChoiceItems(adapter, 0, (dialogInterface, i) -> {
            onItemSelected(options, dialogInterface, i);
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Forwards the success broadcast to the owning picker; it is created and registered only in
     * requestPin.
     */
    public static class PinSuccessReceiver extends BroadcastReceiver {
        private final WidgetPicker owner;

        public PinSuccessReceiver(WidgetPicker owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            this.owner.onPinResult(context, intent);
        }
    }

    /**
     * Removes itself before applying the name, so only the first widget-added event after a
     * request is handled.
     */
    private class WidgetUpdateListener implements EventListener<Integer> {
        @Override
        public void onEvent(Integer appWidgetId) {
            unregisterListener();
            applyWidgetName(appWidgetId);
        }
    }
}
