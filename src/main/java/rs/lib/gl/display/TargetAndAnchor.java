/*
 * Inserts a display object into a target container, placed just before an anchor child when that
 * anchor is present.
 */
package rs.lib.gl.display;

import app.core.DebugLog;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class TargetAndAnchor {
	public DisplayObjectContainer target;
	public DisplayObject anchor;
	
	public TargetAndAnchor() {
		this(null, null);
	}
	
	public void addToTarget(DisplayObject screen) {
		if (target == null) {
			DebugLog.logSevere("TargetAndAnchor.add(), target missing");
			return;
		}
		
		// -1 means no anchor position, append at the end
		int index = -1;
		if (anchor != null) {
			// indexOf gives the anchor's current slot, so addChildAt puts the new object at that
			// slot, before the anchor. An anchor that is not a child yields -1 and the object is
			// appended.
			index = target.getChildren().indexOf(anchor);
		}
		if (index == -1) {
			target.addChild(screen);
		} else {
			target.addChildAt(screen, index);
		}	
	}
	
	
	public TargetAndAnchor(DisplayObjectContainer _target, DisplayObject _anchor) {
		target = _target;
		anchor = _anchor;
	}
}
