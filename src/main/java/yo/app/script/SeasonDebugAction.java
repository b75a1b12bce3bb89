/*
 * Step in BaseScript's start chain that calls next with the stored Deferrer; next then posts a
 * SeasonStartAction on that same Deferrer.
 */
package yo.app.script;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.deferred.Deferrer;

final class SeasonDebugAction implements Function0 {
    private final BaseScript owner;
    private final Deferrer clip;

    SeasonDebugAction(BaseScript baseScript, Deferrer deferrer) {
        this.owner = baseScript;
        this.clip = deferrer;
    }

    @Override
    public final Object invoke() {
        return this.owner.next(this.clip);
    }
}
