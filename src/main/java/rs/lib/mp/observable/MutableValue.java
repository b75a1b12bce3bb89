/*
 * Observable holder that keeps a current value and dispatches each newly set value through the
 * inherited Signal.
 */
package rs.lib.mp.observable;

import app.event.Signal;

public final class MutableValue<T> extends Signal<T> {
    private T current = null;

    public final T getCurrent() {
        return this.current;
    }

    public final void setCurrent(T value) {
        // The value is stored before dispatch, so getCurrent already returns it during dispatch;
        // the constructor stores the initial value without dispatching it.
        this.current = value;
        this.dispatch(value);
    }

    public MutableValue(T initial) {
        super(false, 1, null);
        this.current = initial;
    }

}
