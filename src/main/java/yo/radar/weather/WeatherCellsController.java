/*
 * Loads current and forecast weather for the selected location and turns it into one icon cell per
 * slot of a weather cells bar that spans the radar time line. loadWeather starts a composite task.
 * When it finishes, onDataPrepared either invokes the error callback or builds cells with
 * prepareCells, pushes them to the bar and sets loadedState to TRUE. prepareCells maps each cell's
 * share of the 0..1 time line to times and picks a forecast or current-weather icon. Cell count
 * and widths come from the screen size, with optional room kept for an action button.
 */
package yo.radar.weather;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.DebugLog;
import app.core.SystemContext;
import app.event.ObservableProperty;
import util.DensityUtils;
import util.MemoryInfo;
import app.core.timeout.TimeoutTask;
import app.radar.log.RadarLog;
import app.radar.map.range.TimeRange;
import app.radar.map.range.TimeRangeList;
import app.radar.tile.RadarModel;
import app.radar.tile.TimeMoment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task2;
import rs.lib.util.DisplayUtil;

import app.weather.current.CurrentWeather;
import app.weather.current.ForecastInterval;
import weather.core.data.model.current.PrecipRank;
import app.weather.current.WeatherLoadTask;
import lib.core.weather.model.entity.sky.Precipitation;
import app.weather.current.items.Sky2;

import yo.app.R;
import yo.host.startup.HostModel;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.mp.model.location.LocationSelector;
import yo.lib.mp.model.location.weather.CurrentWeatherCache;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.LocationWeatherLoader;
import yo.radar.view.WeatherCell;
import yo.radar.view.WeatherCellsBar;
import yo.widget.WidgetIconHelper;

public final class WeatherCellsController {
   private boolean reserveActionButtonSpace;
   /**
    * Starts as FALSE and becomes TRUE only after a successful load has built and pushed cells;
    * reset removes its listeners but keeps its value.
    */
   private ObservableProperty<Boolean> loadedState = new ObservableProperty<>(Boolean.FALSE);
   private ArrayList<WeatherCell> cells = new ArrayList<>();
   /**
    * The bar, model and location selector are used without null checks, so they must be set before
    * loadWeather runs and before a load finishes.
    */
   public WeatherCellsBar weatherCellsBar;
   public RadarModel overlayController;
   public LocationSelector location;
   private Function0<Unit> errorCallback;
   private Function0<Unit> startCallback;
   private final WeatherIconPicker iconPicker = new WeatherIconPicker();
   private CompositeTask loadTask;
   private boolean isDestroyed;

   public static final void onLoadTaskFinished(WeatherCellsController controller, CompositeTask task) {
      controller.onDataPrepared(task);
   }

   /**
    * Splits n time moments into n−1 consecutive ranges of equal width covering 0..1. With 5
    * moments the step is 0.25, giving [0, 0.25], [0.25, 0.5], [0.5, 0.75] and [0.75, 1.0], each
    * between neighbouring moments. With one moment or none, lastIndex is negative and the list is
    * empty.
    */
   private final List<TimeRange> buildTimeRanges(List<TimeMoment> moments) {
      ArrayList<TimeRange> ranges = new ArrayList<>();
      float step = 1.0F / (float)(moments.size() - 1);
      int index = 0;
      int lastIndex = moments.size() - 2;
      if (lastIndex >= 0) {
         int current;
         do {
            current = index++;
            TimeRange range = new TimeRange();
            range.from = moments.get(current);
            range.to = moments.get(current + 1);
            range.start = (float)current * step;
            range.end = range.start + step;
            ranges.add(range);
         } while(current != lastIndex);
      }

      return ranges;
   }

   private final void cancelLoadTask() {
      Task2 task = this.loadTask;
      if (task != null) {
         // Finish listeners are removed before cancelling, so cancelling does not lead into
         // onDataPrepared.
         task.onFinishSignal.removeAll();
         task.cancel();
         this.loadTask = null;
      }
   }

