/*
 * Tests Dob in two ways: how it switches between scripts, and how changing its world depth
 * reorders it among its siblings. setUp initializes the static SystemContext only when no earlier
 * test has done so. actor builds a Dob over a fresh container and sets its world z.
 */
package rs.lib.gl.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import app.core.script.Script;
import rs.lib.mp.display.DisplayObjectContainer;

@RunWith(RobolectricTestRunner.class)
public class DobTest {
    @Before
    public void setUp() {
        if (SystemContext.getInstance() == null) {
            SystemContext.initialize(RuntimeEnvironment.getApplication());
        }
    }

    /**
     * An empty Script subclass is enough to watch a script start, get cancelled and finish.
     */
    static final class Walk extends Script {
    }

    static Dob actor(float z) {
        Dob dob = new Dob(new DisplayObjectContainer());
        dob.setWorldZ(z);
        return dob;
    }

    @Test
    public void aSmoothScriptWaitsForAControlPointWhileAPlainOneReplacesAtOnce() {
        Dob dob = actor(0f);
        Walk first = new Walk();
        Walk second = new Walk();
        Walk third = new Walk();
        dob.runScript(first);
        // A smooth run does not replace the current script at once; the new one waits.
        dob.runScriptSmooth(second);
        assertSame(first, dob.script);
        // At the control point the waiting script takes over and the old one is cancelled.
        dob.controlPoint();
        assertTrue(first.isCancelled());
        assertSame(second, dob.script);
        assertTrue(second.isRunning());

        // A plain run replaces the current script immediately, even one that came in smoothly.
        dob.runScript(third);
        assertFalse(second.isRunning());
        assertSame(third, dob.script);
        // a finished script lets the one waiting for it start
        Walk fourth = new Walk();
        dob.runScriptSmooth(fourth);
        // Finishing the current script starts the waiting smooth one without a control point.
        third.finish();
        assertSame(fourth, dob.script);
    }

    @Test
    public void actorsMovedInDepthAreDrawnFarthestFirst() {
        DisplayObjectContainer street = new DisplayObjectContainer();
        Dob near = actor(10f);
        Dob far = actor(50f);
        Dob walker = actor(30f);
        street.addChild(near);
        street.addChild(far);
        street.addChild(walker);
        // Larger world z is drawn first: far (50) goes to index 0, walker (30) to 1, near (10) to
        // 2.
        ChildDepthSorter.sortChildrenByPseudoZ(street);
        assertEquals(0, street.getChildren().indexOf(far));
        assertEquals(2, street.getChildren().indexOf(near));

        // With z-order updates on, each setWorldZ re-sorts the walker: at 5 it is nearest and
        // moves last, at 60 it is farthest and moves first.
        walker.setZOrderUpdateEnabled(true);
        walker.setWorldZ(5f);
        assertEquals(2, street.getChildren().indexOf(walker));
        walker.setWorldZ(60f);
        assertEquals(0, street.getChildren().indexOf(walker));
    }
}
