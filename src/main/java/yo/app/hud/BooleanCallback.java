package yo.app.hud;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import yo.host.options.InspectorOptions;

/**
 * Queued when a pressed morph ends: stores whether the inspector was left open.
 */
final class BooleanCallback implements Function0<Unit> {
    private final boolean open;

    BooleanCallback(boolean open) {
        this.open = open;
    }

    @Override
    public Unit invoke() {
        InspectorOptions.setInspectorVisible(open);
        return null;
    }
}
