package rs.lib.mp.task;


/**
 * Marks the child event dispatched if the retranslated event was dispatched,
 * then finishes the pending async response of the child event.
 */
public final class RetranslateFinishHandler implements rs.lib.mp.Task2 {
    final TaskEvent event;
    final TaskEvent childEvent;


    /**
     * The child event counts as handled only if someone handled the retranslated event; its
     * pending response is released in both cases.
     */
    public void run() {
        if (this.event.isDispatched()) {
            this.childEvent.markDispatched();
        }
        this.childEvent.finishAsyncResponse();
    }

    RetranslateFinishHandler(TaskEvent event, TaskEvent childEvent) {
        this.event = event;
        this.childEvent = childEvent;
    }
}
