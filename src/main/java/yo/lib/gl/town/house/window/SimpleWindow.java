package yo.lib.gl.town.house.window;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.town.house.Room;

/**
 * A window that glows while its room's light is on and takes the house's light otherwise. A window
 * drawn as a container may hold a "frame" and a "glass"; only the glass glows.
 */
public class SimpleWindow extends Window {
	public ClassicWindowBox box;

	public SimpleWindow(Room room, String name) {
		super(room, name);
	}

	@Override
	public void attach() {
		super.attach();
		if (myCt != null) doUpdateLight();
	}

	@Override
	protected void doUpdateLight() {
		if (myDob == null) return;
		boolean on = myRoom.light.on;
		DisplayObject glass = myDob;
		if (myDob instanceof DisplayObjectContainer) {
			DisplayObjectContainer c = (DisplayObjectContainer) myDob;
			DisplayObject g = c.getChildByNameOrNull("glass");
			if (g != null) {
				glass = g;
				DisplayObject frame = c.getChildByNameOrNull("frame");
				if (frame != null) frame.setColorTransform(myCt);
			}
		}
		glass.setColorTransform(on ? myAirCt : myCt);
		if (box != null) box.update(on);
	}
}
