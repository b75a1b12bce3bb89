/*
 * Provides a list row that holds a horizontal strip of five landscape thumbnail cards, each sized
 * to a square of the given pixel size. The cards are inflated once, when the holder is created,
 * and stay as empty shells here.
 */
package yo.host.ui.landscape.category2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt
import yo.app.R
import yo.host.ui.landscape.category.CategoryBaseViewHolder

class LandscapeThumbnailsViewHolder(itemView: View, thumbnailSize: Int) : CategoryBaseViewHolder(itemView) {
    /**
     * This is the container the thumbnail cards are appended to.
     */
    private val thumbnails = itemView.findViewById<ViewGroup>(R.id.thumbnails)

    override val viewType: Int
        get() = 4

    init {
        // The range 0..4 is inclusive, so five cards are added.
        for (i in 0..4) {
            thumbnails.addView(ThumbnailFactory.inflateThumbnail(thumbnailSize, itemView as ViewGroup))
        }
    }

    companion object ThumbnailFactory {
        /**
         * The card is inflated against `parent` only so that it gets layout params from the
         * parent's type; attach is false, so the caller adds it itself. The thumbnail section's
         * params are set to size by size, and that same params object is then assigned to the
         * card's root view.
         */
        fun inflateThumbnail(size: Int, parent: ViewGroup): View {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false)
            val mask = view.findViewById<View>(R.id.thumbnail_section)
            val layoutParams = mask.layoutParams
            layoutParams.width = size.toFloat().roundToInt()
            layoutParams.height = size.toFloat().roundToInt()
            view.layoutParams = layoutParams
            return view
        }
    }
}
