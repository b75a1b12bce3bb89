package yo.widget.clock;

import yo.widget.WidgetProvider;

/**
 * Provider for widget kind 6, the small clock.
 */
public class ClockSmallWidgetProvider extends WidgetProvider {
    public ClockSmallWidgetProvider() {
        super(6);
    }
}
