/*
 * Tests for Signal that record each value a listener hears in a list and compare it with the
 * expected order. They cover a once listener that stops after one dispatch, and listeners removed
 * or added by another listener while a dispatch runs. They also cover removeAll called from inside
 * a dispatch, and a listener that is removed and then added again.
 */
package app.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import rs.lib.mp.x.EventListener;

public class SignalTest {

    @Test
    public void onceListenerHearsOnlyTheFirstDispatch() {
        Signal<String> signal = new Signal<>();
        List<String> heard = new ArrayList<>();
        // heard::add takes each dispatched value, so the list shows both which dispatches reached
        // the listener and their order.
        signal.addOnceListener(heard::add);
        signal.dispatch("a");
        signal.dispatch("b");
        assertEquals(List.of("a"), heard);
    }

    /** A listener removed by an earlier one in the same pass is not called; one added is called from the next pass. */
    @Test
    public void listenersChangedDuringDispatchTakeEffectSafely() {
        Signal<String> signal = new Signal<>();
        List<String> heard = new ArrayList<>();
        EventListener<String> second = e -> heard.add("second " + e);
        EventListener<String> late = e -> heard.add("late " + e);
        signal.addListener(e -> {
            heard.add("first " + e);
            // The first listener removes second before second's turn in pass 1, so "second 1"
            // never appears.
            signal.removeListener(second);
            // late is added during pass 1 but is first called in pass 2; the hasListener guard
            // stops pass 2 from adding it a second time, so "late 2" appears exactly once.
            if (!signal.hasListener(late)) signal.addListener(late);
        });
        signal.addListener(second);
        signal.dispatch("1");
        signal.dispatch("2");
        // Pass 1 gives "first 1" only. Pass 2 gives "first 2", then "late 2", and second is
        // already gone.
        assertEquals(List.of("first 1", "first 2", "late 2"), heard);
    }

    /** A listener that removes all listeners mid-dispatch ends that pass safely; nobody hears the next one. */
    @Test
    public void removeAllDuringDispatchTakesEffectAfterIt() {
        Signal<String> signal = new Signal<>();
        List<String> heard = new ArrayList<>();
        signal.addListener(e -> {
            heard.add("first " + e);
            // This clears the second listener before it runs in pass 1, and both listeners are
            // gone for pass 2.
            signal.removeAll();
        });
        signal.addListener(e -> heard.add("second " + e));
        signal.dispatch("1");
        signal.dispatch("2");
        assertEquals(List.of("first 1"), heard);
        assertEquals(false, signal.hasListeners());
    }

    @Test
    public void removedListenerIsNotCalledAndCanBeAddedAgain() {
        Signal<Integer> signal = new Signal<>(false, 1, null);
        List<Integer> heard = new ArrayList<>();
        EventListener<Integer> listener = heard::add;
        signal.addListener(listener);
        // With no listener left, dispatch(1) adds nothing, so only 2 is heard after the listener
        // is added back.
        signal.removeListener(listener);
        signal.dispatch(1);
        signal.addListener(listener);
        signal.dispatch(2);
        assertEquals(List.of(2), heard);
        assertEquals(true, signal.hasListeners());
        signal.removeAll();
        assertEquals(false, signal.hasListeners());
    }
}
