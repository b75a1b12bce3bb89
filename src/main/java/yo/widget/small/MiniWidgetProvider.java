/*
 * Widget provider for widget kind 1, the same number MiniWidgetConfigurationActivity passes.
 */
package yo.widget.small;

import yo.widget.WidgetProvider;

public class MiniWidgetProvider extends WidgetProvider {
    public MiniWidgetProvider() {
        super(1);
    }
}
