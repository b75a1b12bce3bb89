/*
 * Holds a value and dispatches it to listeners on every set, even when the value is unchanged.
 */
package app.event;

public final class ObservableProperty<T> extends Signal<T> {
    private T value;

    public final T getValue() {
        return this.value;
    }

    public final void setValue(T value) {
        this.value = value;
        dispatch(value);
    }

    public ObservableProperty(T value) {
        this.value = value;
    }
}
