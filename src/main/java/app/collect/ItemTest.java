/*
 * Predicate that answers whether one item of type T passes.
 */
package app.collect;

public interface ItemTest<T> {
    boolean test(T item);
}
