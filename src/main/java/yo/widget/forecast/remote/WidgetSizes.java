/*
 * Mutable holder for a widget's column count, width and height, with plain getters and setters. It
 * does no validation, and the values carry no unit.
 */
package yo.widget.forecast.remote;

public final class WidgetSizes {
    private int columns;
    private int width;
    private int height;

    public final int getColumns() {
        return this.columns;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setColumns(int columns) {
        this.columns = columns;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }
}
