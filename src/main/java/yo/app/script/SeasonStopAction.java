/*
 * Step that calls previous with its stored Deferrer; previous then posts a SeasonDebugAction,
 * continuing BaseScript's start chain.
 */
package yo.app.script;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.deferred.Deferrer;

final class SeasonStopAction implements Function0 {
    private final BaseScript owner;
    private final Deferrer clip;

    SeasonStopAction(BaseScript baseScript, Deferrer deferrer) {
        this.owner = baseScript;
        this.clip = deferrer;
    }

    @Override
    public final Object invoke() {
        return this.owner.previous(this.clip);
    }
}
