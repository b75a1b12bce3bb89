package yo.widget;

import android.os.Bundle;

/**
 * A widget's size in dp as the widget host reports it. A launcher reports the portrait size as
 * min width by max height and the landscape size as max width by min height.
 */
public class WidgetOptions {
    public int minWidth;
    public int minHeight;
    public int maxWidth;
    public int maxHeight;
    public int portraitWidth;
    public int portraitHeight;
    public int landscapeWidth;
    public int landscapeHeight;

    public WidgetOptions(int minWidth, int minHeight, int maxWidth, int maxHeight) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        portraitWidth = minWidth;
        portraitHeight = maxHeight;
        landscapeWidth = maxWidth;
        landscapeHeight = minHeight;
    }

    /**
     * A missing bundle or key reads as 0, which isValid rejects.
     */
    public WidgetOptions(Bundle options) {
        this(options == null ? 0 : options.getInt("appWidgetMinWidth"),
                options == null ? 0 : options.getInt("appWidgetMinHeight"),
                options == null ? 0 : options.getInt("appWidgetMaxWidth"),
                options == null ? 0 : options.getInt("appWidgetMaxHeight"));
    }

    public WidgetOptions copy() {
        return new WidgetOptions(minWidth, minHeight, maxWidth, maxHeight);
    }

    public boolean isValid() {
        return minWidth > 0 && minHeight > 0 && maxWidth > 0 && maxHeight > 0;
    }

    @Override
    public String toString() {
        return "minWidth=" + minWidth + ", maxWidth=" + maxWidth + ", minHeight=" + minHeight + ", maxHeight=" + maxHeight;
    }
}
