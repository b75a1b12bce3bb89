/*
 * Derives thumbnail grid measurements from the shorter screen side less both content margins, or
 * from the first screen dimension on a landscape tablet. fitSize divides that space by the number
 * of whole cells plus a bounded fraction of one, and getCellSize divides the shorter side by the
 * resulting value.
 */
package yo.host.ui.landscape.cardimage;

import android.content.Context;
import android.content.res.Configuration;

import app.core.DeviceProfile;
import rs.lib.util.DisplayUtil;
import yo.app.R;

public final class ThumbnailSizer {
    public static final ThumbnailSizer instance = new ThumbnailSizer();

    private ThumbnailSizer() {
    }

    public static int getColumnCount(Context context) {
        int itemSize = Math.round(context.getResources().getDimension(R.dimen.organizer_horizontal_list_item_size));
        int[] y = DisplayUtil.getScreenSize(context);
        int screenWidth = Math.min(y[0], y[1]);
        int margin = 2 * context.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        int allowedWidth = screenWidth - margin;
        if (DeviceProfile.isTablet && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The first element returned by getScreenSize is used here instead of the shorter
            // side.
            return fitSize(y[0] - margin, itemSize);
        }
        return fitSize(allowedWidth, itemSize);
    }

    private static int fitSize(int availableSpace, int idealFittingCellSize) {
        float smallestNewCellSize = 0.25f;  // a partly fitting cell counts as at least this fraction of a cell
        float biggestNewCellSize = 0.75f;
        // For example, 1000 px and 320 px cells give 3.125: 3 whole cells and 0.125 left over.
        // That is raised to 0.25, so the result is round(1000 / 3.25) = 308.
        float freeCellCount = availableSpace / (float) idealFittingCellSize;
        float existingCellCount = (float) Math.floor(freeCellCount);
        float unfittedSizeInCells = freeCellCount % 1;

        int best = Math.round(availableSpace / (existingCellCount + Math.max(unfittedSizeInCells, smallestNewCellSize)));

        // For example, 1000 px and 260 px cells give 3.846, whose remainder 0.846 is above 0.75,
        // so the result becomes round(1000 / 4.25) = 235. Remainders from 0.25 to 0.75 give back
        // the ideal size.
        if (unfittedSizeInCells > biggestNewCellSize) {
            best = Math.round(availableSpace / (existingCellCount + 1 + smallestNewCellSize));
        }

        return best;
    }


    public static int getCellSize(Context context) {
        int columnCount = getColumnCount(context);
        int[] y = DisplayUtil.getScreenSize(context);
        int w = Math.min(y[0], y[1]);

        // Integer division, so any remainder is dropped; a zero result from getColumnCount, for
        // instance when no space is available, throws ArithmeticException.
        return w / columnCount;
    }
}
