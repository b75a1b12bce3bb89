/*
 * Lays out a single row of square icon views, one per WeatherCell, starting from an inset in the
 * reading direction. setWeatherCells rebuilds the children from a list and requests layout, and
 * onLayout then steps each child by cell width plus horizontal padding. fillPlaceholderCells shows
 * four invisible cells while no real data is present.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.collect.ListUtil;

import java.util.Collections;
import java.util.List;

import kotlin.collections.ArrayDeque;

import yo.app.R;

import yo.host.startup.HostModel;

import static lib.android.ui.util.RtlUtil.isRtl;
import static lib.android.ui.util.RtlUtil.sumInts;

public class WeatherCellsBar extends ViewGroup {
    private List<WeatherCell> weatherCells;
    private int cellWidth;
    private int cellHorizontalPadding;

    public WeatherCellsBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherCellsBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Pixel side of each square cell until setCellWidth is called; it is also the bar's
        // measured height.
        cellWidth = 48;
        weatherCells = Collections.emptyList();
    }

    /**
     * Four invisible cells keep the row laid out without showing any icon.
     */
    public void fillPlaceholderCells() {
        List<WeatherCell> placeholderCells = new ArrayDeque<>();
        for (int i = 0; i < 4; i++) {
            placeholderCells.add(new WeatherCell(R.drawable.weather_icons_color_large_01, false));
        }

        setWeatherCells(placeholderCells);
    }

    public int getCellHorizontalPadding() {
        return cellHorizontalPadding;
    }

    /**
     * Starts double_content_margin from the left, or from the right edge in right-to-left, and
     * gives each cell cellWidth plus cellHorizontalPadding, with the padding split evenly on both
     * sides. Left-to-right example with margin 32, width 48 and padding 8: cells span 32–88 and
     * 88–144, each with 4 px side padding.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pos = getResources().getDimensionPixelSize(R.dimen.double_content_margin);
        pos = (isRtl(this) ? r - l : 0) + sumInts(isRtl(this), pos);
        int y = getPaddingTop();
        if (getChildCount() == 0) return;
        if (weatherCells.isEmpty()) return;
        int separatorWidth = Math.round(cellHorizontalPadding / 2);
        for (int index = 0; index < weatherCells.size(); index++) {
            View view = getChildAt(index);
            int right = pos + sumInts(isRtl(this), cellWidth, cellHorizontalPadding);
            view.layout(isRtl(this) ? right : pos, y, isRtl(this) ? pos : right, y + cellWidth);
            view.setPadding(separatorWidth, view.getPaddingTop(), separatorWidth, view.getPaddingBottom());
            pos = right;
        }
    }

    /**
     * Width comes straight from the measure spec size and height from cellWidth.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = cellWidth;
        ListUtil.find(weatherCells, new ListUtil.ListMatcher<WeatherCell>() {
            @Override
            protected boolean matches() {
                return !current.isEmpty();
            }
        });
        setMeasuredDimension(width, height);
    }

    public void setCellHorizontalPadding(int padding) {
        cellHorizontalPadding = padding;
    }

    public void setCellWidth(int value) {
        cellWidth = value;
    }

    /**
     * Replaces all children with one ImageView per cell, each cellWidth square. Empty cells get no
     * image, and cells marked not visible stay in the row as INVISIBLE. Null or empty input leaves
     * no children, and a later cellWidth change only sizes views created after it.
     */
    public void setWeatherCells(List<WeatherCell> cells) {
        weatherCells = cells;
        removeAllViews();
        if (cells == null || cells.isEmpty()) return;

        for (int i = 0; i < cells.size(); i++) {
            ImageView view = new ImageView(getContext());
            view.setColorFilter(0xffffffff);
            view.setLayoutParams(new ViewGroup.LayoutParams(cellWidth, cellWidth));
            WeatherCell cell = cells.get(i);
            if (!cell.isEmpty()) {
                view.setImageResource(cells.get(i).iconRes);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            view.setVisibility(cell.visible ? VISIBLE : INVISIBLE);

            if (HostModel.overrideFlag && cell.highlighted) {
                view.setBackgroundColor(0x5500ff00);
            }
            addView(view);
        }

        invalidate();
        requestLayout();
    }
}