   private final void updateCellsBar() {
      this.weatherCellsBar.setWeatherCells(this.cells);
   }

   /**
    * Collects, in list order, every range that overlaps [start, end]; returns null rather than an
    * empty list when none does.
    */
   private final TimeRangeList findRangesInInterval(float start, float end, List<TimeRange> ranges) {
      int size = ranges.size();
      TimeRangeList result = null;

      for(int i = 0; i < size; ++i) {
         TimeRange range = ranges.get(i);
         if (range.overlaps(start, end)) {
            if (result == null) {
               result = new TimeRangeList();
            }

            result.add(range);
         }
      }

      return result;
   }

   private final float computeAvailableWidth() {
      Context context = SystemContext.companion.getInstance().getContext();
      int[] screenSize = DisplayUtil.getScreenSize(context);
      // Takes the shorter screen side minus 51 dp in total (twice a 9.5 dp and a 16 dp inset), so
      // the result does not change with orientation.
      return (float)Math.min(screenSize[0], screenSize[1]) - 2 * (DensityUtils.dpToPx(context, 9.5F) + DensityUtils.dpToPx(context, 16.0F));
   }

   private final float computeAvailableWidthWithButton() {
      Context context = SystemContext.companion.getInstance().getContext();
      // Unlike computeAvailableWidth, this starts from the screen's first dimension and subtracts
      // the navigation bar height when getNavigationBarPosition returns 2.
      float width = (float)DisplayUtil.getScreenSize(context)[0];
      if (MemoryInfo.getNavigationBarPosition(context) == 2) {
         width -= (float)MemoryInfo.getNavBarHeight(context);
      }

      float buttonMargin = (float)context.getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
      float buttonWidth = DensityUtils.dpToPx(context, 48.0F);
      float cellMargin = DensityUtils.dpToPx(context, 9.5F);
      float barPadding = DensityUtils.dpToPx(context, 16.0F);
      float available = width;
      // The button margin and the 48 dp button width come off only when space is reserved; the
      // same 51 dp of insets come off either way.
      if (this.reserveActionButtonSpace) {
         available = width - buttonMargin - buttonWidth;
      }

      return available - 2 * (cellMargin + barPadding);
   }

   private final void onDataPrepared(CompositeTask task) {
      // On success the task reference is cleared and, unless the controller is disposed, cells are
      // rebuilt, pushed to the bar and loadedState is set to TRUE, which notifies its listeners.
      // On failure only the error callback runs, and loadTask still holds the failed task.
      boolean success = task.isSuccess();
      if (success) {
         this.loadTask = null;
         RadarLog.debug("YoRadar::WeatherCellsController", "preparing data finished: success=%b", success);
         if (!this.isDestroyed) {
            this.prepareCells();
            this.updateCellsBar();
            this.loadedState.setValue(Boolean.TRUE);
         }
      } else {
         Function0<Unit> callback = this.errorCallback;
         if (callback != null) {
            callback.invoke();
         }
      }
   }

   /**
    * Returns the interval whose precipitation mode has the highest PrecipRank, or null for an
    * empty list. On ties the earliest wins, because only a strictly higher rank replaces the
    * current pick. A null entry throws.
    */
   private final ForecastInterval pickLatestForecast(List<ForecastInterval> intervals) {
      ForecastInterval result;
      if (!intervals.isEmpty()) {
         result = intervals.get(0);
      } else {
         result = null;
      }

      if (intervals.isEmpty()) {
         return result;
      }

      int size = intervals.size();
      for(int i = 0; i < size; ++i) {
         ForecastInterval interval = intervals.get(i);
         if (interval == null) {
            throw new IllegalStateException("Required value was null.");
         }

         int rank = PrecipRank.rank(interval.getWeather().sky.precipitation.mode);
         if (rank > PrecipRank.rank(result.getWeather().sky.precipitation.mode)) {
            result = interval;
         }
      }

      return result;
   }

