/*
 * Finishes a manifest load for a card fragment: on success, cached info for its landscape fills an
 * empty landscapeInfo and refreshes the view model.
 */
package yo.host.ui.landscape.card

import rs.lib.mp.x.Event
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask

internal class LandscapeInfoLoadCallback constructor(
    private val task: LandscapeManifestLoadTask,
    private val fragment: LandscapeCardFragment
) : Function1<Event, Unit> {
    override fun invoke(event: Event) {
        if (this.task.isSuccess) {
            var info = LandscapeInfoCollection.get(fragment.landscapeItem.landscapeId)
            if (info != null) {
                if (fragment.landscapeItem.landscapeInfo == null) {
                    fragment.landscapeItem.landscapeInfo = info
                }
                fragment.cardViewModel.updateLandscapeInfo(info)
            }
        }
        // Runs whether or not the load succeeded, so the fragment drops the finished task.
        fragment.manifestLoadTask = null
    }
}
