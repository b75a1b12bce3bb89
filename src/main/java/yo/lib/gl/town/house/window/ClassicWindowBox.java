package yo.lib.gl.town.house.window;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

/**
 * The curtains of a classic window, in a colour of their own; they show against the lit window.
 */
public class ClassicWindowBox {
	private static final int[] CURTAIN_COLORS = {0xf0e0c0, 0xe0a0a0, 0xa0c0e0, 0xc0e0a0, 0xf0f0f0};

	private final SimpleWindow myWindow;
	private final int myCurtainColor;

	public ClassicWindowBox(SimpleWindow window) {
		myWindow = window;
		myCurtainColor = RandomUtil.pickInt(CURTAIN_COLORS);
		window.box = this;
	}

	void update(boolean lightOn) {
		DisplayObject dob = myWindow.getDob();
		if (!(dob instanceof DisplayObjectContainer)) return;
		DisplayObject curtains = ((DisplayObjectContainer) dob).getChildByNameOrNull("curtains");
		if (curtains == null) return;
		curtains.setColorLight(myCurtainColor);
		curtains.setAlpha(lightOn ? 1 : 0.6f);
	}
}
