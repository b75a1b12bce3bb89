/*
 * Renders the small clock widget as RemoteViews from state gathered through setters: clock, am/pm
 * and date text, location, temperature, weather icon, text sizes and paddings, time zone, date
 * format and click intents. Callers set the fields first and then call getRemoteViews. That method
 * inflates a fresh RemoteViews from the layout on every call, so each result reflects only the
 * current field values. Text colour comes from textColor, and the background from
 * backgroundResourceId, backgroundAlpha and backgroundColor. A visible weather icon needs a
 * non-null icon name.
 */
package yo.widget.clock.small;

import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.mp.Flags;

import app.core.DebugLog;

import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.WidgetIconHelper;
import yo.widget.clock.measure.TextLayoutParams;
import yo.widget.forecast.remote.ForecastCell;
import yo.widget.remote.RemoteViewsHelper;

public final class ClockSmallView extends ForecastCell {
  private boolean ampmVisible;
  /**
   * Time zone id applied to the clock, am/pm and date views. When it is null or empty, those views
   * keep their own zone.
   */
  private String timeZone;
  private String weatherIconName;
  private int weatherIconCode;
  private boolean weatherIconVisible;
  /**
   * Of these intents, root, configuration and refresh are bound even when null, while time and
   * date are bound only when non-null.
   */
  private PendingIntent timeClickIntent;
  private PendingIntent rootClickIntent;
  private PendingIntent refreshClickIntent;
  private PendingIntent configurationClickIntent;
  private PendingIntent dateClickIntent;
  /**
   * Passed unchanged to RemoteViewsHelper.setAlpha for the refresh icon.
   */
  private int refreshAlpha;
  private boolean buttonsVisible;
  private TextLayoutParams ampmViewParams;
  /**
   * Each params object gives a text size in pixels plus paddings. Only top and bottom padding are
   * applied, except for temperature, which also uses left.
   */
  private TextLayoutParams timeViewParams;
  private TextLayoutParams temperatureViewParams;
  /**
   * Used as both the 12-hour and the 24-hour pattern of the date view, so the date looks the same
   * whichever clock setting the device uses.
   */
  private String dateFormat;
  private TextLayoutParams dateViewParams;
  private TextLayoutParams locationViewParams;
  /**
   * These texts start empty. ampmText starts null, and in that case bindText leaves the layout's
   * own am/pm text and sets only its colour.
   */
  private String locationText = "";
  private String clockText = "";
  private String dateText = "";
  private String temperatureText = "";
  private String ampmText;
  private String windText = "";

  public ClockSmallView() {
    setLayoutId(R.layout.clock_small_widget_layout);
  }

  public final TextLayoutParams getAmpmViewParams() {
    return this.ampmViewParams;
  }

  public final boolean isAmpmVisible() {
    return this.ampmVisible;
  }

  public final TextLayoutParams getTimeViewParams() {
    return this.timeViewParams;
  }

  public final void setAmpmText(String text) {
    this.ampmText = text;
  }

  public final void setAmpmViewParams(TextLayoutParams textLayoutParams) {
    this.ampmViewParams = textLayoutParams;
  }

  public final void setAmpmVisible(boolean visible) {
    this.ampmVisible = visible;
  }

  public final void setButtonsVisible(boolean visible) {
    this.buttonsVisible = visible;
  }

  public final void setClockText(String text) {
    this.clockText = text;
  }

  public final void setConfigurationClickIntent(PendingIntent pendingIntent) {
    this.configurationClickIntent = pendingIntent;
  }

  public final void setDateClickIntent(PendingIntent pendingIntent) {
    this.dateClickIntent = pendingIntent;
  }

  public final void setDateFormat(String format) {
    this.dateFormat = format;
  }

  public final void setDateText(String text) {
    this.dateText = text;
  }

  public final void setLocationText(String text) {
    this.locationText = text;
  }

  public final void setRefreshAlpha(int alpha) {
    this.refreshAlpha = alpha;
  }

  public final void setRefreshClickIntent(PendingIntent pendingIntent) {
    this.refreshClickIntent = pendingIntent;
  }

  public final void setRootClickIntent(PendingIntent pendingIntent) {
    this.rootClickIntent = pendingIntent;
  }

  public final void setTemperatureText(String text) {
    this.temperatureText = text;
  }

