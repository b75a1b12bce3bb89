/*
 * Widget provider for widget kind 2, the same number NanoWidgetConfigurationActivity passes.
 */
package yo.widget.small;

import yo.widget.WidgetProvider;

public class NanoWidgetProvider extends WidgetProvider {
    public NanoWidgetProvider() {
        super(2);
    }
}
