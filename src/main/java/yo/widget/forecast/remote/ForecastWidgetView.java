/*
 * Builds the RemoteViews row of a forecast widget from a MomentModel: a today cell, as many day
 * cells as fit, an optional config button cell, an hourly time row filled by ForecastBuilder and
 * an optional inspector section. Callers set the forecast style, listeners, selected day and size
 * first. setSize decides which sections fit and computes a CellLayout, and buildRow rebuilds the
 * whole row from it. onReceive handles the widget's click intents by moving the shared Moment and
 * recording the choice in the host app state. setForecast must come before setSize or buildRow,
 * since updateLayout reads the ForecastDay's color mode.
 */
package yo.widget.forecast.remote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Date;

import app.core.DebugLog;
import app.core.SystemContext;
import app.event.Signal;
import util.DensityUtils;
import app.weather.current.CurrentWeather;
import app.weather.current.ForecastInterval;
import app.weather.common.NumericValue;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.locale.LocaleNames;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;
import rs.lib.mp.units.UnitSystems;
import rs.lib.util.CommonUtils;
import yo.app.R;
import yo.host.HostManager;
import yo.host.MomentChangeEvent;
import yo.host.core.HomeTimeController;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationSelector;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.notification.style.NotificationColors;
import yo.widget.forecast.ForecastIntentFactory;
import yo.widget.forecast.LocationIntentFactory;
import yo.widget.forecast.RemoteViewsUpdater;
import yo.widget.forecast.remote.style.CellStyle;
import yo.widget.inspector.InspectorController;

public class ForecastWidgetView {
	private ForecastDay myForecastDay;
	public Signal cache = new Signal();
	private ForecastIntentFactory myIconSource;
	private LocationIntentFactory myDateSource;
	private RemoteViewsUpdater myListener;
	private final MomentModel model;
	public boolean bottomRow;
	/**
	 * Used in dp both by isWideWidth and, plus 70 dp (212 dp by default), as the minimum height
	 * for the inspector section.
	 */
	public int wideThresholdDp = 142;
	public boolean showInspector = true;
	public boolean showToday = true;
	private ForecastBuilder forecastBuilder;

	private final LocationSelector location;
	private final Moment moment;
	private final InspectorController inspector;
	private final WeatherIconPicker iconPicker;
	private int selectedDay;
	/**
	 * Despite the dp names, these hold the pixel values passed to setSize; the starting -1 makes
	 * the first setSize call always count as a change.
	 */
	private int widthDp = -1;
	private int heightDp;
	private boolean hasConfigButton;
	private boolean timeRowVisible = true;
	private boolean hasAdditionalSection;
	private boolean interactionEnabled = true;
	private boolean clickable;
	private CellLayout cellLayout;
	private Context context = SystemContext.requireInstance().getContext();
	private boolean fixedTemperature;
	private Date date = new Date();


	public ForecastWidgetView(MomentModel momentModel) {
		model = momentModel;
		moment = model.moment;
		location = momentModel.location;
		forecastBuilder = new ForecastBuilder(moment, location);
		inspector = new InspectorController(momentModel, location);
		iconPicker = new WeatherIconPicker();
	}

