/*
 * Drives one BackStack through pushes and pops and records the item of every event raised on its
 * changes.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's back history: a repeated top is not pushed twice; each pop announces the new top. */
@RunWith(RobolectricTestRunner.class)
public class BackStackTest {

    @Test
    public void samePlaceTwiceIsOneStepAndPopsAnnounceTheNewTop() {
        BackStack stack = new BackStack();
        List<BackStack.BackStackItem> tops = new ArrayList<>();
        // Every event is cast to PopEvent. The size check below shows that pushes announce nothing
        // here.
        stack.changes.addListener(e -> tops.add(((BackStack.PopEvent) e).item));

        stack.push(new BackStack.BackStackItem("home"));
        stack.push(new BackStack.BackStackItem("paris"));
        stack.push(new BackStack.BackStackItem("paris"));
        assertEquals("paris", stack.peek().name);

        // The stack holds home and paris. The first pop announces home and the second announces
        // null for the empty stack. The third returns false and announces nothing.
        assertTrue(stack.pop());
        assertTrue(stack.pop());
        assertFalse(stack.pop());
        assertTrue(stack.isEmpty());
        assertEquals(2, tops.size());
        assertEquals("home", tops.get(0).name);
        assertNull(tops.get(1));
    }
}
