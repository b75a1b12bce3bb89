/*
 * Keeps an ordered list of child display objects and forwards tree-wide state to them. Attaching a
 * child first detaches it from any old parent. It then links the child, marks its cached world
 * alpha, clip rect, transform and visibility invalid, and hands it the stage root; removal undoes
 * the link. Most invalidation calls cascade down the tree and stop at nodes already marked
 * invalid, while colour transforms are recomputed lazily from the parent's composite and pushed to
 * children. Stage attachment, drag and dispose calls likewise walk every child.
 */
package rs.lib.mp.display;

import java.util.ArrayList;
import java.util.Objects;

import rs.lib.mp.Log2;
import rs.lib.mp.w.ColorMatrix;

public class DisplayObjectContainer extends DisplayObject {
    /**
     * Its order is the order used by every walk below and by index lookups; getChildren exposes
     * this same list.
     */
    private ArrayList<DisplayObject> children = new ArrayList<>();

    /**
     * Effective colour matrix last computed for this node: its own matrix, the parent's composite
     * array itself, or the composite buffer holding their product; null when neither matrix
     * exists.
     */
    private float[] lastColorTransform;
    private boolean isReported = false;

    public DisplayObjectContainer() {
        this.isRenderable = false;
    }

    public void addChild(DisplayObject child) {
        if (!this.isReported) {
            this.isReported = true;
        }

        // Detaching first keeps a child in at most one list; re-adding a child of this same
        // container takes it out and appends it at the end.
        DisplayObjectContainer parent = child.parent;
        if (parent != null) {
            parent.removeChild(child);
        }

        child.parent = this;
        child.invalidateWorldAlpha();
        child.invalidateWorldClipRect();
        child.invalidateWorldTransform(true);
        child.invalidateWorldVisible();
        // Colour is recomputed here, after parent is set, because the update reads the new
        // parent's composite.
        child.updateColorTransform();
        child.setStageRoot(getStage());
        // The append comes after the stage root is set and before afterAdded, so the hook sees the
        // child already in the list.
        this.children.add(child);
        child.afterAdded();
    }

