/*
 * A suspend block that rethrows its stored error whenever it is invoked.
 */
package app.radar.tile

import kotlinx.coroutines.CoroutineScope

internal class OverlayFailureCoroutine(
    private val error: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        throw error
    }
}
