package yo.app.script;

import kotlin.jvm.functions.Function0;

/**
 * Callback that starts playback of its owning script when the deferrer runs it.
 */
final class PlayAction implements Function0 {
    private final BaseScript owner;

    PlayAction(BaseScript baseScript) {
        this.owner = baseScript;
    }

    @Override
    public final Object invoke() {
        return this.owner.play();
    }
}
