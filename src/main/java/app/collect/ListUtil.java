/*
 * Linear-scan helpers over a List that pass each element to a reusable callback object by writing
 * its public fields before calling it, rather than passing the element as an argument. After a
 * scan, the callback's field still holds the last element visited.
 */
package app.collect;

import java.util.List;

public class ListUtil {
    /**
     * Returns the first element for which matches() is true, or null when none does; a matching
     * null element looks the same as no match.
     */
    public static <T> T find(List<T> list, ListMatcher<T> matcher) {
        int n = list.size();
        for (int i = 0; i < n; ++i) {
            matcher.current = list.get(i);
            if (matcher.matches()) {
                return matcher.current;
            }
        }
        return null;
    }

    public static final <T> int indexOf(List<T> list, ListMatcher<T> matcher) {
        int n = list.size();
        for (int i = 0; i < n; ++i) {
            matcher.current = list.get(i);
            if (matcher.matches()) {
                return i;
            }
        }
        return -1;

    }

    public static final <T> void forEach(List<T> list, IndexedItem<T> runnable) {
        int n = list.size();
        for (int i = 0; i < n; ++i) {
            runnable.item = list.get(i);
            runnable.index = i;
            runnable.run();
        }
    }

    public static abstract class IndexedItem<E> implements Runnable {
        public E item;

        public E getItem() {
            return item;
        }
        public int index = -1;
    }

    public static abstract class ListMatcher<E> {
        public E current;

        public E getCurrent() {
            return current;
        }

        protected abstract boolean matches();
    }
}
