/*
 * Measures how wide a TextClock renders the current moment for a given pattern, time zone and
 * pixel text size. Callers set format, timeZone and textSize, then call measureWidth. TextClock
 * needs API 17.
 */
package yo.widget.clock.measure;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextClock;

public class DigitalClockView {
    public int textSize;
    private final TextClock clockView;
    public String format;
    public String timeZone;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public DigitalClockView(Context context) {
        this.clockView = new TextClock(context);
        this.clockView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int measureWidth() {
        TextClock clockView = this.clockView;
        clockView.setFormat12Hour(this.format);
        // Setting the same pattern for both modes makes the width independent of the device's
        // 24-hour setting.
        clockView.setFormat24Hour(this.format);
        clockView.setTimeZone(this.timeZone);
        clockView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.textSize);
        clockView.measure(0, 0);
        return clockView.getMeasuredWidth();
    }
}
