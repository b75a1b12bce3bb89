/*
 * Combines a clock cell and a forecast cell into one widget. getRemoteViews inflates its own
 * layout, styles the background, then nests each child's RemoteViews in its container. Both
 * children are optional and are read only when the views are built, so setClockView and
 * setForecastView must run before getRemoteViews for a child to appear.
 */
package yo.widget.clock.small;

import android.content.Context;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.forecast.remote.ForecastCell;
import yo.widget.remote.RemoteViewsHelper;

public final class ClockSmallExtendedView extends ForecastCell {
  private ForecastCell clockView;
  private ForecastCell forecastView;

  public ClockSmallExtendedView() {
    this.layoutId = R.layout.clock_small_extended_widget_layout;
  }

  public final void setClockView(ForecastCell forecastCell) {
    this.clockView = forecastCell;
  }

  public final void setForecastView(ForecastCell forecastCell) {
    this.forecastView = forecastCell;
  }

  @Override
  public RemoteViews getRemoteViews() {
    Context context = this.context;
    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), this.layoutId);
    // Both containers are emptied first, so any children the layout itself places there are
    // replaced by the nested cells rather than shown beside them.
    remoteViews.removeAllViews(R.id.clock_container);
    remoteViews.removeAllViews(R.id.forecast_container);
    remoteViews.setImageViewResource(R.id.widget_background, this.backgroundResourceId);
    RemoteViewsHelper.setAlpha(remoteViews, R.id.widget_background, (int) (((float) 255) * this.backgroundAlpha));
    // ORing with 0xFF000000 makes the tint colour opaque, so transparency comes only from the
    // alpha set above. For example, a backgroundAlpha of 0.5 gives (int) 127.5 = 127.
    RemoteViewsHelper.setColorFilter(remoteViews, R.id.widget_background, -16777216 | this.backgroundColor);
    ForecastCell forecastCell = this.clockView;
    if (forecastCell != null) {
      remoteViews.addView(R.id.clock_container, forecastCell.getRemoteViews());
    }
    ForecastCell forecastCell2 = this.forecastView;
    if (forecastCell2 != null) {
      remoteViews.addView(R.id.forecast_container, forecastCell2.getRemoteViews());
    }
    return remoteViews;
  }
}