   private final int iconResourceFor(CurrentWeather weather) {
      // The picker's result is an offset added to the default icon's resource id; the colour
      // variant of large icon 15 is swapped for its plain variant.
      int resId = WidgetIconHelper.INSTANCE.getDefaultIconResId() + this.iconPicker.pickForDayTime(weather, false);
      int result = resId;
      if (resId == R.drawable.weather_icons_color_large_15) {
         result = R.drawable.weather_icons_large_15;
      }

      return result;
   }

   private final void prepareCells() {
      List<TimeMoment> moments = this.overlayController.getTimeMoments();
      long startTime = System.currentTimeMillis();
      // Each cell spans 1/cellCount of the 0..1 time line; with 10 cells that is 0.1 per cell.
      int cellCount = this.computeCellCount();
      ArrayList<WeatherCell> newCells = new ArrayList<>(cellCount);
      float iconWidth = 1.0F / (float)cellCount;
      Iterator<TimeMoment> iterator = moments.iterator();

      TimeMoment found;
      while(true) {
         if (!iterator.hasNext()) {
            found = null;
            break;
         }

         found = iterator.next();
         if (found.isNow) {
            break;
         }
      }

      // The first moment flagged isNow marks the present; without one, the method throws.
      TimeMoment now = found;
      if (now == null) {
         throw new IllegalStateException("Required value was null.");
      }

      LocationWeatherLoader weather = this.location.observer;
      CurrentWeatherCache current = weather.currentTasks;
      ForecastWeather forecast = weather.forecastTasks;
      List<TimeRange> ranges = this.buildTimeRanges(moments);
      String info = "cellCount=" + cellCount + ", iconWidth=" + iconWidth + ", timeRanges=" + ranges.size();
      RadarLog.debug("YoRadar::WeatherCellsController", "prepareWeatherCellsData: " + info);
      int i = 0;

      while(i < cellCount) {
         float cellStart = (float)i * iconWidth;
         float cellEnd = cellStart + iconWidth;
         // Float steps can add up to slightly less than 1, so the last cell is stretched to end
         // exactly at 1.0 and covers the end of the time line.
         if (i == cellCount - 1 && cellEnd != 1.0F) {
            RadarLog.debug("YoRadar::WeatherCellsController", "prepareWeatherCellsData: setting cellEnd to 1.0 instead of " + cellEnd);
            cellEnd = 1.0F;
         }

         TimeRangeList rangeList = this.findRangesInInterval(cellStart, cellEnd, ranges);
         // A cell that overlaps no time range cannot be placed in time, so it throws.
         if (rangeList == null) {
            throw new IllegalStateException("Required value was null.");
         }

         long startMillis = rangeList.timeAt(cellStart);
         long endMillis = rangeList.timeAt(cellEnd);
         // A -1 from timeAt is treated as a missing value. With Flags.extraFlag set this throws.
         // Otherwise preparation stops and the previous cells stay, though onDataPrepared still
         // pushes them and marks the state loaded.
         if (endMillis == -1L || endMillis == -1L) {
            if (Flags.extraFlag) {
               throw new IllegalStateException("Range sequences does NOT contain value");
            }
            return;
         }

         long nowMillis = now.getTimeMillis();
         boolean isCurrent;
         // A cell is current when now falls in [start, end): for a cell from 10:00 to 10:30, a now
         // of 10:00 counts, while 10:30 belongs to the next cell.
         if (startMillis > nowMillis || endMillis <= nowMillis) {
            isCurrent = false;
         } else {
            isCurrent = true;
         }

         List<ForecastInterval> intervals = forecast.getIntervalsBetween(startMillis, endMillis);
         if (intervals == null) {
            throw new IllegalStateException("Required value was null.");
         }

         ForecastInterval interval = this.pickLatestForecast(intervals);
         // With no forecast interval in the cell's span, the cell gets icon resource 0.
         WeatherCell cell = new WeatherCell(0);
         if (interval != null) {
            cell = new WeatherCell(this.iconResourceFor(interval.getWeather()));
         }

         cell.highlighted = isCurrent;
         // Only the current cell can show the current-weather icon, and only when the cache
         // reports weather; otherwise the forecast icon stays.
         if (isCurrent) {
            CurrentWeather currentWeather = current.weather;
            boolean useCurrentIcon = currentWeather.hasWeather;
            if (useCurrentIcon) {
               String currentMode = currentWeather.sky.precipitation.mode;
               CurrentWeather forecastWeather;
               Sky2 sky;
               Precipitation precipitation;
               String forecastMode;
               if (interval != null && (forecastWeather = interval.getWeather()) != null && (sky = forecastWeather.sky) != null && (precipitation = sky.precipitation) != null) {
                  forecastMode = precipitation.mode;
               } else {
                  forecastMode = null;
               }

               // Keep the current weather icon unless its precipitation mode is unknown
               // or the forecast shows heavier precipitation.
               if ((currentMode == null || forecastMode != null)
                       && (currentMode == null || PrecipRank.rank(forecastMode) > PrecipRank.rank(currentMode))) {
                  useCurrentIcon = false;
               } else {
                  useCurrentIcon = true;
               }

               // A missing precipitation mode is reported to Crashlytics along with the data it
               // came from, but the cell is still built.
               if (currentMode == null) {
                  Crashlytics.Companion reporter = Crashlytics.Companion;
                  reporter.setString("currentWeather", current.toString());
                  reporter.recordException(new IllegalStateException("Current precip mode is null"));
               }

               if (interval != null && forecastMode == null) {
                  Crashlytics.Companion reporter = Crashlytics.Companion;
                  reporter.setString("forecastInterval", interval.toString());
                  reporter.recordException(new IllegalStateException("Forecast precip mode is null"));
               }
            }

            if (useCurrentIcon) {
               cell.iconRes = this.iconResourceFor(currentWeather);
            }
         }

         newCells.add(cell);
         ++i;
      }

      if (Flags.verboseLogEnabled) {
         Iterator<WeatherCell> cellIterator = newCells.iterator();
         WeatherCell nonEmptyCell = null;
         while(cellIterator.hasNext()) {
            WeatherCell candidate = cellIterator.next();
            if (!candidate.isEmpty()) {
               nonEmptyCell = candidate;
               break;
            }
         }

         DebugLog.logTagged("YoRadar::WeatherCellsController", "prepareWeatherCellsData: nonEmpty=" + (nonEmptyCell != null));
      }

      // Cells are replaced as a whole list only after every cell has been built.
      this.cells = newCells;
      DebugLog.logTagged("YoRadar::WeatherCellsController", "prepareWeatherCellsData: finished in " + (System.currentTimeMillis() - startTime) + " ms");
   }

