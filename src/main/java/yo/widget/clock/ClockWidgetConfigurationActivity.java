package yo.widget.clock;

import yo.widget.SectionVisibility;
import yo.widget.WidgetConfigurationActivity;

/**
 * Configuration screen for widget kind 5, the clock, with the switch for the controls.
 */
public class ClockWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public ClockWidgetConfigurationActivity() {
        super(5);
        SectionVisibility visibility = new SectionVisibility();
        visibility.controlsSwitchVisible = true;
        setSettings(visibility);
    }
}
