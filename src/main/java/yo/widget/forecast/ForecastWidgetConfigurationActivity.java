/*
 * Configuration screen that passes 3 to the base activity and shows the controls switch section.
 */
package yo.widget.forecast;

import yo.widget.SectionVisibility;
import yo.widget.WidgetConfigurationActivity;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public ForecastWidgetConfigurationActivity() {
		super(3);
		SectionVisibility visibility = new SectionVisibility();
		visibility.controlsSwitchVisible = true;
		setSettings(visibility);
	}
}
