/*
 * Lays out the header bar: optional background content stretched to full size, a row of buttons
 * packed against the end edge, and a title control filling the space left before them. Layout
 * mirrors for right-to-left locales. The constructor adds two transparent buttons, and setContent
 * and setTitle add the rest. doLayout positions the children, and doSetInteractive passes the
 * interactive flag on to the buttons.
 */
package yo.app.header;

import rs.lib.gl.button.Button2;
import rs.lib.gl.button.Control;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;
import app.core.DebugLog;
import app.core.DeviceProfile;
import yo.app.AppController;

public class HeaderView extends Control {
	private DisplayObject content;
	public FontSpec skin;
	public float rightInset = 0;
	public int buttonSize;
	private Control titleView;
	private Button2 endButton;
	public Button2 firstButton;
	public Button2 secondButton;
	public Button2[] buttons;

	public HeaderView(AppController app) {
		super();
		// Button size scales with the display: at scale 2 it is 96 on phones and 140 on tablets.
		float vectorScale = app.getStageView().getRootView().getDisplayController().scale;
		this.buttonSize = (int)(48 * vectorScale);
		if (DeviceProfile.isTablet) {
			this.buttonSize = (int)(70 * vectorScale);
		}
		Button2 button1 = this.firstButton = new Button2();
		button1.name = "yo-transparent-button";
		addChild(button1);
		
		Button2 button2 = this.secondButton = new Button2();
		button2.name = "yo-transparent-button";
		addChild(button2);
		this.buttons = new Button2[]{button1, button2};
	}
	
	/**
	 * Replaces any earlier content and inserts the new content at child index 0, before the
	 * buttons and title.
	 */
	public void setContent(DisplayObject value) {
		if (this.content != null) {
			removeChild(this.content);
		}
		this.content = value;
		addChildAt(value, 0);
		invalidate();
	}
	
	@Override
	protected void doInit() {
	}
	
	/**
	 * Only the first title is kept; later calls log and return.
	 */
	public void setTitle(Control value) {
		if (titleView != null) {
			DebugLog.logSevere("title is already added");
			return;
		}
		titleView = value;
		addChild(value);
		
		invalidate();
	}
	
	@Override
	protected void doLayout() {
		// Layout needs the stage for its scale, so it does nothing before the view is on stage.
		if (getStage() == null) return;
		boolean dirX = LocaleStrings.isRtl;
		float scale = getStage().getDisplayController().scale;
		float ro = dirX ? -1 : 1;
		DisplayObject content = this.content;
		if (content != null) {
			content.setX(0);
			content.setY(0);
			DisplayUtil.setObjectSize(this.content, getWidth(), getHeight());
		}

		int right = (int)(dirX ? (getWidth() - rightInset) : Math.floor(rightInset));
		
		Button2 endButton = this.endButton;
		if (endButton != null && endButton.isVisible()) {
			endButton.validate();
			endButton.setHeight(getHeight());
			endButton.setX(right);
			endButton.setY((float)Math.floor(getHeight() / 2 - endButton.getHeight() / 2));
			int buttonSpace = (int)endButton.getWidth();
		}

		int startSpace;
		if (dirX) {
			startSpace = (int)getWidth();
		}
		else {
			startSpace = 0;
		}

		int left = (int)(dirX ? 0 : getWidth());
		// 10 * 0 * scale is always 0, so the buttons sit edge to edge.
		int buttonGap = (int)(10 * 0 * scale);
		int n = this.buttons.length;

		// Buttons are walked from last to first and packed from the end edge. Example: width 400
		// with two visible 48-wide buttons. Left-to-right puts secondButton at 352 and firstButton
		// at 304, and left ends at 304. Right-to-left puts secondButton at 0 and firstButton at
		// 48, and left ends at 96.
		for (int i = 0; i < n; i++) {
			Button2 button = this.buttons[n - 1 - i];
			if (button == null || !button.isVisible()) continue;
			button.validate();
			button.setHeight(getHeight());
			
			if (!dirX) {
				left -= button.getWidth();
			}
			button.setX(left);
			if (dirX) {
				left += button.getWidth();
			}
			left -= buttonGap * ro;
			button.setY(0);
		}
		
		if (this.titleView != null) {
			Control titleView = this.titleView;
			titleView.validate();
			// The title gets the gap between the start edge and the buttons: 304 in both examples
			// (|304 − 0| and |96 − 400|), placed at 0 or at 96. It is validated again after
			// resizing so the vertical centring uses its new height.
			int titleSpace = (int)Math.abs((float)(left - startSpace));
			titleView.setWidth(titleSpace);
			titleView.setHeight(getHeight());
			titleView.validate();
			titleView.setX(dirX ? left : startSpace);
			titleView.setY((float)Math.floor(getHeight() / 2 - titleView.getHeight() / 2));
		}
	}
	
	@Override
	protected void doSetInteractive(boolean b) {
		super.setInteractive(b);
		DisplayObject displayObject = this.endButton;
		if (displayObject != null) {
			displayObject.setInteractive(b);
		}
		int n = this.buttons.length;

		for (int i = 0; i < n; i++) {
			this.buttons[i].setInteractive(b);
		}
	}
}
