package rs.lib.gl.actor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

/**
 * Orders children by depth as Dob.updateZOrder does: a larger z lies farther away and is drawn
 * first. Children without a depth (NaN pseudoZ) keep their places; equal depths keep their order.
 */
public final class ChildDepthSorter {
    private ChildDepthSorter() {
    }

    public static void sortChildrenByPseudoZ(DisplayObjectContainer container) {
        ArrayList<DisplayObject> children = container.getChildren();
        ArrayList<Integer> slots = new ArrayList<>();
        ArrayList<DisplayObject> sorted = new ArrayList<>();
        for (int i = 0; i < children.size(); i++) {
            DisplayObject child = children.get(i);
            if (!Float.isNaN(Dob.getDobZ(child))) {
                slots.add(i);
                sorted.add(child);
            }
        }
        Collections.sort(sorted, new Comparator<DisplayObject>() {
            @Override
            public int compare(DisplayObject a, DisplayObject b) {
                return Float.compare(Dob.getDobZ(b), Dob.getDobZ(a));
            }
        });
        // reordering within one parent changes nothing but the list order
        for (int i = 0; i < slots.size(); i++) {
            children.set(slots.get(i), sorted.get(i));
        }
    }
}
