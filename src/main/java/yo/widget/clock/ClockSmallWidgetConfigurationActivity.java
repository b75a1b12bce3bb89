package yo.widget.clock;

import yo.widget.SectionVisibility;
import yo.widget.WidgetConfigurationActivity;

/**
 * Configuration screen for widget kind 6, the small clock, with the switch for the controls.
 */
public class ClockSmallWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public ClockSmallWidgetConfigurationActivity() {
        super(6);
        SectionVisibility visibility = new SectionVisibility();
        visibility.controlsSwitchVisible = true;
        setSettings(visibility);
    }
}
