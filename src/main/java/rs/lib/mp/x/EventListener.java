/*
 * Callback interface that receives one event of type T.
 */
package rs.lib.mp.x;

public interface EventListener<T> {
    void onEvent(T event);
}
