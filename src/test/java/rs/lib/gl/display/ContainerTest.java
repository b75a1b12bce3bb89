/*
 * Tests display containers on a GL stage: a Container with a HorizontalLayout placing its children
 * and sizing itself, DisplayUtil helpers for bounds, paths and nesting, addChildAt at the end of
 * the list, and focus inside Control subtrees. Each test runs its body on a GlThread. themedStage
 * gives the stage's UI manager a ControlTheme whose dispose step does nothing, and quad makes a
 * ColoredQuad of a given size.
 */
package rs.lib.gl.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.gl.ColoredQuad;
import app.gl.GlStage;
import app.gl.GlThread;
import rs.lib.gl.button.Control;
import rs.lib.gl.button.ControlTheme;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rect2;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = app.gl.ShadowGles20.class)
public class ContainerTest {
    static GlStage themedStage(GlThread gl) {
        GlStage stage = gl.stage();
        // The theme is set before any Container or Control is added to the stage.
        stage.getUiManager().setTheme(new ControlTheme() {
            @Override
            protected void doDispose() {
            }
        });
        return stage;
    }

    static ColoredQuad quad(float width, float height) {
        ColoredQuad quad = new ColoredQuad();
        quad.setSize(width, height);
        return quad;
    }

    @Test
    public void aContainerLaysOutItsChildrenAndTakesTheirSizeUnlessGivenOne() {
        GlThread gl = new GlThread(800, 600);
        gl.run(() -> {
            HorizontalLayout layout = new HorizontalLayout();
            layout.setSpacing(5f);
            layout.setPadding(2f);
            Container row = new Container(layout);
            ColoredQuad a = quad(10f, 10f);
            ColoredQuad b = quad(20f, 30f);
            row.addChild(a);
            row.addChild(b);
            themedStage(gl).addChild(row);
            row.setClipToBounds(true);
            // validate runs the layout: a sits at padding 2 and b at 2 + 10 + 5 = 17; the width is
            // 2 + 10 + 5 + 20 + 2 = 39, and the height is the taller child, 30, plus 2 on each
            // side, 34.
            row.validate();
            assertEquals(2f, a.getX(), 0f);
            assertEquals(17f, b.getX(), 0f);
            assertEquals(2f + 10f + 5f + 20f + 2f, row.getWidth(), 0f);
            assertEquals(34f, row.getHeight(), 0f);
            Rect2 clip = row.getMyClipRect();
            // With clipping on, the clip rectangle follows the laid-out width.
            assertEquals(row.getWidth(), clip.getWidth(), 0f);

            // a new spacing lays the row out again
            layout.setSpacing(0f);
            row.validate();
            // With spacing 0, b moves to 2 + 10 = 12.
            assertEquals(12f, b.getX(), 0f);

            // An explicit width overrides the width taken from the children.
            row.setWidth(100f);
            row.validate();
            assertEquals(100f, row.getWidth(), 0f);
            return null;
        });
    }

    @Test
    public void boundsPathsAndNestingFollowTheDisplayTree() {
        GlThread gl = new GlThread(800, 600);
        gl.run(() -> {
            DisplayObjectContainer house = new DisplayObjectContainer();
            DisplayObjectContainer door = new DisplayObjectContainer();
            door.name = "door";
            ColoredQuad knob = quad(4f, 6f);
            knob.name = "knob";
            knob.setX(10f);
            knob.setScaleX(2f);
            door.addChild(knob);
            house.addChild(door);
            house.setX(300f);
            house.setScaleX(3f);

            // The knob is 4 wide with scale 2, so 8 inside door, and the house's scale 3 makes
            // that 24; the x offsets do not add to the width.
            assertEquals(24f, DisplayUtil.getObjectWidth(house), 0.001f);
            // Paths are child names joined by slashes, and a name that is not found gives null.
            assertSame(knob, DisplayUtil.findByPath(house, "door/knob"));
            assertNull(DisplayUtil.findByPath(house, "door/bell"));

            assertTrue(DisplayUtil.isDescendantOf(knob, house));
            assertFalse(DisplayUtil.isDescendantOf(house, knob));
            // Nesting with false takes door out of house.
            DisplayUtil.nest(house, door, false);
            assertNull(door.parent);
            // Nesting with true twice still leaves door in house only once.
            DisplayUtil.nest(house, door, true);
            DisplayUtil.nest(house, door, true);
            assertEquals(1, house.getChildren().size());
            return null;
        });
    }

    @Test
    public void movingAChildToTheIndexOfTheChildCountPutsItLast() {
        GlThread gl = new GlThread(800, 600);
        gl.run(() -> {
            DisplayObjectContainer row = new DisplayObjectContainer();
            ColoredQuad a = quad(1f, 1f);
            ColoredQuad b = quad(1f, 1f);
            ColoredQuad c = quad(1f, 1f);
            row.addChild(a);
            row.addChild(b);
            row.addChild(c);
            // Index 3 equals the child count, so a moves to the end, after b and c.
            row.addChildAt(a, 3);
            assertEquals(Arrays.asList(b, c, a), row.getChildren());
            return null;
        });
    }

    @Test
    public void focusIsPartOfAControlWhenItLiesInTheControlsSubtree() {
        GlThread gl = new GlThread(800, 600);
        gl.run(() -> {
            GlStage stage = themedStage(gl);
            Control panel = new Control();
            Control inside = new Control();
            Control outside = new Control();
            panel.addChild(inside);
            stage.addChild(panel);
            stage.addChild(outside);
            // Focus on inside counts for inside and for panel, which contains it, but not for
            // outside, a sibling of panel.
            inside.setFocused(true);
            assertTrue(panel.isFocusPartOfMe());
            assertTrue(inside.isFocusPartOfMe());
            assertFalse(outside.isFocusPartOfMe());
            return null;
        });
    }
}
