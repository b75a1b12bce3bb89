package rs.lib.gl.display;

import app.event.Signal;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.Event;

/**
 * A display container with a size, a layout and a validation pass.
 * <p>
 * Its content is visible while it is visible and on a stage, and its parent container's content
 * is visible; it plays while its content is visible, its own play flag is on (the default) and its
 * parent container plays. Subclasses hear of both through doContentVisible and doContentPlay.
 * invalidate() asks for a validation, which runs once the content is visible, on the display
 * thread or at once through apply(): doLayout, then doValidate.
 */
public class Container extends DisplayObjectContainer {
	public final Signal<Event> onResize = new Signal<>();
	private float myWidth = Float.NaN;
	private float myHeight = Float.NaN;
	private boolean myIsPlay = true;
	private boolean myIsContentVisible = false;
	private boolean myIsContentPlay = false;
	private boolean myIsInvalid = true;
	private boolean myIsValidationPosted = false;
	private boolean myIsValidating = false;

	public Container() {
		super();
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	public void setWidth(float width) {
		setSize(width, myHeight);
	}

	public void setHeight(float height) {
		setSize(myWidth, height);
	}

	public void setSize(float width, float height) {
		if (equal(myWidth, width) && equal(myHeight, height)) return;
		myWidth = width;
		myHeight = height;
		invalidate();
	}

	private static boolean equal(float a, float b) {
		return a == b || (Float.isNaN(a) && Float.isNaN(b));
	}

	public void setBounds(float x, float y, float width, float height) {
		setX(x);
		setY(y);
		setSize(width, height);
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		updateContentPlay();
	}

	public boolean isContentPlay() {
		return myIsContentPlay;
	}

	public boolean isContentVisible() {
		return myIsContentVisible;
	}

	/**
	 * Called with the newly computed content visibility; overrides must call it.
	 */
	protected void setContentVisible(boolean value) {
		if (myIsContentVisible == value) return;
		myIsContentVisible = value;
		doContentVisible(value);
		if (value && myIsInvalid) postValidation();
		updateContentPlay();
		updateChildren();
	}

	protected void doContentVisible(boolean value) {
	}

	protected void doContentPlay(boolean play) {
	}

	protected void doLayout() {
	}

	protected void doValidate() {
	}

	private Container parentContainer() {
		DisplayObjectContainer p = getParent();
		return p instanceof Container ? (Container) p : null;
	}

	private void updateContentVisible() {
		Container p = parentContainer();
		boolean value = isVisible() && getStage() != null && !isDisposed() && (p == null || p.isContentVisible());
		setContentVisible(value);
	}

	private void updateContentPlay() {
		Container p = parentContainer();
		boolean value = myIsPlay && myIsContentVisible && (p == null || p.isContentPlay());
		if (myIsContentPlay == value) return;
		myIsContentPlay = value;
		doContentPlay(value);
		updateChildren();
	}

	private void updateChildren() {
		for (int i = 0; i < getChildren().size(); i++) {
			DisplayObject child = getChildAt(i);
			if (child instanceof Container) {
				Container c = (Container) child;
				c.updateContentVisible();
				c.updateContentPlay();
			}
		}
	}

	@Override
	public void setVisible(boolean value) {
		super.setVisible(value);
		updateContentVisible();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		updateContentVisible();
	}

	@Override
	protected void doStageRemoved() {
		setContentVisible(false);
		super.doStageRemoved();
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		updateContentVisible();
		updateContentPlay();
	}

	public boolean isInvalid() {
		return myIsInvalid;
	}

	/**
	 * Asks for a validation; it runs on the display thread once the content is visible.
	 */
	public void invalidate() {
		myIsInvalid = true;
		if (myIsContentVisible) postValidation();
	}

	private void postValidation() {
		if (myIsValidationPosted) return;
		myIsValidationPosted = true;
		getThreadController().post(() -> {
			myIsValidationPosted = false;
			if (!isDisposed()) apply();
			return null;
		});
	}

	/**
	 * Validates now if a validation is pending and the content is visible.
	 */
	public void apply() {
		if (!myIsInvalid || !myIsContentVisible || myIsValidating) return;
		validate();
	}

	public void validate() {
		myIsValidating = true;
		try {
			myIsInvalid = false;
			doLayout();
			doValidate();
		} finally {
			myIsValidating = false;
		}
	}

	@Override
	public void dispose() {
		setContentVisible(false);
		super.dispose();
	}
}
