/*
 * Holds an inspector's full view and a compact temperature indicator and shows one of them as the
 * current view over a HighlightOverlay skin. Touch motion drives a press highlight, and a release
 * on the view fires onAction. setOpen swaps views at once. A morph runs startManualMorph, repeated
 * setMorphingPhase calls and finishManualMorph, animating the skin rectangle, both view alphas
 * and, on the first page, the temperature text. Idle layout right-aligns the view against the
 * stage gap, or spans the width when open on a phone.
 */
package yo.lib.gl.ui.inspector;

import android.view.MotionEvent;

import app.animation.property.FloatPropertyTween;
import app.animation.property.PointAnimator;
import app.animation.property.RectAnimator;
import app.core.DeviceProfile;
import app.event.Signal;

import rs.lib.gl.display.Container;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.button.Control;
import rs.lib.gl.button.HighlightOverlay;
import rs.lib.gl.button.IndexHolder;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.ui.TemperatureIndicator;

public class InspectorFolder extends Control {
    public HighlightOverlay skin;
    public Signal onAction = new Signal();
    public Signal onOpenStateChange = new Signal();
    /**
     * While morphing, doLayout leaves view and skin positions to the animators; idle lets it place
     * them.
     */
    private static int STATE_IDLE = 1;
    private static int STATE_MORPHING = 2;
    /**
     * Relayouts when the current view resizes, except for resizes made during this folder's own
     * doLayout, which raises myIsLayingOut around its work.
     */
    private EventListener<Event> onResizeView = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            if (!myIsLayingOut) {
                invalidate();
            }
        }
    };
    /**
     * Routes motion to the press handlers and marks every event handled, including ones that are
     * not down, move or up.
     */
    private EventListener<Event> handleMotion = ((Event event) -> {
        RsEvent e = (RsEvent)event;
        if (e.isDown()) {
            this.onTouchBegan(e);
        } else if (e.isMove()) {
            this.onTouchMove(e);
        } else if (e.isUp()) {
            this.onTouchEnd(e);
        }

        e.isHandled = true;
    });
    private EventListener<Event> onConflictChange = ((Event event) -> {
        this.reflectHudConflict();
    });
    private boolean myIsOpen = false;
    private int myState;
    /**
     * Set by an unconsumed touch-down and cleared on release or cancelPress; the skin shows it
     * only while the touch also hits.
     */
    private boolean myIsPressed;
    private Inspector myFullView;
    private TemperatureIndicator myMiniView;
    private FloatPropertyTween myFullAlphaTransition;
    private FloatPropertyTween myMiniAlphaTransition;
    private RectAnimator mySkinRectangleTransition;
    private PointAnimator myTemperatureTransition;
    private int myStageHorizontalGap;
    private Control myView;
    private boolean myIsLayingOut;
    /**
     * Original parent of the full view's temperature text while that text is moved into this
     * folder for a morph; onMorphFinish puts it back there.
     */
    private Control myFullTxtParent;
    private Point2 myTempPoint;
    private IndexHolder myHudReadConflict;
    private boolean myWasRotated;

    public InspectorFolder(Inspector fullView, TemperatureIndicator miniView) {
        this.myState = STATE_IDLE;
        this.myIsPressed = false;
        this.myIsLayingOut = false;
        this.myTempPoint = new Point2();
        this.myWasRotated = false;
        this.myFullView = fullView;
        this.myMiniView = miniView;
        // Both tweens run from alpha 0 to 1; setMorphingPhase maps the phase onto narrow windows
        // of each.
        this.myFullAlphaTransition = new FloatPropertyTween(this.myFullView, "alpha");
        this.myFullAlphaTransition.setStart(0.0F);
        this.myFullAlphaTransition.setEnd(1.0F);
        this.myMiniAlphaTransition = new FloatPropertyTween(this.myMiniView, "alpha");
        this.myMiniAlphaTransition.setStart(0.0F);
        this.myMiniAlphaTransition.setEnd(1.0F);
        this.setInteractive(true);
    }

    /**
     * The temperature text travels between views only on the full view's first page; on later
     * pages no text animator is used.
     */
    private boolean isInstantTemperatureMotion() {
        return this.myFullView.getSelectedPageIndex() > 0;
    }

    /**
     * Returns a borrowed temperature text to its old parent at 0,0 and relayouts that parent, then
     * shows the mini text again. The view matching myIsOpen becomes opaque and the other is
     * hidden, and idle state lets doLayout place view and skin again.
     */
    private void onMorphFinish() {
        DisplayObject txt;
        if (this.myTemperatureTransition != null) {
            txt = this.myFullView.getTemperatureTxt();
            this.myMiniView.getTxt().setVisible(true);
            txt.setX(0.0F);
            txt.setY(0.0F);
            this.myFullTxtParent.addChild(txt);
            this.myFullTxtParent.invalidate();
            this.myFullTxtParent.validate();
        }

        this.myFullView.setInteractive(true);
        this.myFullView.invalidate();
        this.myFullView.validate();
        if (this.myIsOpen) {
            this.myFullView.setAlpha(1.0F);
            this.myMiniView.setVisible(false);
        } else {
            this.myMiniView.setAlpha(1.0F);
            this.myFullView.setVisible(false);
        }

        this.myState = STATE_IDLE;
    }

    private void onTouchBegan(RsEvent e) {
        if (!e.consumed) {
            this.setPressed(true);
        }
    }

    private void onTouchEnd(RsEvent e) {
        // A cancelled gesture ends without firing an action, as do a consumed event and a release
        // outside the hit area.
        if (this.myIsPressed && this.isHit() && !e.consumed && e.getType2() != MotionEvent.ACTION_CANCEL) {
            this.onAction.dispatch(null);
        }

        this.setPressed(false);
    }

    private void onTouchMove(RsEvent e) {
        this.reflectPress();
    }

    private void reflectHudConflict() {
        boolean dense = false;
        if (this.myHudReadConflict != null && this.myHudReadConflict.getIndex() != -1) {
            // Dense when myWorldTransform[5] plus the height exceeds the holder's index, e.g. 40 +
            // 60 = 100 is dense for index 90 but not for 120.
            dense = this.myWorldTransform[5] + this.getHeight() > (float)this.myHudReadConflict.getIndex();
        }

        this.skin.setDense(dense);
    }

    private void reflectPress() {
        // Needs both the flag and a current hit, so sliding off while down clears the highlight
        // and sliding back restores it.
        boolean pressed = this.myIsPressed && this.isHit();
        this.skin.setPressed(pressed);
    }

    public void cancelPress() {
        this.setPressed(false);
    }

    @Override
    protected void doDispose() {
        this.getOnMotion().removeListener((EventListener) this.handleMotion);
        // Both views are disposed whichever one is current, skipping any already disposed.
        if (!this.myFullView.isDisposed()) {
            this.myFullView.dispose();
        }

        if (!this.myMiniView.isDisposed()) {
            this.myMiniView.dispose();
        }

    }

    @Override
    protected void doInit() {
        if (this.skin != null) {
            // Index 0 keeps the skin behind both views. The morph methods use this animator, so
            // skin must be set before init.
            this.addChildAt(this.skin, 0);
            this.mySkinRectangleTransition = new RectAnimator(this.skin);
        }

        this.getOnMotion().addListener((EventListener) this.handleMotion);
    }

    @Override
    protected void doLayout() {
        // Guards onResizeView against the view resizes caused below.
        this.myIsLayingOut = true;
        boolean isPhone = DeviceProfile.isPhone;
        int viewWidth;
        int viewX;
        // Example with width 400 and gap 16: open on a phone gives x 16 and width 368. Otherwise
        // the view keeps its validated width, e.g. 120, at x = 400 - 120 - 16 = 264.
        if (this.myIsOpen) {
            viewX = this.myStageHorizontalGap;
            if (isPhone) {
                viewWidth = (int)this.getWidth() - 2 * this.myStageHorizontalGap;
                this.myView.validate();
            } else {
                this.myView.validate();
                viewWidth = (int)this.myView.getWidth();
                viewX = (int)(this.getWidth() - (float)viewWidth - (float)this.myStageHorizontalGap);
            }

            this.myView.setWidth((float)viewWidth);
        } else {
            this.myView.validate();
            viewX = (int)(this.getWidth() - this.myView.getWidth() - (float)this.myStageHorizontalGap);
            viewWidth = (int)this.myView.getWidth();
        }

        int viewHeight = (int)this.myView.getHeight();
        // During a morph only the folder height is updated; the animators own view and skin
        // positions.
        if (this.myState == STATE_IDLE) {
            this.myView.setX((float)viewX);
            this.myView.setY(0.0F);
            DisplayUtil.INSTANCE.setPositionAndSize(this.skin, (float)viewX, 0.0F, (float)viewWidth, (float)viewHeight);
            if (this.skin instanceof Container) {
                ((Container)this.skin).apply();
            }
        }

        // Folder height follows the current view, while its width stays as set from outside.
        this.setSizeInternal(this.getWidth(), (float)viewHeight, false);
        this.myIsLayingOut = false;
        this.myWasRotated = false;
        this.reflectHudConflict();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // The view is attached only while staged, and doStageRemoved clears myView, so layout and
        // hitTest need a staged folder.
        this.myView = this.myIsOpen ? this.myFullView : this.myMiniView;
        this.addChild(this.myView);
    }

    @Override
    protected void doStageRemoved() {
        if (this.myView.parent == this) {
            this.removeChild(this.myView);
        }

        this.myView = null;
        super.doStageRemoved();
    }

    @Override
    public void dragged() {
        super.dragged();
        this.cancelPress();
    }

    public void finishManualMorph() {
        this.onMorphFinish();
    }

    public Inspector getFullView() {
        return this.myFullView;
    }

    public Control getView() {
        return this.myView;
    }

    @Override
    public boolean hitTest(float pointX, float pointY) {
        // Delegates to the current view in its local coordinates, so points in the folder outside
        // the view miss.
        return this.myView.hitTest(pointX - this.myView.getX(), pointY - this.myView.getY());
    }

    public boolean isOpen() {
        return this.myIsOpen;
    }

    /**
     * Moves the change listener from the old holder to the new one and updates the skin at once;
     * null only detaches, keeping the last dense value until the next layout or transform update.
     */
    public void setHudReadConflict(IndexHolder holder) {
        if (this.myHudReadConflict != holder) {
            if (this.myHudReadConflict != null) {
                this.myHudReadConflict.changed.removeListener(this.onConflictChange);
            }

            this.myHudReadConflict = holder;
            if (holder != null) {
                this.myHudReadConflict.changed.addListener(this.onConflictChange);
                this.reflectHudConflict();
            }
        }
    }

    public void setMorphingPhase(float phase) {
        // Phase runs 0 to 1. Full alpha is 0 at phase 0.9375, 0.5 at 0.96875 and 1 at 1; mini
        // alpha is 1 at 0, 0.5 at 0.0625 and 0 from 0.125 on.
        this.myFullAlphaTransition.animate(Math.max(0.0F, (phase - 0.9375F) * 1.0F / 0.0625F));
        this.myMiniAlphaTransition.animate(Math.min(1.0F, Math.max(0.0F, (-phase + 0.125F) * 1.0F / 0.125F)));
        // Skin and text animators run forward while closed and backward while open.
        this.mySkinRectangleTransition.animate(this.myIsOpen ? 1.0F - phase : phase);
        if (this.myTemperatureTransition != null) {
            this.myTemperatureTransition.animate(this.myIsOpen ? 1.0F - phase : phase);
        }

    }

    /**
     * Swaps views without animation. The old view loses the resize listener and is hidden, and the
     * new one is attached if needed, shown opaque and listened to. Then invalidate and apply are
     * called before onOpenStateChange fires.
     */
    public void setOpen(boolean newIsOpen) {
        if (this.myIsOpen != newIsOpen) {
            this.myIsOpen = newIsOpen;
            Control view = this.myIsOpen ? this.myFullView : this.myMiniView;
            if (this.myView != view) {
                if (this.myView != null) {
                    this.myView.onResize.removeListener(this.onResizeView);
                    this.myView.setVisible(false);
                }

                if (view != null && view.parent != this) {
                    this.addChild(view);
                }

                view.setVisible(true);
                view.setAlpha(1.0F);
                this.myView = view;
                this.myView.onResize.addListener(this.onResizeView);
            }

            this.invalidate();
            this.apply();
            this.onOpenStateChange.dispatch(null);
        }
    }

    public void setPressed(boolean isPressed) {
        if (this.myIsPressed != isPressed) {
            this.myIsPressed = isPressed;
            this.reflectPress();
        }
    }

    public void setStageHorizontalMargin(int value) {
        if (this.myStageHorizontalGap != value) {
            this.myStageHorizontalGap = value;
            this.invalidate();
        }
    }

    /**
     * Places the full view at its final x and width, by the same rule as doLayout, and aims the
     * skin animator from the skin's current rectangle to the full view's. The full view then
     * starts transparent.
     */
    public void startExpanding() {
        this.myState = STATE_MORPHING;
        if (this.myFullView.parent != this) {
            this.addChild(this.myFullView);
        }

        this.myFullView.setVisible(true);
        int toX;
        DisplayObject fullTxt;
        int toWidth;
        if (DeviceProfile.isPhone) {
            toX = this.myStageHorizontalGap;
            toWidth = (int)this.getWidth() - 2 * this.myStageHorizontalGap;
            this.myFullView.validate();
        } else {
            this.myFullView.validate();
            toWidth = (int)this.myFullView.getWidth();
            toX = (int)(this.getWidth() - (float)toWidth - (float)this.myStageHorizontalGap);
        }

        this.myFullView.setX((float)toX);
        this.myFullView.setWidth((float)toWidth);
        this.myFullView.validate();
        int toHeight = (int)this.myFullView.getHeight();
        this.mySkinRectangleTransition.setStart(this.skin.getX(), this.skin.getY(), this.skin.getWidth(), this.skin.getHeight());
        this.mySkinRectangleTransition.setEnd((float)toX, 0.0F, (float)toWidth, (float)toHeight);
        fullTxt = this.myFullView.getTemperatureTxt();
        DisplayObject miniTxt = this.myMiniView.getTxt();
        if (!this.isInstantTemperatureMotion()) {
            this.myTempPoint.x = 0.0F;
            this.myTempPoint.y = 0.0F;
            // Records the full text's current spot in folder coordinates before reparenting
            // changes its parent; that spot is where the text ends.
            fullTxt.localToGlobal(this.myTempPoint, this.myTempPoint);
            this.globalToLocal(this.myTempPoint, this.myTempPoint);
            float startChildX = this.myTempPoint.x;
            float startChildY = this.myTempPoint.y;
            this.myFullTxtParent = (Control)fullTxt.parent;
            this.myFullTxtParent.removeChild(fullTxt);
            this.addChild(fullTxt);
            this.myTempPoint.x = 0.0F;
            this.myTempPoint.y = 0.0F;
            miniTxt.localToGlobal(this.myTempPoint, this.myTempPoint);
            this.globalToLocal(this.myTempPoint, this.myTempPoint);
            // Starts over the mini text, so the number moves from the small indicator to its place
            // in the full view.
            fullTxt.setX(this.myTempPoint.x);
            fullTxt.setY(this.myTempPoint.y);
            if (this.myTemperatureTransition == null) {
                this.myTemperatureTransition = new PointAnimator(fullTxt);
            }

            this.myTemperatureTransition.setStart(fullTxt.getX(), fullTxt.getY());
            this.myTemperatureTransition.setEnd(startChildX, startChildY);
            miniTxt.setVisible(false);
        } else {
            this.myTemperatureTransition = null;
        }

        this.myFullView.setAlpha(0.0F);
        this.invalidate();
    }

    public void startManualMorph(boolean isExpanding) {
        // The full view takes no input until onMorphFinish restores it.
        this.myFullView.setInteractive(false);
        if (isExpanding) {
            this.startExpanding();
        } else {
            this.startShrinking();
        }

    }

    /**
     * Mirror of startExpanding: the mini view is right-aligned and made transparent, and the skin
     * animates toward the mini view's rectangle. The full view stays visible and opaque here;
     * setMorphingPhase drives the fades.
     */
    public void startShrinking() {
        this.myState = STATE_MORPHING;
        if (this.myMiniView.parent != this) {
            this.addChild(this.myMiniView);
        }

        this.myMiniView.setVisible(true);
        this.myMiniView.validate();
        int toX = (int)(this.getWidth() - this.myMiniView.getWidth() - (float)this.myStageHorizontalGap);
        int toWidth = (int)this.myMiniView.getWidth();
        int toHeight = (int)this.myMiniView.getHeight();
        this.myMiniView.setX((float)toX);
        this.myMiniView.setY(0.0F);
        this.mySkinRectangleTransition.setStart(this.skin.getX(), this.skin.getY(), this.skin.getWidth(), this.skin.getHeight());
        this.mySkinRectangleTransition.setEnd((float)toX, 0.0F, (float)toWidth, (float)toHeight);
        DisplayObject miniTxt;
        DisplayObject fullTxt;
        if (!this.isInstantTemperatureMotion()) {
            fullTxt = this.myFullView.getTemperatureTxt();
            miniTxt = this.myMiniView.getTxt();
            miniTxt.setVisible(false);
            this.myTempPoint.x = 0.0F;
            this.myTempPoint.y = 0.0F;
            fullTxt.localToGlobal(this.myTempPoint, this.myTempPoint);
            this.globalToLocal(this.myTempPoint, this.myTempPoint);
            // Unlike expanding, the text starts at its current on-screen spot and ends over the
            // mini text.
            fullTxt.setX(this.myTempPoint.x);
            fullTxt.setY(this.myTempPoint.y);
            this.myFullTxtParent = (Control)fullTxt.parent;
            this.myFullTxtParent.removeChild(fullTxt);
            this.addChild(fullTxt);
            this.myTempPoint.x = 0.0F;
            this.myTempPoint.y = 0.0F;
            miniTxt.localToGlobal(this.myTempPoint, this.myTempPoint);
            this.globalToLocal(this.myTempPoint, this.myTempPoint);
            if (this.myTemperatureTransition == null) {
                this.myTemperatureTransition = new PointAnimator(fullTxt);
            }

            this.myTemperatureTransition.setStart(fullTxt.getX(), fullTxt.getY());
            this.myTemperatureTransition.setEnd(this.myTempPoint.x, this.myTempPoint.y);
        } else {
            this.myTemperatureTransition = null;
        }

        this.myFullView.setVisible(true);
        this.myFullView.setAlpha(1.0F);
        this.myMiniView.setAlpha(0.0F);
        this.invalidate();
    }

    @Override
    protected void updateWorldTransform() {
        // Density depends on the world position, so it is checked again after each transform
        // update.
        super.updateWorldTransform();
        this.reflectHudConflict();
    }

    public void wasRotated() {
        this.myWasRotated = true;
    }
}
