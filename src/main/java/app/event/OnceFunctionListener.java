/*
 * The same forwarding adapter as FunctionListener, used by Signal.addOnceCallback; the run-once
 * behavior comes from Signal's once set, not from this class.
 */
package app.event;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class OnceFunctionListener extends Lambda implements Function1 {
    final Function1 function;

    OnceFunctionListener(Function1 function) {
        super(1);
        this.function = function;
    }

    public final void invokeFunction(Object value) {
        function.invoke(value);
    }

    @Override
    public Object invoke(Object value) {
        invokeFunction(value);
        return Unit.INSTANCE;
    }
}
