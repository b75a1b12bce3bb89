package yo.widget.forecast.remote;

import android.content.Context;
import android.graphics.Color;
import android.widget.RemoteViews;

import app.core.SystemContext;

/**
 * A piece of a widget that builds its own RemoteViews from its layout; cells nest into rows and
 * rows into widgets.
 */
public abstract class ForecastCell {
    protected Context context = SystemContext.requireInstance().getContext();
    public int layoutId;
    public int backgroundResourceId;
    /**
     * 0..1
     */
    public float backgroundAlpha = 1f;
    public int backgroundColor;
    public int textColor = Color.WHITE;
    /**
     * The background's alpha, 0..1, and its tint.
     */
    public float alpha = 1f;
    public int tintColor;

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public abstract RemoteViews getRemoteViews();
}
