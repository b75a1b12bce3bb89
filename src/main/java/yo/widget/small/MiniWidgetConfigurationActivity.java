/*
 * Configuration screen for widget kind 1, which shows the font section only on API 17 and above.
 */
package yo.widget.small;

import android.os.Build;

import yo.widget.SectionVisibility;
import yo.widget.WidgetConfigurationActivity;

public class MiniWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public MiniWidgetConfigurationActivity() {
        super(1);
        SectionVisibility s = new SectionVisibility();
        s.fontSectionVisible = Build.VERSION.SDK_INT > 16;
        setSettings(s);
    }
}
