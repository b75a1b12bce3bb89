package yo.widget.forecast.remote;

/**
 * The forecast row's geometry for the widget's current size: the layouts of its cells, their
 * widths and counts, and the highlight color.
 */
public class CellLayout {
    public boolean enabled;
    public int layoutId;
    public int todayLayoutId;
    public int dayLayoutId;
    public int timeLayoutId;
    public boolean showTodayName;
    public int cellWidth;
    public int todayCellWidth;
    public int dayCellCount;
    public int timeCellCount;
    public int backgroundColor;
    /**
     * Text size in sp for very small cells; 0 keeps the layout's sizes.
     */
    public int textSize = 12;
}
