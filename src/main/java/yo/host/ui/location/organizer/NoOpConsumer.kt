/*
 * Accepts any value, including null, and does nothing with it.
 */
package yo.host.ui.location.organizer

internal object NoOpConsumer: (Any?) -> Unit {
    override fun invoke(value: Any?) {
    }

}
