/*
 * Stacks a background and a foreground display object in one pressable container. Press state goes
 * to whichever layer supports it, and each layout stretches both layers to the container's own
 * size.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.gl.display.Container;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.button.Pressable;
import rs.lib.mp.display.DisplayObject;

/**
 * Tile skin container.
 * Size is set externally.
 */
public class DayTileSkin extends Container implements Pressable {
	private DisplayObject myFront;
	private DisplayObject myBack;

	public DayTileSkin(DisplayObject front, DisplayObject background) {
		myFront = front;
		myBack = background;
		// The back is added first so the front draws above it.
		addChild(myBack);
		addChild(myFront);
	}

	@Override
	public void setPressed(boolean isPressed) {
		if(myFront instanceof Pressable) {
			((Pressable)myFront).setPressed(isPressed);
		}
		if(myBack instanceof Pressable) {
			((Pressable)myBack).setPressed(isPressed);
		}
	}

	@Override
	protected void doLayout() {
		DisplayUtil u = DisplayUtil.INSTANCE;
		u.setObjectSize(myBack, getWidth(), getHeight());
		u.setObjectSize(myFront, getWidth(), getHeight());
	}
}