  public final void setTemperatureViewParams(TextLayoutParams textLayoutParams) {
    this.temperatureViewParams = textLayoutParams;
  }

  public final void setTimeClickIntent(PendingIntent pendingIntent) {
    this.timeClickIntent = pendingIntent;
  }

  public final void setTimeViewParams(TextLayoutParams textLayoutParams) {
    this.timeViewParams = textLayoutParams;
  }

  public final void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }

  public final void setWeatherIconCode(int code) {
    this.weatherIconCode = code;
  }

  public final void setWeatherIconName(String name) {
    this.weatherIconName = name;
  }

  public final void setWeatherIconVisible(boolean visible) {
    this.weatherIconVisible = visible;
  }

  /**
   * Empty or null text hides the view entirely (GONE) so it takes no layout space; otherwise it
   * is shown and bound.
   */
  private final void bindOptionalText(RemoteViews remoteViews, int viewId, String text) {
    boolean hasText = !TextUtils.isEmpty(text);
    remoteViews.setViewVisibility(viewId, hasText ? View.VISIBLE : View.GONE);
    if (hasText) {
      bindText(remoteViews, viewId, text);
    }
  }

  /**
   * A null text keeps whatever text the view already holds. The colour is set regardless, with the
   * top byte forced to 0xFF so textColor is drawn opaque; for example, 0x00336699 becomes
   * 0xFF336699.
   */
  private final void bindText(RemoteViews remoteViews, int viewId, String text) {
    if (text != null) {
      remoteViews.setTextViewText(viewId, text);
    }
    remoteViews.setTextColor(viewId, -16777216 | this.textColor);
  }

  @Override
  public RemoteViews getRemoteViews() {
    Context context = this.context;
    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), this.layoutId);
    remoteViews.setImageViewResource(R.id.widget_background, this.backgroundResourceId);
    // backgroundAlpha is multiplied by 255 and truncated; for example, 0.6 gives 153.
    RemoteViewsHelper.setAlpha(remoteViews, R.id.widget_background, (int) (((float) 255) * this.backgroundAlpha));
    // The tint is forced opaque the same way as the text colour, leaving transparency to the alpha
    // on the previous line.
    RemoteViewsHelper.setColorFilter(remoteViews, R.id.widget_background, -16777216 | this.backgroundColor);
    bindText(remoteViews, R.id.clock, this.clockText);
    TextLayoutParams timeParams = this.timeViewParams;
    if (timeParams != null) {
      RemoteViewsHelper.setTextSizePx(remoteViews, R.id.clock, timeParams.textSize);
      // Only vertical padding comes from the params. Left and right padding are reset to 0,
      // clearing any padding from the layout.
      remoteViews.setViewPadding(R.id.clock, 0, timeParams.top, 0, timeParams.bottom);
      if (WidgetController.debugLogging) {
        DebugLog.logTagged("ClockSmallView", "getRemoteViews: timeViewParams " + timeParams);
      }
    }
    boolean ampmVisible = this.ampmVisible;
    boolean verboseLog = Flags.verboseLogEnabled;
    // The am/pm text is still bound when hidden so it is ready if shown later.
    remoteViews.setViewVisibility(R.id.ampm, ampmVisible ? View.VISIBLE : View.GONE);
    bindText(remoteViews, R.id.ampm, this.ampmText);
    TextLayoutParams ampmParams = this.ampmViewParams;
    if (ampmParams != null) {
      RemoteViewsHelper.setTextSizePx(remoteViews, R.id.ampm, ampmParams.textSize);
      remoteViews.setViewPadding(R.id.ampm, 0, ampmParams.top, 0, ampmParams.bottom);
    }
    bindText(remoteViews, R.id.date, this.dateText);
    TextLayoutParams dateParams = this.dateViewParams;
    if (dateParams != null) {
      RemoteViewsHelper.setTextSizePx(remoteViews, R.id.date, dateParams.textSize);
      remoteViews.setViewPadding(R.id.date, 0, dateParams.top, 0, dateParams.bottom);
      if (WidgetController.debugLogging) {
        DebugLog.logTagged("ClockSmallView", "getRemoteViews: dateViewParams " + dateParams);
      }
    }
    // setFormat24Hour and setFormat12Hour are invoked by name on the date view. Both get the same
    // pattern, so the date format ignores the device's 24-hour setting.
    if (!TextUtils.isEmpty(this.dateFormat)) {
      remoteViews.setCharSequence(R.id.date, "setFormat24Hour", this.dateFormat);
      remoteViews.setCharSequence(R.id.date, "setFormat12Hour", this.dateFormat);
    }
    if (!TextUtils.isEmpty(this.timeZone)) {
      // The same zone goes to all three time views so the date, am/pm and clock cannot disagree.
      remoteViews.setString(R.id.date, "setTimeZone", this.timeZone);
      remoteViews.setString(R.id.ampm, "setTimeZone", this.timeZone);
      remoteViews.setString(R.id.clock, "setTimeZone", this.timeZone);
    }
    // Location is optional: with no text the view is GONE and its params below still apply.
    bindOptionalText(remoteViews, R.id.location_name, this.locationText);
    TextLayoutParams locationParams = this.locationViewParams;
    if (locationParams != null) {
      RemoteViewsHelper.setTextSizePx(remoteViews, R.id.location_name, locationParams.textSize);
      remoteViews.setViewPadding(R.id.location_name, 0, locationParams.top, 0, locationParams.bottom);
      DebugLog.logTagged("ClockSmallView", "getRemoteViews: locationViewParams " + locationParams);
    }
    bindOptionalText(remoteViews, R.id.wind, this.windText);
    bindText(remoteViews, R.id.temperature, this.temperatureText);
    TextLayoutParams temperatureParams = this.temperatureViewParams;
    if (temperatureParams != null) {
      RemoteViewsHelper.setTextSizePx(remoteViews, R.id.temperature, temperatureParams.textSize);
      // Unlike the other texts, the temperature gets left padding as well, so it can be offset
      // horizontally from its neighbour.
      remoteViews.setViewPadding(R.id.temperature, temperatureParams.left, temperatureParams.top, 0, temperatureParams.bottom);
      DebugLog.logTagged("ClockSmallView", "getRemoteViews: temperatureViewParams " + temperatureParams);
    }
    // Hidden uses INVISIBLE, not GONE, so the icon slot keeps its space and neighbouring views
    // don't shift.
    remoteViews.setViewVisibility(R.id.weather_icon, this.weatherIconVisible ? View.VISIBLE : View.INVISIBLE);
    if (this.weatherIconVisible) {
      WidgetIconHelper widgetIconHelper = WidgetIconHelper.INSTANCE;
      String iconName = this.weatherIconName;
      // The null check makes a visible icon without a name throw IllegalStateException instead of
      // binding nothing. Set the name before turning the icon on.
      if (iconName == null) {
        throw new IllegalStateException("Required value was null.");
      }
      widgetIconHelper.setIconImage(remoteViews, R.id.weather_icon, iconName, this.weatherIconCode);
    }
    // Hidden buttons are GONE, so the text area can use their space.
    remoteViews.setViewVisibility(R.id.buttons_container, this.buttonsVisible ? View.VISIBLE : View.GONE);
    // Icons are tinted with textColor as given, without the forced opaque alpha used for text. The
    // refresh icon then gets its own alpha.
    RemoteViewsHelper.setColorFilter(remoteViews, R.id.iv_configuration, this.textColor);
    RemoteViewsHelper.setColorFilter(remoteViews, R.id.iv_refresh, this.textColor);
    RemoteViewsHelper.setAlpha(remoteViews, R.id.iv_refresh, this.refreshAlpha);
    // The root click is bound even when rootClickIntent is null.
    remoteViews.setOnClickPendingIntent(R.id.root, this.rootClickIntent);
    PendingIntent timeIntent = this.timeClickIntent;
    if (timeIntent != null) {
      remoteViews.setOnClickPendingIntent(R.id.time, timeIntent);
    }
    PendingIntent dateIntent = this.dateClickIntent;
    if (dateIntent != null) {
      remoteViews.setOnClickPendingIntent(R.id.date, dateIntent);
    }
    remoteViews.setOnClickPendingIntent(R.id.btn_configuration, this.configurationClickIntent);
    remoteViews.setOnClickPendingIntent(R.id.btn_refresh, this.refreshClickIntent);
    return remoteViews;
  }
}