	/**
	 * Recomputes cellLayout from the stored size, time row flag, config button and forecast day
	 * count. It picks cell layouts and widths, fits the day cells and time cells into the row, and
	 * derives the background color.
	 */
	private void updateLayout() {
		CellLayout l = new CellLayout();
		// Converts the stored pixel height to dp; this local height, not the width, is what
		// isWideWidth compares against wideThresholdDp below.
		int heightDp = DensityUtils.pxToDp(context, this.heightDp);
		int cellWidth = DensityUtils.dpToPxInt(context, 78);
		int todayCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);
		int timeCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);
		boolean showTimeRow = timeRowVisible;

		int todayLayoutId;
		int dayLayoutId;
		int timeLayoutId;
		// A tall enough widget, or one with no time row, uses the standard cell layouts and
		// dimension-based widths; otherwise the smaller layouts keep the 78 dp day cell width.
		if (isWideWidth(heightDp) || !showTimeRow) {
			todayLayoutId = R.layout.forecast_widget_live_day_cell;
			dayLayoutId = R.layout.forecast_widget_day_cell;
			timeLayoutId = R.layout.forecast_widget_time_cell;
			cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
			timeCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_time_cell_width);
		}
		else {
			todayLayoutId = R.layout.forecast_widget_live_day_cell_smaller;
			dayLayoutId = R.layout.forecast_widget_day_cell_smaller;
			timeLayoutId = R.layout.forecast_widget_time_cell_smaller;
		}

		// Without a time row the day cells use their no-time-bar variants, while the time layout
		// chosen above is kept.
		if (!showTimeRow) {
			todayLayoutId = R.layout.forecast_widget_live_day_cell_no_time_bar;
			dayLayoutId = R.layout.forecast_widget_day_cell_no_time_bar;
		}

		// The row width stays in pixels, matching the pixel cell widths it is divided by.
		int rowWidth = widthDp;
		boolean hasConfigButton = this.hasConfigButton;
		int dayCount = location.observer.forecastTasks.getForecastDayCount();

		int configButtonWidth = hasConfigButton
				? context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width)
				: 0;

		// Example: a 600 px row, 150 px today cell, 60 px config button and 130 px cells give
		// (600-150-60)/130 = 3 columns. A row narrower than the fixed cells can make this zero or
		// negative, leaving one or fewer cells.
		int calculatedColumns = (rowWidth - todayCellWidth - configButtonWidth) / cellWidth;
		int actualForecastDayCount;
		// Today gets its own cell, so one forecast day is dropped from the count; with no forecast
		// days known, room is kept for 5.
		if (dayCount > 0) {
			actualForecastDayCount = dayCount - 1;
		}
		else {
			actualForecastDayCount = 5;
		}
		int dayCells = Math.min(calculatedColumns, actualForecastDayCount);

		// One extra column for the today cell, which is always index 0 in buildRow.
		int columns = 1 + dayCells;

		// Time cells are clamped to 3..9 and then reduced until the gaps divide 24: 9 gives 8 gaps
		// (kept), 7 gives 6 gaps (kept), and 6 steps down to 5 because 24 % 5 != 0. The loop
		// always stops by 3, since 24 % 2 == 0.
		int timeCells = rowWidth / timeCellWidth;
		timeCells = Math.min(timeCells, 9);
		timeCells = Math.max(timeCells, 3);

		// the gaps between time cells must split 24 hours evenly
		while (24 % (timeCells - 1) != 0) {
			timeCells--;
		}

		l.timeCellCount = timeCells;

		// The primary color is forced fully opaque; color modes other than 0 and 2 keep it.
		int backgroundColor = 0xff000000 | NotificationColors.primaryColor;
		l.enabled = true;

		// Mode 0 uses a fixed opaque color. Mode 2 takes the text color, sets its hue to 0 and
		// raises saturation and value to at least 0.7.
		switch (myForecastDay.colorMode) {
			case 0:
				backgroundColor = 0xffaf1900;
				break;
			case 2:
				float[] hsv = new float[3];
				Color.colorToHSV(myForecastDay.textColor, hsv);
				hsv[0] = 0;
				hsv[1] = Math.max(hsv[1], 0.7f);
				hsv[2] = Math.max(hsv[2], 0.7f);
				backgroundColor = Color.HSVToColor(hsv);
				break;

		}

		l.backgroundColor = backgroundColor;

		l.layoutId = R.layout.forecast_widget_layout;
		l.todayLayoutId = todayLayoutId;
		l.dayLayoutId = dayLayoutId;
		l.showTodayName = true;
		l.timeLayoutId = timeLayoutId;
		l.cellWidth = cellWidth;
		l.todayCellWidth = todayCellWidth;
		l.dayCellCount = columns;
		cellLayout = l;
	}

	/**
	 * Applies the shared style to one cell: layout, height, colors, highlight, today-specific
	 * flags and the rounded background drawable that depends on the cell's position. It also
	 * updates the inspector's tint and alpha, so calls must come in row order.
	 */
	private void fillCell(boolean today, int index, int totalCount, DayCell cell) {
		// A cell counts as selected here only while the time row is shown; fillDayCell uses a
		// looser rule for the same index.
		boolean selected = (index == selectedDay) && timeRowVisible;
		CellLayout l = cellLayout;
		cell.setLayoutId(today ? l.todayLayoutId : l.dayLayoutId);
		cell.setHeight(heightDp);
		// Without a time row, cells get an alpha of 75; with it, -1 is passed instead.
		int alpha = timeRowVisible ? -1 : 75;
		cell.setAlpha(alpha);
		cell.setPadding(0);
		cell.setSourceId(myForecastDay.sourceId);
		cell.textColor = myForecastDay.textColor;
		cell.iconName = myForecastDay.iconName;
		cell.alpha = myForecastDay.alpha;
		cell.tintColor = myForecastDay.tintColor;
		cell.setBackgroundColor(l.backgroundColor);
		// The background is highlighted only when the forecast asks for it, and either the
		// inspector section is absent and today is shown, or this is a bottom row without a time
		// row.
		boolean highlighted = myForecastDay.showBackground && (!hasAdditionalSection && showToday || bottomRow && !timeRowVisible);
		cell.setHighlighted(highlighted);
		cell.setTextSize(l.textSize);

		if (today) {
			TodayCell todayCell = (TodayCell)cell;
			todayCell.setShowDate(true);
			todayCell.setUseTodayLayout(timeRowVisible);
		}

		inspector.tintColor = myForecastDay.tintColor;
		inspector.alpha = myForecastDay.alpha;
		// An alpha of 0.02 or less counts as a hidden background.
		boolean hidden = inspector.alpha <= 0.02f;

		// When the background is hidden, the foreground choice is flipped for every cell except
		// the selected today cell. Example: hidden, index 2 not selected gives false flipped to
		// true; hidden, today selected stays true; visible keeps the selection state.
		boolean darkForeground = selected;
		if (hidden && (!today || !selected)) {
			darkForeground = !darkForeground;
		}

		// With a time row, CellStyle picks alpha and tint for the chosen foreground, replacing the
		// values copied from the forecast day above.
		if (timeRowVisible) {
			CellStyle.Colors presentation = CellStyle.pick(myForecastDay, darkForeground);
			cell.alpha = presentation.alpha;
			int tintColor = presentation.tintColor;
			cell.tintColor = tintColor;
		}

		// Each unselected cell with a visible background passes its style to the inspector, so
		// after buildRow's loop the inspector holds the style of the last such cell.
		if (!selected && !hidden) {
			inspector.tintColor = cell.tintColor;
			inspector.alpha = cell.alpha;
		}

		// Default is a plain rectangle. Only highlighted cells get rounded corners: the first cell
		// on the left, the last cell on the right. With a time row, only the top corners are
		// rounded, because the time row sits below.
		int r = R.drawable.widget_rect_background;
		if (highlighted) {
			if (index == 0) {
				if (timeRowVisible) {
					r = R.drawable.widget_rect_background_left_top_rounded;
				}
				else {
					r = bottomRow ? R.drawable.widget_rect_background_left_bottom_rounded : R.drawable.widget_rect_background_left_rounded;
				}
			}
			else if ((index == totalCount - 1 && !hasConfigButton)) {
				if (!timeRowVisible) {
					r = bottomRow ? R.drawable.widget_rect_background : R.drawable.widget_rect_background_right_rounded;
				}
				else {
					r = R.drawable.widget_rect_background_right_top_rounded;
				}
			}
			else if ((index == totalCount - 1 && hasConfigButton)) {
				if (!timeRowVisible) {
					r = bottomRow ? R.drawable.widget_rect_background_right_bottom_rounded : R.drawable.widget_rect_background_right_rounded;
				}
				else {
					r = R.drawable.widget_rect_background_right_top_rounded;
				}

			}
		}

		cell.backgroundRes = r;
	}

	/**
	 * Sets the temperature text and icon of one cell. Today reads the current weather; other days
	 * sample the forecast at 15:00 local time. It returns without touching the cell if no interval
	 * covers that time or the weather has no data.
	 */
	private void fillCellTemperature(boolean today, long timeMs, DayCell cell) {
		LocationSelector locationSelector = location;

		// The offset is in hours and is used to turn local 15:00 into a point on the forecast's
		// time axis.
		float zoneOffset = locationSelector.getSelectedInfo().getTimeZoneOffset();

		CurrentWeather currentWeather;
		NumericValue temperature;
		if (today) {
			currentWeather = locationSelector.observer.currentTasks.weather;
			temperature = currentWeather.temperature;
		} else {
			ForecastWeather forecastWeather = locationSelector.observer.forecastTasks;

			long dayTime = Clock.getDayStart(timeMs);
			// Example: with a zone offset of 3, the sample point is the day start plus (15-3) = 12
			// hours.
			long localTime = dayTime + (long) ((15f - zoneOffset) * 3600 * 1000);
			ForecastInterval forecastInterval = forecastWeather.getIntervalAt(localTime);
			// No forecast interval covers this day, so the cell keeps whatever temperature and
			// icon it had.
			if (forecastInterval == null) {
				return;
			}
			currentWeather = forecastInterval.getWeather();
			temperature = new NumericValue();
			temperature.setValue(currentWeather.temperature.getValue());
			if (forecastInterval.next != null) {
				// Progress is the sample's fraction through its interval: 15:00 inside 12:00–18:00
				// gives 0.5, blending halfway toward the next interval's temperature.
				float progress = (float) (localTime - forecastInterval.getStart())/(forecastInterval.getEnd() - forecastInterval.getStart());
				NumericValue nextDayTemperature = forecastInterval.next.getWeather().temperature;
				temperature.interpolate(nextDayTemperature, progress);
			}
		}

		// This check also covers today's current weather, which the branch above did not test.
		if (!currentWeather.hasWeather) {
			return;
		}

		// fixedTemperature replaces the real value with 25 while the icon still comes from the
		// weather.
		if (fixedTemperature) {
			temperature = new NumericValue();
			temperature.setValue(25);
		}

		String temp = formatTemperature(temperature, currentWeather.isLoaded());
		// At this point hasWeather is already true, so only isLoaded() decides whether the
		// temperature view is hidden; the text is set either way.
		if (!currentWeather.hasWeather || currentWeather.isLoaded()) {
			cell.setTemperatureVisible(false);
		}

		cell.setTemperature(temp);
		cell.iconResId = iconPicker.pickForDayTime(currentWeather, false);
	}

	/**
	 * The inspector section needs the time row to fit and a height above wideThresholdDp + 70 dp.
	 * A height of 0 passes fitsTimeRow but never this second test.
	 */
	private boolean isAdditionalSectionVisible(int heightPx) {
		return fitsTimeRow(heightPx) && heightPx > DensityUtils.dpToPxInt(context, wideThresholdDp + 70);
	}

	/**
	 * Returns "?" when the value is flagged unknown, carries an error, or is NaN; a NaN is also
	 * reported to Crashlytics. Otherwise the value is formatted in the current unit system, with a
	 * degree sign added when that system does not print its unit.
	 */
	private String formatTemperature(NumericValue temperature, boolean unknown) {
		float value = temperature.getValue();
		String temperatureCelsius = "?";
		if (!unknown && temperature.error == null) {
			if (Float.isNaN(value)) {
				Crashlytics.recordException(new IllegalStateException("temperature value is NaN"));
			} else {
				temperatureCelsius = UnitSystems.format("temperature", value, false);
				if (!UnitSystems.getCurrent().isUnitShown()) {
					temperatureCelsius += "°";
				}
			}
		}
		return temperatureCelsius;
	}

	private String formatDate(long timeMs) {
		String text = LocaleNames.formatDate(timeMs, LocaleStrings.getLanguageCode(LocaleStrings.getLanguage()));
		return text;
	}

	/**
	 * A height of 0 counts as fitting, so a widget with no size yet shows the time row; otherwise
	 * at least 115 dp is required.
	 */
	private boolean fitsTimeRow(int heightPx) {
		return heightPx == 0 || heightPx >= DensityUtils.dpToPxInt(context, 115);
	}

	private boolean isWideWidth(int widthPx) {
		return widthPx >= wideThresholdDp;
	}

	private void logDebug(String s, Object... args) {
		DebugLog.logFormattedTagged("ForecastViewController", s, args);
	}

	/**
	 * Fills the day-specific content of one cell: date text, day label, temperature, icon and,
	 * when interaction is on, the click intent for that day.
	 */
	private void fillDayCell(boolean today, int index, long startTime, DayCell cell) {
		// Without a time row every cell is marked selected, since there is no single day to pick.
		boolean selected = (index == selectedDay) || !timeRowVisible;
		cell.setSelected(selected);

		boolean verboseLog = Flags.verboseLogEnabled;

		// 15:00 local time of the day at the given index
		long localTime = Clock.getDayStart(startTime) + 15l * 3600 * 1000 + index * 24L * 3600 * 1000;
		// date is the time sent in the click intent: 0 for today's cell with a time row, otherwise
		// 15:00 of the day. Example: index 2 gives the day start plus 15 + 48 = 63 hours.
		long date;
		if (today && timeRowVisible) {
			TodayCell todayCell = (TodayCell)cell;
			date = 0;
			String text = LocaleNames.formatDate(startTime, LocaleStrings.getLanguageCode(LocaleStrings.getLanguage()));
			cell.setDate(text);
			todayCell.setLocationName(location.getSelectedInfo().getNameOrServerName());
		}
		else {
			date = localTime;
			String text = formatDate(date);
			cell.setDate(text);
		}

		// The day label is looked up for the same 15:00 point used for the temperature.
		String condition = location.getSelectedInfo().getDayLabel(localTime);
		cell.setCondition(condition);
		fillCellTemperature(today, localTime, cell);

		// Non-interactive widgets get no click intent on day cells.
		if (!interactionEnabled) {
			return;
		}
		if (myIconSource != null) {
			cell.setExtraDay(myIconSource.createPendingIntent(index, selected, location.getSelectedInfo(), date));
		}
	}

	public void clearCache() {
		cache.removeAll();
	}

	/**
	 * 78 dp converted to pixels, the same width updateLayout uses for smaller day cells.
	 */
	public int getMinimumCellHeight() {
		return DensityUtils.dpToPxInt(context, 78);
	}

	/**
	 * Builds a fresh row on every call; nothing is kept between calls.
	 */
	public RemoteViews getRemoteViews() {
		ForecastCell wr = buildRow();
		RemoteViews remoteViews = wr.getRemoteViews();
		return remoteViews;
	}

	/**
	 * Rebuilds the whole row. The layout is recomputed first, then the day cells and the optional
	 * config cell are added in order. The time row is bound before the cells and updated after
	 * them, and the inspector cell is added last.
	 */
	public ForecastCell buildRow() {
		forecastBuilder.setInteractionEnabled(interactionEnabled);
		inspector.setInteractionEnabled(interactionEnabled);
		WidgetRow wr = new WidgetRow();
		wr.clear();
		// Must run before any cell is filled, because fillCell and the cell count read cellLayout.
		updateLayout();
		wr.setLayoutId(cellLayout.layoutId);
		wr.setTimeRowVisible(timeRowVisible);

		if (timeRowVisible) {
			forecastBuilder.bindRow(wr);
		}

		inspector.forecastDay = myForecastDay;
		inspector.cellLayout = cellLayout;

		long day = moment.getLocalDayStart();
		int cellCount = cellLayout.dayCellCount;

		for (int i = 0; i < cellCount; i += 1) {
			boolean today = i == 0;
			DayCell cell = today ? new TodayCell() : new DayCell();
			// When a config button follows, the total includes it, so the last day cell is not
			// styled as the row's right edge.
			int totalCellCount = hasConfigButton ? cellLayout.dayCellCount + 1 : cellLayout.dayCellCount;
			fillCell(today, i, totalCellCount, cell);
			fillDayCell(today, i, day, cell);
			wr.addCell(cell);
		}

		// The config button cell reuses fillCell with the last index, so it gets the right-edge
		// background, and it forwards its clicks to the listener.
		if (hasConfigButton) {
			ExtraDayCell cell = new ExtraDayCell();
			int i = cellLayout.dayCellCount;
			fillCell(false, i, i + 1, cell);
			cell.setListener(myListener);
			wr.addCell(cell);
		}
		if (timeRowVisible) {
			ForecastBuilder f = this.forecastBuilder;
			f.setInteractionEnabled(interactionEnabled);

			f.setCellLayout(cellLayout);
			f.setForecast(myForecastDay);
			// The time row is forced visible unless the background is hidden and a day other than
			// today is selected.
			boolean hidden = myForecastDay.alpha <= 0.02f;
			boolean dark = selectedDay == 0 ? true : false;
			boolean forceVisible = !(hidden && !dark);
			f.setForceVisible(forceVisible);
			f.update();
		}

		// The inspector cell is built only when setSize found room for the additional section.
		if (showInspector) {
			if (hasAdditionalSection) {
				wr.setAdditionalCell(inspector.buildCell());
			}
		}

		return wr;
	}

	/**
	 * Handles a click intent from the widget. It needs a locationId extra, or the intent is
	 * ignored. Target id 7 goes to the inspector. Otherwise a date, a time or neither moves the
	 * Moment to that day, to that time, or back to live. The location and any item counter are
	 * stored in the app state, and the model is then re-applied.
	 */
	public void onReceive(Intent intent) {
		Bundle extras = intent.getExtras();
		Moment m = moment;
		String locationId = extras.getString("locationId");
		if (locationId == null) return;
		int targetId = extras.getInt("extra_target_id");
		if (7 == targetId) {
			inspector.onReceive(intent);
			// its inspector click
			return;
		}

		String dateText = extras.getString("date");
		long startDay = Clock.parseTime(dateText);
		String timeText = extras.getString("time");
		long startTime = Clock.parseTime(timeText);

		DebugLog.logTagged("ForecastViewController", "onReceive: dateText=" + dateText + ", timeText=" + timeText);
		DebugLog.logTagged("ForecastViewController", "onReceive: date=" + startDay + ", localTime=" + startTime);

		// A nonzero date wins over time. The day is set again only if it differs from the moment's
		// day or the moment is not on its "day" part.
		if (startDay != 0) {
			if (Clock.compareDays(m.getLocalTimeMs(), startDay) != 0 || !("day".equals(m.dayPart))) {
				m.setLocalDay(startDay);
			}
		}
		else if (startTime != 0) {
			m.setLocalTimeMs(startTime);
		}
		else if (!m.isLive()) {
			m.setLive(true);
		}

		HomeTimeController appState = HostManager.getInstance().getAppState();

		// The counter is stored only when the item id extra is present and not -1.
		boolean hasItemId = intent.hasExtra("extra_item_id") && intent.getIntExtra("extra_item_id", -1) != -1;
		if (hasItemId) {
			int counterValue = intent.getExtras().getInt("extra_item_id");
			appState.setCounter(myForecastDay.widgetId, counterValue);
		}
		appState.setLocation(locationId, m);

		// The moment change is dispatched before the model is invalidated and applied, so the
		// model sees the new time.
		m.dispatchChange();
		model.invalidateAll();
		model.apply();
	}

	public boolean isTimeRowVisible() {
		return timeRowVisible;
	}

	/**
	 * Aligns this widget's moment with a change made elsewhere. A change for another location
	 * sends this widget back to live time; a change for this location, matched by current or
	 * resolved id, copies that moment.
	 */
	public void syncMoment(MomentChangeEvent event) {
		Moment m = model.moment;
		LocationSelector l = location;
		if (!CommonUtils.safeEquals(l.getCurrentId(), event.changeId)
				&& !CommonUtils.safeEquals(l.getResolvedId(), event.changeId)) {
			m.setLive(true);
			m.dispatchChange();
		}
		else {
			m.assign(event.moment);
		}
	}

	public void setListener(RemoteViewsUpdater value) {
		myListener = value;
	}

	public void setIconSource(ForecastIntentFactory value) {
		myIconSource = value;
	}

	public void setInteractionEnabled(boolean value) {
		interactionEnabled = value;
		logDebug("setInteractionEnabled: %b", value);
	}

	public void setClickable(boolean b) {
		clickable = b;
	}

	public void setSelectedDay(int value) {
		logDebug("setSelectedDay: %d", value);
		selectedDay = value;
	}

	public void reset() {
	}

	public void setHasConfigButton(boolean value) {
		hasConfigButton = value;
	}

	/**
	 * Takes pixel sizes and returns false when they are unchanged. Otherwise it decides whether
	 * the time row and the inspector section fit, resizes the inspector if shown, and recomputes
	 * the layout, which needs setForecast to have been called.
	 */
	public boolean setSize(int widthPx, int heightPx, boolean isPortrait) {
		if (widthDp == widthPx && heightDp == heightPx) return false;
		widthDp = widthPx;
		heightDp = heightPx;
		// The time row must be decided first, because isAdditionalSectionVisible also depends on
		// it fitting.
		timeRowVisible = fitsTimeRow(heightPx);
		hasAdditionalSection = isAdditionalSectionVisible(heightPx);
		if (hasAdditionalSection) {
			inspector.setSize(widthPx, heightPx, isPortrait);
		}
		DebugLog.logFormattedTagged("ForecastViewController",
				"setSize: widthDp=%d, heightDp=%d, isPortrait=%b, timeRowVisible=%b, myIsAdditionalSectionVisible=%b",
				DensityUtils.pxToDp(context, widthPx), DensityUtils.pxToDp(context, heightPx),
				isPortrait,
				timeRowVisible,
				hasAdditionalSection);
		updateLayout();
		return true;
	}

	public void setDateSource(LocationIntentFactory dateSource) {
		myDateSource = dateSource;
		forecastBuilder.setDateSource(myDateSource);
	}

	/**
	 * Must be set before setSize or buildRow, which read the forecast's colors, alpha and color
	 * mode.
	 */
	public void setForecast(ForecastDay value) {
		myForecastDay = value;
	}
}
