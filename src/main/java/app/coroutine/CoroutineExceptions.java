/*
 * Supplies one shared coroutine exception handler that logs any uncaught coroutine failure through
 * Log2 and then rethrows it wrapped in a RuntimeException.
 */
package app.coroutine;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import rs.lib.mp.Log2;

public final class CoroutineExceptions {
    public static final CoroutineExceptions INSTANCE = new CoroutineExceptions();
    /**
     * Built under CoroutineExceptionHandler.Key so it can be added to a coroutine context as its
     * exception handler element.
     */
    public static final CoroutineExceptionHandler exceptionHandler = new RethrowingHandler(CoroutineExceptionHandler.Key);

    // Logs the exception, then rethrows it wrapped in a RuntimeException
    private static final class RethrowingHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
        RethrowingHandler(CoroutineContext.Key<?> key) {
            super(key);
        }

        @Override // kotlinx.coroutines.CoroutineExceptionHandler
        public void handleException(CoroutineContext context, Throwable throwable) {
            Log2.logException(throwable);
            // The wrapper keeps the original throwable as its cause.
            throw new RuntimeException(throwable);
        }
    }

    private CoroutineExceptions() {
    }
}