   public final void reset() {
      // Cancels the task first so its finish cannot reach onDataPrepared, then drops both
      // callbacks and all loadedState listeners. The cells and the loaded value are left as they
      // are.
      this.cancelLoadTask();
      this.errorCallback = null;
      this.startCallback = null;
      this.loadedState.removeAll();
   }

   /**
    * Stops loading for good: a load that still finishes no longer touches the cells.
    */
   public final void dispose() {
      this.isDestroyed = true;
      this.reset();
   }

   public final ObservableProperty<Boolean> getLoadedState() {
      return this.loadedState;
   }

   /**
    * Invokes the start callback and points the current and forecast caches at fixed location
    * identifiers. It then runs both weather requests in parallel inside one composite task,
    * followed by a timeout task when HostModel.overrideFlag is set. The task is stored so that
    * reset can cancel it.
    */
   public final void loadWeather() {
      Object[] args = new Object[1];
      args[0] = this.location.getCurrentId();
      RadarLog.debug("YoRadar::WeatherCellsController", "loadWeather: %s", args);
      Function0<Unit> callback = this.startCallback;
      if (callback != null) {
         callback.invoke();
      }

      CurrentWeatherCache current = this.location.observer.currentTasks;
      ForecastWeather forecast = this.location.observer.forecastTasks;
      current.setLocationName("rallelix-nowcasting");
      forecast.setLocationIdValue("rallelix");
      this.location.dispatchPendingDelta();
      CompositeTask task = new CompositeTask();
      task.add(new WeatherLoadTask(current.createRequest()), true, "parallel");
      task.add(new WeatherLoadTask(forecast.createRequestFromMain()), true, "parallel");
      if (HostModel.overrideFlag) {
         task.add(new TimeoutTask(3), false, "successive");
      }

      task.onFinishSignal.addListener(new EventListener<Event>() {
         @Override
         public void onEvent(Event event) {
            WeatherCellsController.onLoadTaskFinished(WeatherCellsController.this, task);
         }
      });
      this.loadTask = task;
      task.start();
   }

