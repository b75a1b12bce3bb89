package rs.lib.mp.task;

/**
 * Forwards the result of a retranslated error event to the callback of the child event.
 */
public final class RetryCallbackForwarder implements TaskEvent.Callback2 {
    final TaskEvent event;


    /**
     * The child event must carry a callback; forwarding without one throws.
     */
    public void onResult(boolean cancel, boolean retryAfterError) {
        TaskEvent.Callback2 callback = this.event.getCallback();
        if (callback == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            callback.onResult(cancel, retryAfterError);
        }
    }

    RetryCallbackForwarder(TaskEvent event) {
        this.event = event;
    }
}
