package yo.widget.forecast.remote;

import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.forecast.RemoteViewsUpdater;

/**
 * The cell at the end of the forecast row that holds the refresh and configuration buttons; its
 * listener adds their clicks.
 */
public class ExtraDayCell extends DayCell {
    private RemoteViewsUpdater listener;

    public void setListener(RemoteViewsUpdater listener) {
        this.listener = listener;
    }

    @Override
    public RemoteViews getRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_controls_cell);
        bindSharedViews(remoteViews, showBackground);
        if (listener != null) {
            listener.updateViews(remoteViews);
        }
        return remoteViews;
    }
}