   public final void setReserveActionButton(boolean reserve) {
      this.reserveActionButtonSpace = reserve;
   }

   public final void setErrorCallback(Function0<Unit> callback) {
      this.errorCallback = callback;
   }

   public final void setStartCallback(Function0<Unit> callback) {
      this.startCallback = callback;
   }

   public final void applyCellLayout(WeatherCellsBar weatherCellsBar) {
      CellLayout layout = this.computeCellLayout();
      // The bar's cell width is the cell plus its padding, truncated to whole pixels; the padding
      // is passed separately.
      weatherCellsBar.setCellWidth((int)layout.getTotalWidth());
      weatherCellsBar.setCellHorizontalPadding((int)layout.getPadding());
   }

   private final int computeCellCount() {
      // Counts cells against the width that allows for the button, rounded: 1800 px available at
      // 120 px per cell gives 15.
      CellLayout layout = this.computeCellLayout();
      return MathKt.roundToInt(this.computeAvailableWidthWithButton() / layout.getTotalWidth());
   }

   // Ten cells fit across the shorter screen side; extra width on wider screens becomes padding.
   private final CellLayout computeCellLayout() {
      float availableWidth = this.computeAvailableWidth();
      float columns = 10;
      float cellWidth = availableWidth / columns;
      CellLayout layout = new CellLayout(cellWidth, 0.0F);
      if (!this.reserveActionButtonSpace) {
         return layout;
      }

      float widthWithButton = this.computeAvailableWidthWithButton();
      // When the wider area holds no more than ten cells, no padding is added.
      if (widthWithButton / cellWidth <= columns) {
         return layout;
      }

      // A trace with cellWidth 100: a width of 1200 gives padding 20, a ratio of 0.2, so cells of
      // 100 plus 20. A width of 1800 gives a ratio of 0.8, so padding restarts at 20; the leftover
      // 1800 % 120 is 0, adding nothing over 15 cells. With 1850, the 50 px leftover is shared
      // over 15 cells, adding about 3.3 each.
      float padding = (widthWithButton - cellWidth * columns) / columns;
      if (padding / cellWidth <= 0.3F) {
         return new CellLayout(cellWidth, padding);
      }

      float minPadding = 0.2F * cellWidth;
      float totalWidth = cellWidth + minPadding;
      float extra = widthWithButton % totalWidth / (float)MathKt.roundToInt(widthWithButton / totalWidth);
      return new CellLayout(cellWidth, minPadding + extra);
   }

   /**
    * Pairs a cell width with the padding after it; getTotalWidth is the space one cell takes on
    * the bar.
    */
   private static final class CellLayout {
      private final float width;
      private final float padding;

      public CellLayout(float width, float padding) {
         this.width = width;
         this.padding = padding;
      }

      public final float getTotalWidth() {
         return width + padding;
      }

      public final float getPadding() {
         return padding;
      }
   }
}
