/*
 * Adapts a one-argument Kotlin function into a Lambda of arity one, forwarding each call and
 * returning Unit whatever the wrapped function returns; Signal.addCallback turns it into a
 * listener.
 */
package app.event;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class FunctionListener extends Lambda implements Function1 {
    final Function1 function;

    FunctionListener(Function1 function) {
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
