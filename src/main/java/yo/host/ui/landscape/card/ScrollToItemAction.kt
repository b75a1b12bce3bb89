/*
 * Scrolls the fragment's list toward an item, then once layout finishes adjusts it into view and
 * runs onDone.
 */
package yo.host.ui.landscape.card

import androidx.recyclerview.widget.LinearLayoutManager
import k.a.o.view.performAfterLayoutFinishes

internal class ScrollToItemAction(
    private val fragment: LandscapeCardFragment,
    private val position: Int,
    private val onDone: Function0<Unit>
) : Function0<Unit> {
    override fun invoke() {
        (fragment.recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position + 1, 0)
        fragment.recyclerView.performAfterLayoutFinishes {
            fragment.scrollItemIntoView(position)
            onDone.invoke()
        }
    }
}
