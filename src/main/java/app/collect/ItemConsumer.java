/*
 * Callback that receives one object of type T and returns nothing.
 */
package app.collect;

public interface ItemConsumer<T> {
    public void accept(T object);
}
