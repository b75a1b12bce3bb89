package rs.lib.gl.display

import app.gl.TextureSprite
import app.text.field.TextField
import rs.lib.gl.button.Control
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.display.Rect2

/**
 * Size, bounds and nesting helpers for the display tree.
 */
object DisplayUtil {
    /**
     * The box around what dob draws, in dob's own coordinates (its x, y and scale not applied).
     * An object that draws nothing gives an empty rect at 0, 0.
     */
    private fun getLocalBounds(dob: DisplayObject): Rect2 {
        val box = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        val inverse = invert(dob.worldTransform)
        addBounds(dob, inverse, box)
        if (box[0] > box[2]) {
            return Rect2(0f, 0f, 0f, 0f)
        }
        return Rect2(box[0], box[1], box[2] - box[0], box[3] - box[1])
    }

    /**
     * Puts the width and height of dob's local bounds into size.
     */
    @JvmStatic
    fun measureBounds(dob: DisplayObject, size: Point2) {
        val bounds = getLocalBounds(dob)
        size.x = bounds.width
        size.y = bounds.height
    }

    /**
     * A missing object (an empty layout slot) measures 0.
     */
    @JvmStatic
    fun getObjectWidth(dob: DisplayObject?): Float {
        return when (dob) {
            null -> 0f
            is Control -> dob.getWidth()
            is TextureSprite -> dob.width
            is TextField -> dob.width
            is SizeableImage -> dob.width
            else -> getLocalBounds(dob).width * Math.abs(dob.scaleX)
        }
    }

    @JvmStatic
    fun getObjectHeight(dob: DisplayObject?): Float {
        return when (dob) {
            null -> 0f
            is Control -> dob.getHeight()
            is TextureSprite -> dob.height
            is TextField -> dob.height
            is SizeableImage -> dob.height
            else -> getLocalBounds(dob).height * Math.abs(dob.scaleY)
        }
    }

    /**
     * Controls and sprites take the width as their size; anything else is scaled to it.
     */
    @JvmStatic
    fun setObjectWidth(dob: DisplayObject, width: Float) {
        when (dob) {
            is Control -> dob.setWidth(width)
            is TextureSprite -> dob.width = width
            is SizeableImage -> dob.width = width
            else -> {
                val w = getLocalBounds(dob).width
                if (w > 0f) dob.scaleX = width / w
            }
        }
    }

    @JvmStatic
    fun setObjectHeight(dob: DisplayObject, height: Float) {
        when (dob) {
            is Control -> dob.setHeight(height)
            is TextureSprite -> dob.height = height
            is SizeableImage -> dob.height = height
            else -> {
                val h = getLocalBounds(dob).height
                if (h > 0f) dob.scaleY = height / h
            }
        }
    }

    @JvmStatic
    fun setObjectSize(dob: DisplayObject?, width: Float, height: Float) {
        // A control without a skin (e.g. the temperature indicator) passes null: nothing to size.
        when (dob) {
            null -> return
            is Control -> dob.setSize(width, height)
            is TextureSprite -> dob.setSize(width, height)
            is SizeableImage -> dob.setSize(width, height)
            else -> {
                setObjectWidth(dob, width)
                setObjectHeight(dob, height)
            }
        }
    }

    @JvmStatic
    fun setPositionAndSize(dob: DisplayObject, x: Float, y: Float, width: Float, height: Float) {
        dob.x = x
        dob.y = y
        setObjectSize(dob, width, height)
    }

    /**
     * True when child is ancestor itself or lies anywhere below it.
     */
    @JvmStatic
    fun isDescendantOf(child: DisplayObject?, ancestor: DisplayObject?): Boolean {
        if (ancestor == null) return false
        var o: DisplayObject? = child
        while (o != null) {
            if (o === ancestor) return true
            o = o.parent
        }
        return false
    }

    /**
     * Adds child to parent when visible is true, removes it when false; either only if needed.
     */
    @JvmStatic
    fun nest(parent: DisplayObjectContainer, child: DisplayObject?, visible: Boolean) {
        nestAt(parent, child, visible, -1)
    }

    /**
     * A child never made (null) is left out.
     */
    @JvmStatic
    fun nestAt(parent: DisplayObjectContainer, child: DisplayObject?, visible: Boolean, index: Int) {
        if (child == null) return
        if (visible) {
            if (child.parent !== parent) parent.addChildAt(child, index)
        } else if (child.parent === parent) {
            parent.removeChild(child)
        }
    }

    /**
     * Follows child names separated by "/", e.g. "house/door"; null when a name is missing.
     */
    @JvmStatic
    fun findByPath(container: DisplayObjectContainer, path: String): DisplayObject? {
        var current: DisplayObject = container
        for (name in path.split("/")) {
            if (name.isEmpty()) continue
            val c = current as? DisplayObjectContainer ?: return null
            current = c.getChildByNameOrNull(name) ?: return null
        }
        return current
    }

    private fun addBounds(dob: DisplayObject, inverse: FloatArray, box: FloatArray) {
        if (!dob.isVisible) return
        if (dob is TextureSprite) {
            val v = dob.vertices
            val size = dob.texture?.size
            if (v != null) {
                for (i in 0 until 4) addPoint(dob, v[i * 2], v[i * 2 + 1], inverse, box)
            } else if (size != null) {
                addPoint(dob, 0f, 0f, inverse, box)
                addPoint(dob, size.width, size.height, inverse, box)
                addPoint(dob, size.width, 0f, inverse, box)
                addPoint(dob, 0f, size.height, inverse, box)
            }
        } else if (dob is Control) {
            addPoint(dob, 0f, 0f, inverse, box)
            addPoint(dob, dob.getWidth(), dob.getHeight(), inverse, box)
        }
        if (dob is DisplayObjectContainer) {
            for (child in dob.children) addBounds(child, inverse, box)
        }
    }

    private fun addPoint(dob: DisplayObject, x: Float, y: Float, inverse: FloatArray, box: FloatArray) {
        val m = dob.worldTransform
        val wx = m[0] * x + m[1] * y + m[2]
        val wy = m[3] * x + m[4] * y + m[5]
        val lx = inverse[0] * wx + inverse[1] * wy + inverse[2]
        val ly = inverse[3] * wx + inverse[4] * wy + inverse[5]
        box[0] = Math.min(box[0], lx)
        box[1] = Math.min(box[1], ly)
        box[2] = Math.max(box[2], lx)
        box[3] = Math.max(box[3], ly)
    }

    private fun invert(m: FloatArray): FloatArray {
        val det = m[0] * m[4] - m[1] * m[3]
        if (det == 0f) return floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f)
        val a = m[4] / det
        val b = -m[1] / det
        val c = -m[3] / det
        val d = m[0] / det
        return floatArrayOf(a, b, -(a * m[2] + b * m[5]), c, d, -(c * m[2] + d * m[5]))
    }
}
