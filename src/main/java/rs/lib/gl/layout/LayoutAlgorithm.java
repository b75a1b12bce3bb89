/*
 * Contract for placing a list of display objects, optionally filling a caller-supplied result.
 */
package rs.lib.gl.layout;

import rs.lib.mp.display.DisplayObject;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public interface LayoutAlgorithm {
	LayoutResult layout (ArrayList<DisplayObject> list, LayoutParams params, LayoutResult result);
}
