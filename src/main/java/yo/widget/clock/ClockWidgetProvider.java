package yo.widget.clock;

import yo.widget.WidgetProvider;

/**
 * Provider for widget kind 5, the clock.
 */
public class ClockWidgetProvider extends WidgetProvider {
    public ClockWidgetProvider() {
        super(5);
    }
}
