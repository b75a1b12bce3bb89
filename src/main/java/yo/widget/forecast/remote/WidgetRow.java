/*
 * Builds the widget body's RemoteViews from cells gathered beforehand through addCell, setTimeRow
 * and setAdditionalCell. The day cells fill the days row in the order they were added. The time
 * row shows only when it is both flagged visible and set, and the additional section shows only
 * when a cell is set. Each getRemoteViews call rebuilds all three containers from the current
 * fields.
 */
package yo.widget.forecast.remote;

import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import yo.app.R;

/**
 * The forecast widget's body: the row of day cells, the time row of the selected day below it,
 * and an optional section under both.
 */
public class WidgetRow extends ForecastCell {
    private final List<ForecastCell> cells = new ArrayList<>();
    private ForecastCell additionalCell;
    private ForecastBuilder timeRow;
    private boolean timeRowVisible;

    /**
     * timeRowVisible is not reset here, so a later setTimeRow shows the time row again under the
     * flag set before the clear.
     */
    public void clear() {
        cells.clear();
        additionalCell = null;
        timeRow = null;
    }

    public void addCell(ForecastCell cell) {
        cells.add(cell);
    }

    public void setAdditionalCell(ForecastCell cell) {
        additionalCell = cell;
    }

    public void setTimeRowVisible(boolean value) {
        timeRowVisible = value;
    }

    void setTimeRow(ForecastBuilder builder) {
        timeRow = builder;
    }

    @Override
    public RemoteViews getRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        // Emptying the container before adding keeps it to exactly the cells listed in cells.
        remoteViews.removeAllViews(R.id.days_row);
        for (ForecastCell cell : cells) {
            remoteViews.addView(R.id.days_row, cell.getRemoteViews());
        }
        remoteViews.removeAllViews(R.id.time_row);
        // Both conditions are needed: after clear, timeRowVisible may still be true while timeRow
        // is null, and the row is then hidden with GONE.
        boolean hasTimeRow = timeRowVisible && timeRow != null;
        remoteViews.setViewVisibility(R.id.time_row, hasTimeRow ? View.VISIBLE : View.GONE);
        if (hasTimeRow) {
            for (TimeCell cell : timeRow.getCells()) {
                remoteViews.addView(R.id.time_row, cell.getRemoteViews());
            }
        }
        remoteViews.removeAllViews(R.id.additional_section);
        // A null additionalCell hides the section, so clear also removes it from the next build.
        remoteViews.setViewVisibility(R.id.additional_section, additionalCell != null ? View.VISIBLE : View.GONE);
        if (additionalCell != null) {
            remoteViews.addView(R.id.additional_section, additionalCell.getRemoteViews());
        }
        return remoteViews;
    }
}
