/*
 * Picks a temperature font size in dp so that a row of margin, icon, margin, text and margin fits
 * a given pixel width. It starts from the maximum size and may shrink toward the minimum. Set text
 * and maxWidth, call computeFontSize, then read getFontSize.
 */
package yo.widget.small.sizing;

import android.content.Context;

import app.core.SystemContext;
import util.DensityUtils;

import yo.app.R;
import yo.widget.clock.measure.DateTextMeasurer;

public class FontSizer {

    private final DateTextMeasurer textSizer;
    private int resultSize;

    // INPUT
    public int maxWidth;
    public String text;

    private Context context;

    public FontSizer() {
        context = SystemContext.requireInstance().getContext();
        textSizer = new DateTextMeasurer(context);
    }


    public void computeFontSize() {
        int maxFontSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
        // A zero or negative width skips measuring and returns the maximum size converted to dp.
        if (maxWidth <= 0) { // unknown width
            resultSize = DensityUtils.pxToDp(context, maxFontSize);
            return;
        }
        int currentWidth = 0;
        int margin = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);

        currentWidth += margin;
        currentWidth += 0;
        currentWidth += context.getResources().getDimensionPixelSize(R.dimen.mini_widget_icon_size);
        currentWidth += margin;
        textSizer.textSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
        currentWidth += textSizer.measureTextWidth(text);
        currentWidth += margin;
        // Example: margin 8, icon 40 and text 140 wide at size 48 give a row of 204. With maxWidth
        // 200 the excess is 4, so the size becomes max(48 - 12, minimum), which is 36 when the
        // minimum is lower.
        if (currentWidth > maxWidth) {
            int additionalWidth = Math.abs(maxWidth - currentWidth);
            int minFontSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_min_font_size);
            textSizer.textSize = Math.max(
                    textSizer.textSize - (additionalWidth + margin),
                    minFontSize);
        }
        resultSize = DensityUtils.pxToDp(context, textSizer.textSize);
    }

    public int getFontSize() {
        return resultSize;
    }
}
