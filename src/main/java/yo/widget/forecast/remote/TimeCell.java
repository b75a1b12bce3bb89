/*
 * Renders one hourly time cell into RemoteViews: time label, temperature, icon, tinted background
 * and click intent. Alpha, tint, context and layout id come from ForecastCell.
 */
package yo.widget.forecast.remote;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.WidgetIconHelper;
import yo.widget.remote.RemoteViewsHelper;

public class TimeCell extends ForecastCell
{
    public int backgroundRes;
    public CharSequence timeText;
    public CharSequence temperatureText;
    public int iconResId;
    public String iconName;
    public Integer textColor;
    public boolean fadeWithAlpha;
    public int cellIndex;
    public PendingIntent clickIntent;

    private void bindTemperature(RemoteViews remoteViews)
    {
        if (temperatureText != null)
        {
            remoteViews.setTextViewText(R.id.t, temperatureText);
            if (textColor != null)
            {
                remoteViews.setTextColor(R.id.t, textColor);
            }
            remoteViews.setViewVisibility(R.id.t, View.VISIBLE);
        }
        else
        {
            remoteViews.setViewVisibility(R.id.t, View.INVISIBLE);
        }
    }

    private void bindTime(RemoteViews remoteViews)
    {
        // Only an empty string hides the time view; a null text still leaves it visible.
        int visibility = !"".equals(timeText) ? View.VISIBLE : View.GONE;
        remoteViews.setViewVisibility(R.id.time, visibility);
        remoteViews.setTextViewText(R.id.time, timeText);

        if (textColor == null)
        {
            return;
        }

        // By default the time text is drawn at half opacity (0x80). With fadeWithAlpha and a cell
        // alpha of 0.4 or less, it gets more opaque as the background fades: alpha 0.2 gives
        // round(255*0.8) = 204, and alpha 0 is capped at 0.9, giving 230.
        int alpha = 0x80;

        if (fadeWithAlpha && (this.alpha <= 0.4f))
        {
            alpha = Math.round(255 * Math.min(1 - this.alpha, 0.9f));
        }

        // Only the RGB part of textColor is kept; its own alpha is replaced.
        int textColor = (alpha << 24) | (this.textColor & 0xffffff);
        remoteViews.setTextColor(R.id.time, textColor);
    }

    protected void bindBackground(RemoteViews remoteViews)
    {
        // Cell alpha is a 0..1 fraction scaled to 0..255, and the tint is forced opaque before
        // being used as a color filter.
        remoteViews.setInt(R.id.cell, "setAlpha", (int) (alpha * 255));
        remoteViews.setInt(R.id.cell, "setColorFilter", 0xff000000 | tintColor);
        remoteViews.setImageViewResource(R.id.cell, backgroundRes);
    }

    @Override
    public RemoteViews getRemoteViews()
    {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);

        bindTime(remoteViews);
        bindTemperature(remoteViews);
        bindIcon(remoteViews);
        bindBackground(remoteViews);
        remoteViews.setOnClickPendingIntent(R.id.cell, clickIntent);
        RemoteViewsHelper.setBackgroundColor(remoteViews, R.id.cell, cellIndex);

        return remoteViews;
    }

    private void bindIcon(RemoteViews remoteViews) {
        // Only a positive resource id shows the icon; otherwise the view stays invisible but keeps
        // its space.
        boolean hasIcon = this.iconResId > 0;
        remoteViews.setViewVisibility(R.id.i, hasIcon ? View.VISIBLE : View.INVISIBLE);
        if (hasIcon) {
            WidgetIconHelper.INSTANCE.setIconImage(remoteViews, R.id.i, this.iconName, this.iconResId);
        }
    }
}
