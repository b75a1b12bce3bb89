/*
 * Holds the per-node state of a display tree: position, pivot, scale, rotation, alpha, visibility,
 * clip rect and a color transform, plus lazily created signals for add, remove, stage and motion
 * events. Setters only store a value and raise an invalid flag. The world transform, world alpha,
 * world visibility and world clip rect are recomputed on the next read of their getters, and each
 * of these pulls the parent's world value the same way up the chain. The stageRoot setter and
 * afterAdded/afterRemoved call the protected do* hooks before or after dispatching their signals,
 * so subclasses react by overriding those hooks. Mapping points and rects between local and world
 * space goes through the cached world transform.
 */
package rs.lib.mp.display

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import rs.lib.mp.Log2
import rs.lib.mp.PlatformUtils
import rs.lib.mp.w.ColorMatrix
import rs.lib.mp.deferred.ThreadController
import app.event.Signal

open class DisplayObject {
    /**
     * Created by requestColorTransform and stays null until a color, color light or non-null
     * transform is set; setColorTransform(null) sets it back to null.
     */
    @JvmField
    protected var _colorTransform: FloatArray? = null

    /**
     * Each signal is created on first access of its getter, and the dispatch sites skip a null
     * one, so events with no listener never build a Signal.
     */
    private var _onAdded: Signal<Any?>? = null

    private var _onAddedToStage: Signal<Any?>? = null

    private var _onMotion: Signal<RsEvent>? = null

    private var _onRemoved: Signal<Any?>? = null

    private var _onRemovedFromStage: Signal<Any?>? = null

    private var _onWorldTransformChange: Signal<Any?>? = null

    /**
     * True only while doStageAdded and onAddedToStage run inside the stageRoot setter.
     */
    protected var addingToStage = false

    @JvmField
    var buttonMode = false

    open var color = 0
        set(value) {
            // The early return requires an existing transform, so the first assignment, even of
            // the default 0, still builds one. Example: 0xFF8000 zeroes t[0..2] and t[7], sets
            // t[3]=1, and writes t[4]=1, t[5]=128/255≈0.502 and t[6]=0.
            if (field == value && _colorTransform != null) return
            field = value
            val t = requestColorTransform()
            t[0] = 0f
            t[1] = 0f
            t[2] = 0f
            t[3] = 1f
            t[4] = (value shr 16 and 0xff) / 255f
            t[5] = (value shr 8 and 0xff) / 255f
            t[6] = (value and 0xff) / 255f
            t[7] = 0f
            updateColorTransform()
        }

    open var compositeColorTransform: FloatArray? = null
        protected set

    /**
     * When non-null, its first six entries replace the whole local matrix that
     * updateWorldTransform would otherwise build from x, y, scale, rotation and pivot.
     */
    var customTransform: FloatArray? = null
        set(value) {
            field = value

            customTransformUpdated()
        }

    @JvmField
    var data: Any? = null

    /**
     * hitTest checks this rect against the coordinates as given; no transform is applied in this
     * class.
     */
    var hitRect: Rect2? = null

    @JvmField
    protected var isColorTransformInvalid = false

    open var isDisposed = false
        protected set

    var isHit = false

    var isInteractive = false
        set(value) {
            if (field == value) return
            field = value
            doSetInteractive(value)
        }

    @JvmField
    protected var isRenderable = false

    @JvmField
    protected var isUpdateEnabled = false

    @JvmField
    var mask: DisplayObject? = null

    /**
     * Kept in local coordinates; updateWorldClipRect maps it to world space through
     * rectLocalToGlobal.
     */
    var myClipRect: Rect2? = null

    @JvmField
    var name: String? = null

    @JvmField
    var parent: DisplayObjectContainer? = null

    var pivotX = 0f
        set(value) {
            // Changes smaller than EPS are dropped without invalidating anything; the other
            // geometry setters use the same check.
            if (abs(value - field) < EPS) return
            field = value
            invalidateWorldTransform()
        }

