/*
 * Places an InspectorController cell in the inspector widget layout and pushes the result to
 * AppWidgetManager. Each build copies the current ForecastDay's tint and alpha into the inspector
 * and enables its interaction only while the widget is visible. updateViews adds the click
 * handlers: refresh, the configuration screen, and an update intent on the inspector container.
 * Between onStart and onStop, changes of the location's data trigger updateIfNotRefreshing.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.forecast.remote.ForecastDay;

/**
 * The inspector widget: the weather of its location now, in words and numbers, with the refresh
 * and configuration buttons.
 */
public class InspectorWidgetController extends WidgetController {
    private final InspectorController inspector;
    /**
     * Held in a field so that onStop removes the same listener instance that onStart added.
     */
    private final EventListener<Event> changeListener = event -> updateIfNotRefreshing();

    public InspectorWidgetController(Context context, WidgetInfo info) {
        super(context, info, "InspectorWidgetController");
        inspector = new InspectorController(location.getData(), location.getSelector());
    }

    @Override
    protected void onStart() {
        // One update happens before listening starts, so the widget shows current data even if no
        // change ever arrives.
        updateIfNotRefreshing();
        location.getData().onChange.addListener(changeListener);
    }

    @Override
    protected void onStop() {
        location.getData().onChange.removeListener(changeListener);
    }

    @Override
    public RemoteViews buildViews() {
        ForecastDay day = ForecastDay.create(getSettings(), location.getInfo());
        inspector.forecastDay = day;
        inspector.tintColor = day.tintColor;
        inspector.alpha = day.alpha;
        // While the widget isn't visible, the inspector's onReceive ignores clicks.
        inspector.setInteractionEnabled(visible);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.inspector_widget_layout);
        // The container is emptied so it holds only the one inspector cell added next.
        views.removeAllViews(R.id.inspector_container);
        views.addView(R.id.inspector_container, inspector.buildCell().getRemoteViews());
        // The refresh and configuration buttons show only when the location info asks for
        // controls.
        views.setViewVisibility(R.id.buttons_container, location.getInfo().isShowControls() ? View.VISIBLE : View.GONE);
        updateConfiguration(views);
        return views;
    }

    /**
     * A click on the inspector opens the app at the widget's location.
     */
    @Override
    public void onIntent(Intent intent) {
        // Clicks do nothing without a location or while the widget isn't visible.
        if (location == null || !isVisible()) return;
        openApp();
    }

    @Override
    protected void updateViews() {
        RemoteViews views = buildViews();
        setRefreshClick(views);
        // A fresh request code keeps this PendingIntent apart from others built on the same
        // Intent. FLAG_UPDATE_CURRENT lets a matching one take the new extras.
        views.setOnClickPendingIntent(R.id.btn_configuration, PendingIntent.getActivity(context, nextRequestCode(),
                createIntent(InspectorWidgetConfigurationActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        views.setOnClickPendingIntent(R.id.inspector_container, createUpdateIntent());
        // Sends the built views to this widget's id; nothing shows on screen until this call.
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
    }
}