    public void addChildAt(DisplayObject child, int index) {
        getThreadController().prepare();


        // Accepted indices run from -1 to the current size inclusive; -1 or the size means append,
        // and anything else throws IndexOutOfBoundsException.
        if (index >= -1 && index <= this.children.size()) {
            DisplayObjectContainer parent = child.parent;
            // Moving within this container applies the index to the list after removal and skips
            // invalidation, since the parent is unchanged. Example: with [A,B,C], moving A to 2
            // leaves [B,C] of size 2, so A is appended to give [B,C,A]; moving A to 1 gives
            // [B,A,C].
            if (parent == this) {
                this.children.remove(child);
                if (index != -1 && index < this.children.size()) {
                    this.children.add(index, child);
                } else {
                    this.children.add(child);
                }
            } else {
                if (parent != null) {
                    parent.removeChild(child);
                }

                if (index != -1 && index != this.children.size()) {
                    this.children.add(index, child);
                } else {
                    this.children.add(child);
                }

                child.parent = this;
                child.invalidateWorldAlpha();
                child.invalidateWorldClipRect();
                child.invalidateWorldTransform(true);
                child.invalidateWorldVisible();
                child.setStageRoot(this.getStageRoot());
                child.afterAdded();
            }

        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public void removeChild(DisplayObject child) {
        this.getThreadController().prepare();
        // A child of another container, or of none, throws with both objects in the message.
        int index = this.children.indexOf(child);
        if (index == -1) {
            throw new RuntimeException("child not found, child=" + child + ", this=" + this);
        } else {
            // Parent and stage root are cleared before the list removal, and afterRemoved runs
            // last, once the child is fully detached.
            child.parent = null;
            if (child.getStageRoot() != null) {
                child.setStageRoot(null);
            }

            this.children.remove(index);
            child.afterRemoved();
        }
    }

    public final void removeChildren() {
        this.getThreadController().prepare();
        int i = 0;

        // The count is taken once and index 0 is removed each time, since every removal shifts the
        // rest down; calls go through removeChild so subclass overrides run for each child.
        for(int count = this.children.size(); i < count; ++i) {
            this.removeChild(this.children.get(0));
        }

    }

    @Override
    public Stage getStageRoot() {
        return super.getStageRoot();
    }

    @Override
    public void invalidateColorTransform() {
        int i = 0;

        // Children are marked before this node; nothing is recomputed until
        // getCompositeColorTransform or updateColorTransform runs.
        for(int count = this.children.size(); i < count; ++i) {
            this.children.get(i).invalidateColorTransform();
        }

        isColorTransformInvalid = true;
    }

    @Override
    public void updateColorTransform() {
        // There are three cases. With no parent composite, the node takes its own matrix, which
        // may be null. With no own matrix, it shares the parent's array itself. With both,
        // ColorMatrix multiplies them into this node's composite buffer, which is created as an
        // identity on first need and reused afterwards.
        float[] matrix = null;
        if (parent != null) {
            matrix = parent.getCompositeColorTransform();
        }
        if (matrix == null) {
            lastColorTransform = getColorTransform();
        } else if (getColorTransform() == null) {
            lastColorTransform = matrix;
        } else {
            if (super.getCompositeColorTransform() == null) {
                setCompositeColorTransform(ColorMatrix.identity());
            }
            ColorMatrix.multiply(getColorTransform(), matrix, super.getCompositeColorTransform());
            lastColorTransform = super.getCompositeColorTransform();
        }

        // The flag is cleared before children are told, so a child reading this node's composite
        // gets lastColorTransform instead of triggering another update.
        isColorTransformInvalid = false;

        int i = 0;

        for(int count = this.children.size(); i < count; ++i) {
            this.children.get(i).applyColorTransform();
        }
    }

    @Override
    protected void setCompositeColorTransform(float[] value) {
        super.setCompositeColorTransform(value);
        // Keeps lastColorTransform pointing at the same array the base class stores.
        lastColorTransform = value;
    }

    @Override
    public float[] getCompositeColorTransform() {
        // Lazy: recomputes only after invalidateColorTransform marked this node.
        if (isColorTransformInvalid) {
            updateColorTransform();
        }
        return lastColorTransform;
    }

    /**
     * Hook for subclasses, run by setStageRoot after the children received a non-null stage.
     */
    protected void doAfterChildrenAdded() {

    }

    /**
     * Hook for subclasses, run by dispose while every child is still attached.
     */
    protected void doBeforeChildrenDispose() {

    }

    @Override
    public void invalidateWorldTransform(boolean v) {
        // With v true the walk always runs; with v false, a node already marked invalid is skipped
        // along with its subtree.
        if (v || !this.isWorldTransformInvalid) {
            super.invalidateWorldTransform(v);
            int i = 0;

            for(int count = this.children.size(); i < count; ++i) {
                this.children.get(i).invalidateWorldTransform(v);
            }

        }
    }

    @Override
    public void updateTransform() {
        // Updates this node, then each child in list order.
        super.updateTransform();
        int i = 0;

        for(int count = this.children.size(); i < count; ++i) {
            this.children.get(i).updateTransform();
        }
    }

    @Override
    public void invalidateWorldAlpha() {
        // An already-invalid node ends the walk, so repeated calls do no work below it.
        if (!this.isWorldAlphaInvalid) {
            super.invalidateWorldAlpha();
            int i = 0;

            for(int count = this.children.size(); i < count; ++i) {
                DisplayObject child = this.children.get(i);
                child.invalidateWorldAlpha();
            }

        }
    }

    @Override
    public void invalidateWorldVisible() {
        // Same pruning as invalidateWorldAlpha.
        if (!this.isWorldVisibleInvalid) {
            super.invalidateWorldVisible();
            int i = 0;

            for(int count = this.children.size(); i < count; ++i) {
                DisplayObject child = this.children.get(i);
                child.invalidateWorldVisible();
            }

        }
    }

    @Override
    public void invalidateWorldClipRect() {
        if (!this.isWorldClipRectInvalid) {
            super.invalidateWorldClipRect();
            int i = 0;

            for(int count = this.children.size(); i < count; ++i) {
                this.children.get(i).invalidateWorldClipRect();
            }

        }
    }

    @Override
    public void dragged() {
        // Children are notified before this node.
        int i = 0;

        for(int count = this.children.size(); i < count; ++i) {
            this.children.get(i).dragged();
        }

        super.dragged();
    }

    @Override
    public void setStageRoot(Stage value) {
        super.setStageRoot(value);
        int i = 0;

        // When a child's stage change disposes it, the loop steps i and count back by one, on the
        // basis that the disposed child has left the list; the child that moved into its slot is
        // then visited next.
        for(int count = this.children.size(); i < count; ++i) {
            DisplayObject child = this.children.get(i);
            child.setStageRoot(value);
            if (child.isDisposed()) {
                --i;
                --count;
            }
        }
        // The added-children hook fires only on attachment to a stage, not on detachment.
        if (value != null) {
            doAfterChildrenAdded();
        }
    }

    @Override
    public void dispose() {
        // A second call only logs; children and base state are left alone.
        if (this.isDisposed()) {
            Log2.logSevere("DisplayObjectContainer() Attempt to dispose for the second time, name=" + this.name);
        } else {
            this.doBeforeChildrenDispose();
            int i = 0;

            // Always disposes index 0, count times, which relies on each child's dispose taking it
            // out of this list.
            for(int count = this.children.size(); i < count; ++i) {
                this.children.get(0).dispose();
            }

            super.dispose();
        }
    }

    /**
     * Out-of-range indexes throw IndexOutOfBoundsException from the list.
     */
    public final DisplayObject getChildAt(int index) {
        return this.children.get(index);
    }

    public final DisplayObject getChildByName(String name) {
        DisplayObject child = this.getChildByNameOrNull(name);
        // A missing name throws IllegalStateException; getChildByNameOrNull is the optional
        // lookup.
        if (child == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            return child;
        }
    }

    public final DisplayObject getChildByNameOrNull(String name) {
        int index = this.getChildIndexByName(name);
        return index != -1 ? this.children.get(index) : null;
    }

    public final int getChildIndexByName(String name) {
        int i = 0;

        // Linear scan returning the first match; Objects.equals lets a null name match the first
        // child whose name is null.
        for(int count = this.children.size(); i < count; ++i) {
            if (Objects.equals(this.children.get(i).name, name)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the live list, not a copy; changing it bypasses the parent, stage and invalidation
     * bookkeeping of addChild and removeChild.
     */
    public final ArrayList<DisplayObject> getChildren() {
        return this.children;
    }

    /**
     * Replaces the list as given; the new children's parent and stage links are not touched.
     */
    public final void setChildren(ArrayList<DisplayObject> children) {
        this.children = children;
    }
}
