/*
 * A Kotlin no-argument callback that calls update on the given ActivityController with its fixed
 * flag and returns null.
 */
package yo.activity;

import kotlin.jvm.functions.Function0;

public final class FlagCallback implements Function0 {

    public final ActivityController target;

    public final boolean flag;

    public FlagCallback(ActivityController target, boolean flag) {
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        this.target.update(this.flag);
        return null;
    }
}
