/*
 * A (String) -> Boolean function that returns true only for strings exactly equal to
 * expectedValue.
 */
package yo.lib.mp.model.location

internal class StringMatchPredicate(private val expectedValue: String) : (String) -> Boolean {
    override fun invoke(value: String): Boolean {
        return matches(value)
    }

    fun matches(value: String): Boolean {
        return value == expectedValue
    }
}
