package yo.host.ui.landscape.category

import android.view.View
import android.widget.Button
import android.widget.TextView
import rs.lib.mp.locale.LocaleStrings
import yo.app.R
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel

/**
 * The row below the last category when the next categories failed to load, with a retry button.
 */
class ErrorLoadingViewHolder(itemView: View, private val viewModel: LandscapeOrganizerViewModel) : CategoryBaseViewHolder(itemView) {
    override val viewType: Int
        get() = 3

    fun bind() {
        itemView.findViewById<TextView>(R.id.message).text = LocaleStrings.translate("Network error")
        val button = itemView.findViewById<Button>(R.id.button)
        button.text = LocaleStrings.translate("Retry")
        button.setOnClickListener { viewModel.onRetryShowcaseLoad() }
    }
}
