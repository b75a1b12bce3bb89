/*
 * Step posted by BaseScript.doStart that calls finish2, which requests an apply and then posts a
 * SeasonStopAction on the same Deferrer.
 */
package yo.app.script;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.deferred.Deferrer;

final class SeasonFinishAction implements Function0 {
    private final BaseScript owner;
    private final Deferrer clip;

    SeasonFinishAction(BaseScript baseScript, Deferrer deferrer) {
        this.owner = baseScript;
        this.clip = deferrer;
    }

    @Override
    public final Object invoke() {
        return this.owner.finish2(this.clip);
    }
}
