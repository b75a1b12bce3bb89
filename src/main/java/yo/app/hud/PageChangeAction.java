package yo.app.hud;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import yo.host.options.InspectorOptions;

/**
 * Queued when the inspector's page changes: marks in the options that the user has turned a page.
 */
final class PageChangeAction implements Function0<Unit> {
    static final PageChangeAction instance = new PageChangeAction();

    @Override
    public Unit invoke() {
        InspectorOptions.markPageChanged();
        return null;
    }
}