    var pivotY = 0f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateWorldTransform()
        }

    /**
     * Taken as radians, because it is passed straight to sin and cos.
     */
    var rotation = 0f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateWorldTransform()
        }

    var stage: Stage? = null

    open var stageRoot: Stage? = null
        set(value) {
            // prepare() runs on every assignment, before the no-change check.
            threadController.prepare()
            if (stageRoot == value) return
            // On add, stage and stageRoot are set before doStageAdded and the signal run, so
            // handlers already see the stage.
            if (value != null) {
                field = value
                stage = value

                addingToStage = true
                doStageAdded()
                if (_onAddedToStage != null) {
                    _onAddedToStage!!.dispatch(null)
                }
                addingToStage = false
            }
            else {
                // On removal, the signal and doStageRemoved run first while stage is still set,
                // and the fields are cleared last.
                if (_onRemovedFromStage != null) {
                    _onRemovedFromStage!!.dispatch(null)
                }
                doStageRemoved()
                field = null
                stage = null
            }
        }

    /**
     * Obtained once per object at construction; checkNotNull throws IllegalStateException if no
     * default factory is available.
     */
    val threadController: ThreadController = checkNotNull(PlatformUtils
        .getDefaultFactory())

    /**
     * When true, updateWorldTransform uses identity in place of the parent's matrix, and
     * updateWorldClipRect does not intersect with the parent's clip.
     */
    var toIgnoreParentWorldTransform = false

    open var x = 0f
        set(value) {
            if (abs(value - x) < EPS) return
            field = value
            invalidateWorldTransform()
        }

    open var y = 0f
        set(value) {
            if (abs(value - y) < EPS) return
            field = value
            invalidateWorldTransform()
        }

    var isWorldVisible = true
        get() {
            // Recomputed from isVisible and the parent chain only while the flag is set.
            if (isWorldVisibleInvalid) updateWorldVisible()
            return field
        }

    open var alpha = 1f
        set(value) {
            // NaN is only logged. abs(NaN - field) < EPS is false, so NaN is still stored and
            // invalidates world alpha.
            if (value.isNaN()) {
                Log2.logSevere("NaN alpha")
            }
            if (abs(value - field) < EPS) return
            field = value
            invalidateWorldAlpha()
        }

    @JvmField
    var distance = Float.NaN

    @JvmField
    var pseudoZ = Float.NaN

    open var scaleX = 1f
        set(value) {
            if (abs(value - scaleX) < EPS) return
            field = value
            invalidateWorldTransform()
        }

    open var scaleY = 1f
        set(value) {
            if (abs(value - scaleY) < EPS) return
            field = value
            invalidateWorldTransform()
        }

    /**
     * Scales both ways alike.
     */
    open var scale: Float
        get() = scaleX
        set(value) {
            // Sets both axes; the getter reads scaleX only.
            scaleX = value
            scaleY = value
        }

    open var isVisible = true
        set(value) {
            if (isVisible == value) return
            field = value
            invalidateWorldVisible()
        }

    /**
     * The world-value caches start invalid, so the first read computes them.
     */
    @JvmField
    protected var isWorldVisibleInvalid = true

    /**
     * Returned directly by worldClipRect, so callers receive this object itself.
     */
    private val myWorldClipRect = Rect2(0f, 0f, 0f, 0f)

    @JvmField
    protected var isWorldClipRectInvalid = true

    @JvmField
    protected val myWorldTransform = MatrixUtil.INSTANCE.identity3()

    @JvmField
    protected var isWorldTransformInvalid = true

    private var myWorldAlpha = 1f

    @JvmField
    protected var isWorldAlphaInvalid = true

    /**
     * With a parent there are three cases. If the parent clip has positive area and is not
     * ignored, the result is the parent rect or its intersection with this object's own world
     * clip. Otherwise, if this object has its own clip, that clip is mapped to world. Otherwise
     * the result is an all-zero rect, whose zero area children skip. Without a parent the rect
     * keeps its last value and only the flag is cleared.
     */
    private fun updateWorldClipRect() {
        if (!isWorldClipRectInvalid) return
        val p = parent
        val clipRect = myClipRect
        if (p != null) {
            val parentWorldClipRect = p.worldClipRect
            if (parentWorldClipRect.area > 0 && !toIgnoreParentWorldTransform) {
                if (clipRect == null) {
                    myWorldClipRect.x = parentWorldClipRect.x
                    myWorldClipRect.y = parentWorldClipRect.y
                    myWorldClipRect.width = parentWorldClipRect.width
                    myWorldClipRect.height = parentWorldClipRect.height
                }
                else{
                    // Intersect own clip rect (in world space) with the parent's one
                    rectLocalToGlobal(clipRect, myWorldClipRect)
                    // Example: parent clip (0,0,100,100) and own world clip (50,50,100,100) give
                    // (50,50,50,50).
                    val intersectX = max(parentWorldClipRect.x, myWorldClipRect.x)
                    val intersectY = max(parentWorldClipRect.y, myWorldClipRect.y)
                    val intersectRight =
                        min(parentWorldClipRect.x + parentWorldClipRect.width,
                        myWorldClipRect.x + myWorldClipRect.width)
                    val intersectBottom =
                        min(parentWorldClipRect.y + parentWorldClipRect.height,
                        myWorldClipRect.y + myWorldClipRect.height)
                    myWorldClipRect.x = intersectX
                    myWorldClipRect.y = intersectY
                    myWorldClipRect.width = intersectRight - intersectX
                    myWorldClipRect.height = intersectBottom - intersectY
                }

            }
            else if (clipRect != null) {
                rectLocalToGlobal(clipRect, myWorldClipRect)
            }
            else {
                myWorldClipRect.x = 0f
                myWorldClipRect.y = 0f
                myWorldClipRect.width = 0f
                myWorldClipRect.height = 0f
            }
        }
        isWorldClipRectInvalid = false
    }

    fun afterAdded() {
        doAdded()
        if (_onAdded != null) {
            _onAdded!!.dispatch(null)
        }
    }

    fun afterRemoved() {
        doRemoved()
        if (_onRemoved != null) _onRemoved!!.dispatch(null)
    }

    fun applyColorTransform() {
        updateColorTransform()
    }

    fun customTransformUpdated() {
        invalidateWorldTransform()
    }

    /**
     * isDisposed is set before detaching from the parent and before doDispose. A second call logs
     * and returns without running doDispose again.
     */
    open fun dispose() {
        if (isDisposed) {
            Log2.logSevere("DisplayObject() Attempt to dispose for the second time, name=" + name)
            return
        }
        isDisposed = true
        val p = parent
        if (p != null) {
            p.removeChild(this)
        }
        doDispose()
    }

    /**
     * Maps (0,0) and (localX,0) to world and returns the x difference; with world scale 2 and no
     * rotation, 10 becomes 20. Under rotation only the x component of the mapped vector is
     * returned. It writes the companion scratch points shared by all instances.
     */
    fun distanceLocalToGlobal(localX: Float): Float {
        ourTempPoint1.x = 0f
        ourTempPoint1.y = 0f
        ourTempPoint2.x = localX
        ourTempPoint2.y = 0f
        val a = localToGlobal(ourTempPoint1)
        val b = localToGlobal(ourTempPoint2)
        return b.x - a.x
    }

    /**
     * These empty hooks are for subclasses; afterAdded, afterRemoved, dispose, motion, the
     * stageRoot and isInteractive setters and updateTransform call them.
     */
    protected open fun doAdded() {
    }

    protected open fun doDispose() {
    }

    protected open fun doMotion(e: RsEvent) {
    }

    protected open fun doRemoved() {
    }

    open protected fun doSetInteractive(value: Boolean) {
    }

    protected open fun doStageAdded() {
    }

    protected open fun doStageRemoved() {
    }

    protected open fun doUpdateTransform() {
    }

    open fun dragged() {
    }

    /**
     * Returns the live array, or null when none has been requested.
     */
    val colorTransform: FloatArray?
        get() {
            return _colorTransform
        }

    val onAdded: Signal<Any?>
        get() {
            if (_onAdded == null) {
                _onAdded = Signal<Any?>()
            }
            return _onAdded!!
        }

    val onAddedToStage: Signal<Any?>
        get() {
            if (_onAddedToStage == null) {
                _onAddedToStage = Signal<Any?>()
            }
            return _onAddedToStage!!
        }

    val onMotion: Signal<RsEvent>
        get() {
            if (_onMotion == null) {
                _onMotion = Signal<RsEvent>()
            }
            return _onMotion!!
        }

    fun getOnRemoved(): Signal<*> {
        if (_onRemoved == null) {
            _onRemoved = Signal<Any?>()
        }
        return _onRemoved!!
    }

    val onRemovedFromStage: Signal<Any?>
        get() {
            if (_onRemovedFromStage == null) {
                _onRemovedFromStage = Signal<Any?>()
            }
            return _onRemovedFromStage!!
        }

    val onWorldTransformChange: Signal<*>
        get() {
            if (_onWorldTransformChange == null) {
                _onWorldTransformChange = Signal<Any?>()
            }
            return _onWorldTransformChange!!
        }

    val worldAlpha: Float
        get() {
            if (isWorldAlphaInvalid)
                updateWorldAlpha()
            return myWorldAlpha
        }

    val worldClipRect: Rect2
        get() {
            if (isWorldClipRectInvalid)
                updateWorldClipRect()
            return myWorldClipRect
        }

    /**
     * Recomputes only while the flag is set. For a root, updateWorldTransform never clears the
     * flag, so identity is rewritten on each read.
     */
    val worldTransform: FloatArray
        get() {
            if (isWorldTransformInvalid)
                updateWorldTransform()
            return myWorldTransform
        }

    // Solves the affine world transform for the local point
    fun globalToLocal(source: Point2, offset: Point2? = null): Point2 {
        // Writes into offset when one is given, otherwise into a new point. Source is read into
        // locals first, so source and offset may be the same object, as rectGlobalToLocal passes
        // them. It eliminates x by dividing by worldTransform[0], so that entry must be non-zero.
        // Example: with scale 2 and offset (10,0), the point (30,8) maps back to (10,4).
        val target = offset ?: Point2(0f, 0f)
        val kx = worldTransform[0]
        val ky = worldTransform[3]
        val kx1 = worldTransform[1]
        val ky1 = worldTransform[4]
        val kx2 = worldTransform[2]
        val ky2 = worldTransform[5]
        val x = source.x
        val y = source.y
        val ky0 = ky / kx
        target.y = (y - ky0 * x + ky0 * kx2 - ky2) / (ky1 - ky * kx1 / kx)
        target.x = (x - kx1 * target.y - kx2) / kx
        return target
    }

    fun globalToLocal(source: Point2): Point2 {
        return globalToLocal(source, null)
    }

    open fun hitTest(x: Float, y: Float): Boolean {
        return if (hitRect != null) hitRect!!.containsPoint(x, y) else false
    }

    open fun invalidateColorTransform() {
        isColorTransformInvalid = true
    }

    open fun invalidateWorldAlpha() {
        isWorldAlphaInvalid = true
    }

    open fun invalidateWorldClipRect() {
        isWorldClipRectInvalid = true
    }

    /**
     * force is not read here. Both the transform and clip-rect flags are set, because the world
     * clip depends on the world transform; only this object's own flags change in this class.
     */
    open fun invalidateWorldTransform(force: Boolean) {
        isWorldTransformInvalid = true
        isWorldClipRectInvalid = true
    }

    protected fun invalidateWorldTransform() {
        invalidateWorldTransform(false)
    }

    open fun invalidateWorldVisible() {
        isWorldVisibleInvalid = true
    }

    open fun wantHitTest(): Boolean {
        return hitRect != null
    }

    fun localToGlobal(source: Point2, offset: Point2? = null): Point2 {
        // Applies the 2x3 affine part of the world transform: x' = [0]x + [1]y + [2] and y' = [3]x
        // + [4]y + [5]. Example: with scale 2 and offset (10,0), the point (10,4) maps to (30,8).
        val target = offset ?: Point2(0f, 0f)
        val wt = worldTransform
        val kx = wt[0]
        val ky = wt[3]
        val kx1 = wt[1]
        val ky1 = wt[4]
        val kx2 = wt[2]
        val ky2 = wt[5]
        val x = source.x
        val y = source.y
        target.x = kx * x + kx1 * y + kx2
        target.y = ky1 * y + ky * x + ky2
        return target
    }

    fun localToGlobal(source: Point2): Point2 {
        return localToGlobal(source, null)
    }

    fun motion(e: RsEvent) {
        doMotion(e)
        if (_onMotion != null) {
            _onMotion!!.dispatch(e)
        }
    }

    /**
     * Maps only the top-left and bottom-right corners, so under rotation or negative scale the
     * result is not a bounding box and its width or height may be negative.
     */
    fun rectGlobalToLocal(src: Rect2, dest: Rect2? = null): Rect2 {
        val topLeft = Point2(src.x, src.y)
        val bottomRight = Point2(src.x + src.width, src.y + src.height)
        val a = globalToLocal(topLeft, topLeft)
        val b = globalToLocal(bottomRight, bottomRight)

        if (dest == null) {
            return Rect2(a.x, a.y, b.x - a.x, b.y - a.y)
        }
        else {
            dest.x = a.x
            dest.y = a.y
            dest.width = b.x - a.x
            dest.height = b.y - a.y
            return dest
        }
    }

    /**
     * Uses the same corner mapping as rectGlobalToLocal, but through the companion scratch points,
     * which are shared with distanceLocalToGlobal across all instances.
     */
    fun rectLocalToGlobal(src: Rect2, dest: Rect2? = null): Rect2 {
        ourTempPoint1.x = src.x
        ourTempPoint1.y = src.y
        ourTempPoint2.x = src.x + src.width
        ourTempPoint2.y = src.y + src.height
        val a = localToGlobal(ourTempPoint1, ourTempPoint1)
        val b = localToGlobal(ourTempPoint2, ourTempPoint2)

        if (dest == null) {
            return Rect2(a.x, a.y, b.x - a.x, b.y - a.y)
        }
        else {
            dest.x = a.x
            dest.y = a.y
            dest.width = b.x - a.x
            dest.height = b.y - a.y
            return dest
        }
    }

    /**
     * Creates an identity matrix on the first call and returns the same array afterwards; the
     * color setter and setColorLight write into it.
     */
    fun requestColorTransform(): FloatArray {
        if (_colorTransform == null) {
            _colorTransform = ColorMatrix.identity()
        }
        return checkNotNull(_colorTransform)
    }

    fun setClipRect(clipRect: Rect2?) {
        myClipRect = clipRect

        invalidateWorldClipRect()
    }

    fun setColorLight(light: Int) {
        ColorMatrix.setFromRgb(requestColorTransform(), light)
        updateColorTransform()
    }

    /**
     * null drops the transform. Otherwise the argument and the object's own array, created as
     * identity if missing, are passed to ColorMatrix.INSTANCE.copy. updateColorTransform runs in
     * both cases.
     */
    fun setColorTransform(colorTransform: FloatArray?) {
        if (colorTransform == null) {
            _colorTransform = null
        }
        else {
            if (_colorTransform == null) {
                _colorTransform = ColorMatrix.identity()
            }
            ColorMatrix.INSTANCE.copy(colorTransform, _colorTransform)
        }
        updateColorTransform()
    }

    /**
     * Empty here; color, setColorLight, setColorTransform and applyColorTransform call it after
     * changing the matrix.
     */
    open fun updateColorTransform() {
    }

    /**
     * prepare() runs even when updates are disabled; doUpdateTransform runs only if
     * isUpdateEnabled is true.
     */
    open fun updateTransform() {
        threadController.prepare()
        if (isUpdateEnabled) {
            doUpdateTransform()
        }
    }

    /**
     * World alpha is the product down the chain: alpha 0.5 under a parent with world alpha 0.8
     * gives 0.4.
     */
    protected fun updateWorldAlpha() {
        if (!isWorldAlphaInvalid) {
            return
        }
        val p = parent
        if (p != null) {
            myWorldAlpha = alpha * p.worldAlpha
        }
        else {
            myWorldAlpha = alpha
        }
        isWorldAlphaInvalid = false
    }

    /**
     * A root writes identity and returns before clearing the flag or dispatching
     * onWorldTransformChange.
     */
    protected open fun updateWorldTransform() {
        val p = parent
        if (p == null) {
            myWorldTransform[0] = 1f
            myWorldTransform[1] = 0f
            myWorldTransform[2] = 0f
            myWorldTransform[3] = 0f
            myWorldTransform[4] = 1f
            myWorldTransform[5] = 0f
            myWorldTransform[6] = 0f
            myWorldTransform[7] = 0f
            myWorldTransform[8] = 1f

            return
        }
        val pt = p.worldTransform
        var pa = pt[0]
        var pb = pt[1]
        var pc = pt[2]
        var pd = pt[3]
        var pe = pt[4]
        var pf = pt[5]
        if (toIgnoreParentWorldTransform) {
            pa = 1f
            pb = 0f
            pc = 0f
            pd = 0f
            pe = 1f
            pf = 0f
        }

        // A custom transform overrides x, y, scale, rotation and pivot completely; the parent
        // matrix still applies.
        val ct = customTransform
        val ra: Float
        val rb: Float
        val rc: Float
        val rd: Float
        val re: Float
        val rf: Float
        if (ct != null) {
            ra = ct[0]
            rb = ct[1]
            rc = ct[2]
            rd = ct[3]
            re = ct[4]
            rf = ct[5]
        }
        else {
            val s: Float
            val c: Float
            if (rotation != 0f) {
                s = sin(rotation.toDouble()).toFloat()
                c = cos(rotation.toDouble()).toFloat()
            }
            else {
                s = 0f
                c = 1f
            }

            // The local matrix is scale then rotation, with the translation chosen so that the
            // pivot point lands at (x, y). Example: scaleX 2, no rotation, pivotX 5 and x 100 give
            // ra 2 and rc 90, so local x 5 maps to 100.
            ra = scaleX * c
            rb = -scaleY * s
            rc = x - pivotX * ra - pivotY * rb
            rd = scaleX * s
            re = scaleY * c
            rf = y - pivotY * re - pivotX * rd
        }

        // Parent transform multiplied by the local one
        myWorldTransform[0] = pa * ra + pb * rd
        myWorldTransform[1] = pa * rb + pb * re
        myWorldTransform[2] = pa * rc + pb * rf + pc
        myWorldTransform[3] = ra * pd + rd * pe
        myWorldTransform[4] = rb * pd + re * pe
        myWorldTransform[5] = pd * rc + pe * rf + pf
        // Entries 6 to 8 are not written here. The flag is cleared before the listener fires, so
        // reading worldTransform inside it returns the new matrix without recomputing.
        isWorldTransformInvalid = false

        if (_onWorldTransformChange != null) {
            _onWorldTransformChange!!.dispatch(null)
        }
    }

    /**
     * The object is world-visible only if it and every ancestor are visible; the parent's value is
     * read through its lazy getter.
     */
    protected fun updateWorldVisible() {
        if (!isWorldVisibleInvalid) {
            return
        }
        val p = parent
        if (p != null) {
            isWorldVisible = isVisible && p.isWorldVisible
        }
        else {
            isWorldVisible = isVisible
        }
        isWorldVisibleInvalid = false
    }

    companion object {

        /**
         * Threshold for the no-change check in the float setters.
         */
        const val EPS = 0.00000001f

        /**
         * Scratch points shared by all instances and used by distanceLocalToGlobal and
         * rectLocalToGlobal.
         */
        private val ourTempPoint1 = Point2()

        private val ourTempPoint2 = Point2()
    }
}
