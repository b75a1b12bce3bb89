/*
 * Routes touch events from a stage to its display objects. A down or pointer-down hit tests the
 * tree, top-most child first, climbs to the nearest interactive ancestor and captures it along
 * with the pointer id. Later events from that pointer go straight to the captured target until up,
 * cancel or pointer-up clears the capture. Each dispatch first sends the event on the stage-bound
 * event channel. It then offers the event to the target's interactive ancestors one by one,
 * stopping at the first that leaves it unhandled.
 */
package app.gl;

import android.view.MotionEvent;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.StageBound;

public final class TouchDispatcher extends StageBound {
    /**
     * Target captured by the last down or pointer-down; null after a releasing event.
     */
    private DisplayObject lastTarget;
    /**
     * Pointer id captured with the target; -1 when no gesture is captured.
     */
    private int pointerId = -1;

    public TouchDispatcher(Stage stage) {
        super(stage);
    }

    /**
     * Returns the deepest hit, testing children before the object itself. Beneath an interactive
     * ancestor other than the stage, texture sprites also count as hits even when they are not
     * interactive themselves.
     */
    private final DisplayObject hitTestChildren(DisplayObject displayObject, float x, float y, boolean insideInteractive) {
        if (!displayObject.isVisible()) {
            return null;
        }
        boolean isInteractiveParent = false;
        if (displayObject instanceof DisplayObjectContainer) {
            DisplayObjectContainer displayObjectContainer = (DisplayObjectContainer) displayObject;
            int size = displayObjectContainer.getChildren().size() - 1;
            // Children are tested top-most first
            while (size >= 0) {
                DisplayObject childAt = displayObjectContainer.getChildAt(size);
                boolean isInteractive = displayObject.isInteractive();
                Stage stage = getStage();
                if (isInteractive) {
                    if (displayObject != stage) {
                        isInteractiveParent = true;
                    }
                }
                // Once set, insideInteractive stays true for the remaining siblings as well as the
                // current child.
                if (isInteractiveParent || insideInteractive) {
                    insideInteractive = true;
                }
                DisplayObject hitTestChildren = hitTestChildren(childAt, x, y, insideInteractive);
                if (hitTestChildren != null) {
                    return hitTestChildren;
                }
                size--;
            }
        }
        // A non-interactive object outside any interactive ancestor is never returned itself,
        // though its children may be.
        if (displayObject.isInteractive() || (insideInteractive && (displayObject instanceof TextureSprite))) {
            return hitTestSelf(displayObject, x, y) ? displayObject : null;
        }
        return null;
    }

    /**
     * True if the object or any visible descendant contains the point, whatever their
     * interactivity; it only feeds the hit flag during bubbling.
     */
    private final boolean hasHitAt(DisplayObject displayObject, float x, float y) {
        if (displayObject != null && displayObject.isVisible()) {
            if (hitTestSelf(displayObject, x, y)) {
                return true;
            }
            if (displayObject instanceof DisplayObjectContainer) {
                DisplayObjectContainer displayObjectContainer = (DisplayObjectContainer) displayObject;
                int size = displayObjectContainer.getChildren().size();
                for (int i = 0; i < size; i++) {
                    if (hasHitAt(displayObjectContainer.getChildAt(i), x, y)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private final void dispatchTo(DisplayObject displayObject, RsEvent rsEvent) {
        rsEvent.target = displayObject;
        getEvents().dispatch(rsEvent);
        // Bubble up through interactive ancestors while the event stays handled
        for (DisplayObject current = displayObject; current != null; current = current.parent) {
            if (current.isInteractive()) {
                // isHandled is reset before each interactive ancestor, so each one must mark the
                // event handled for it to reach the next ancestor up.
                rsEvent.isHandled = false;
                rsEvent.target = current;
                // The hit flag records whether the point lies over the object or any of its
                // visible descendants.
                current.setHit(hasHitAt(current, rsEvent.getLocalX(), rsEvent.getLocalY()));
                current.motion(rsEvent);
                if (!rsEvent.isHandled) {
                    return;
                }
            }
        }
    }

    private final boolean hitTestSelf(DisplayObject displayObject, float x, float y) {
        if (!displayObject.wantHitTest()) {
            return false;
        }
        float[] worldTransform = displayObject.getWorldTransform();
        float a = worldTransform[0];
        float c = worldTransform[1];
        float tx = worldTransform[2];
        float b = worldTransform[3];
        float d = worldTransform[4];
        float ty = worldTransform[5];
        // Map the point into local space with the inverse of the affine world transform
        float invDet = (1.0f / ((a * d) + ((-b) * c))) * 1.0f;
        return displayObject.hitTest(((d * invDet) * x) - ((c * invDet) * y) + (((c * ty) - (d * tx)) * invDet), ((invDet * a) * y) - ((invDet * b) * x) + ((((-ty) * a) + (tx * b)) * invDet));
    }

    public final DisplayObject findTarget(float x, float y) {
        return hitTestChildren(getStage(), x, y, false);
    }

    /**
     * Down and pointer-down start a gesture by hit testing and capturing a target and pointer id.
     * Later events from the same pointer go to the captured target, and up, cancel and pointer-up
     * release the capture.
     */
    public final void routeEvent(RsEvent rsEvent, long time) {
        int type = rsEvent.getType2();
        int count = rsEvent.getCount();
        int activePointerId = this.pointerId;
        DisplayObject targetStage = null;
        boolean isSamePointer = false;
        // Without a capture, pointerId is -1, so no event counts as coming from the captured
        // pointer.
        if (activePointerId != -1 && rsEvent.getAttributeInt(activePointerId) == count) {
            isSamePointer = true;
        }
        // Events other than down and pointer-down go to the target captured earlier
        if (!(type == MotionEvent.ACTION_DOWN || type == MotionEvent.ACTION_POINTER_DOWN)) {
            DisplayObject previousTarget = this.lastTarget;
            if (previousTarget != null) {
                targetStage = previousTarget.getStage();
            }
            // A captured target that is no longer on a stage, or no capture at all, falls back to
            // the stage; this also leaves lastTarget non-null for the dispatch check at the end.
            if (targetStage == null) {
                this.lastTarget = getStage();
            }
            DisplayObject capturedTarget = this.lastTarget;
            // An event from a different pointer skips the capture and goes through a fresh hit
            // test below.
            if (capturedTarget != null && isSamePointer) {
                rsEvent.target = capturedTarget;
                dispatchTo(capturedTarget, rsEvent);
                // The capture is cleared only after the releasing event has been delivered to the
                // target.
                if (type == MotionEvent.ACTION_UP || type == MotionEvent.ACTION_CANCEL || type == MotionEvent.ACTION_POINTER_UP) {
                    this.lastTarget = null;
                    this.pointerId = -1;
                }
                return;
            }
        }
        DisplayObject target = findTarget(rsEvent.getLocalX(), rsEvent.getLocalY());
        // A non-interactive hit gives way to its nearest interactive ancestor, with the stage as
        // the last resort.
        while (target != null && !target.isInteractive()) {
            target = target.parent;
        }
        if (target == null) {
            target = getStage();
        }
        if (type == MotionEvent.ACTION_DOWN || type == MotionEvent.ACTION_POINTER_DOWN) {
            this.lastTarget = target;
            // The captured pointer id comes from the event's first indexed value.
            this.pointerId = rsEvent.getIndexedInt(0);
            target.setHit(true);
        }
        if (this.lastTarget != null || target == getStage()) {
            dispatchTo(target, rsEvent);
        }
    }
}
