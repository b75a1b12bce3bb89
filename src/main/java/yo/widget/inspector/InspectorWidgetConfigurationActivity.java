package yo.widget.inspector;

import yo.widget.SectionVisibility;
import yo.widget.WidgetConfigurationActivity;

/**
 * Configuration screen for widget kind 4, with the switch for the controls.
 */
public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public InspectorWidgetConfigurationActivity() {
        super(4);
        SectionVisibility visibility = new SectionVisibility();
        visibility.controlsSwitchVisible = true;
        setSettings(visibility);
    }
}
