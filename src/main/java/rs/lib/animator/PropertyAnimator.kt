package rs.lib.animator

/**
 * Animates one property of an object (through its setter, e.g. "alpha" by setAlpha) from its
 * value at the start to a target value: a float, or with an evaluator an int such as a colour.
 */
open class PropertyAnimator(private var target: Any, private val property: String, private val evaluator: ColorEvaluator?) : Animator() {
    private var fromFloat = 0f
    private var toFloat = 0f
    private var fromInt = 0
    private var toInt = 0
    private val name = property.substring(0, 1).uppercase() + property.substring(1)

    fun setTarget(value: Any) {
        target = value
    }

    fun setTargetValue(value: Float) {
        toFloat = value
    }

    fun setFloatValue(value: Float) {
        toFloat = value
    }

    /**
     * The last value is the target.
     */
    fun setFloatValues(vararg values: Float) {
        toFloat = values.last()
    }

    fun setIntValue(value: Int) {
        toInt = value
    }

    override fun begin() {
        val value = target.javaClass.getMethod("get$name").invoke(target)
        if (evaluator != null) fromInt = value as Int else fromFloat = (value as Number).toFloat()
    }

    override fun apply(fraction: Float) {
        if (evaluator != null) {
            target.javaClass.getMethod("set$name", Int::class.javaPrimitiveType).invoke(target, evaluator.evaluate(fraction, fromInt, toInt))
        } else {
            target.javaClass.getMethod("set$name", Float::class.javaPrimitiveType).invoke(target, fromFloat + (toFloat - fromFloat) * fraction)
        }
    }

    companion object {
        @JvmStatic
        fun create(target: Any, property: String): PropertyAnimator = PropertyAnimator(target, property, null)

        @JvmStatic
        fun ofFloat(target: Any, property: String): PropertyAnimator = PropertyAnimator(target, property, null)

        @JvmStatic
        fun ofObject(target: Any, property: String, evaluator: ColorEvaluator): PropertyAnimator = PropertyAnimator(target, property, evaluator)
    }
}
