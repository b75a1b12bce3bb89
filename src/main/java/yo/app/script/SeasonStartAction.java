/*
 * Step that calls skip with its stored Deferrer; skip posts a PlayAction, the final step, which
 * resumes play.
 */
package yo.app.script;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.deferred.Deferrer;

final class SeasonStartAction implements Function0 {
    private final BaseScript owner;
    private final Deferrer clip;

    SeasonStartAction(BaseScript baseScript, Deferrer deferrer) {
        this.owner = baseScript;
        this.clip = deferrer;
    }

    @Override
    public final Object invoke() {
        return this.owner.skip(this.clip);
    }
}
