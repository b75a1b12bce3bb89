package yo.widget.inspector;

import yo.widget.WidgetProvider;

/**
 * Provider for widget kind 4, the inspector.
 */
public class InspectorWidgetProvider extends WidgetProvider {
    public InspectorWidgetProvider() {
        super(4);
    }
}
