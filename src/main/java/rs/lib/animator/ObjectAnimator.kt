package rs.lib.animator

/**
 * A float property animator under the name its other users give it.
 */
class ObjectAnimator(target: Any, property: String) : PropertyAnimator(target, property, null) {
    companion object {
        @JvmStatic
        fun create(target: Any, property: String): ObjectAnimator = ObjectAnimator(target, property)

        @JvmStatic
        fun ofFloat(target: Any, property: String): ObjectAnimator = ObjectAnimator(target, property)
    }
}
