package yo.widget;

import android.widget.RemoteViews;

/**
 * A part of a widget that redraws some of its views on its own schedule (a clock, a date, the
 * weather age). Its controller starts it, hands it the views on each update, and stops it.
 */
public abstract class WidgetUpdater {
    protected final WidgetController controller;
    /**
     * A disabled updater leaves its views as they are.
     */
    protected boolean disabled;
    private boolean listening;

    protected WidgetUpdater(WidgetController controller) {
        this.controller = controller;
    }

    public void start() {
        if (listening) return;
        listening = true;
        onStartListening();
    }

    public void stop() {
        if (!listening) return;
        listening = false;
        onStopListening();
    }

    public void update(RemoteViews remoteViews) {
        updateViews(remoteViews);
    }

    public void setDisabled(boolean value) {
        disabled = value;
    }

    /**
     * Sets the text in the theme's text color.
     */
    protected void applyTextStyle(RemoteViews remoteViews, int viewId, String text) {
        remoteViews.setTextViewText(viewId, text);
        remoteViews.setTextColor(viewId, 0xFF000000 | controller.getSettings().textColor);
    }

    protected abstract void onStartListening();

    protected abstract void onStopListening();

    protected abstract void updateViews(RemoteViews remoteViews);
}
