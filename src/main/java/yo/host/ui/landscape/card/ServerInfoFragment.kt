package yo.host.ui.landscape.card

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import rs.lib.mp.locale.LocaleStrings
import yo.app.R
import yo.host.ui.landscape.category2.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * The card's line about where the landscape comes from: the landscape's id on the server, or the
 * app's own id of a built-in landscape.
 */
class ServerInfoFragment : Fragment() {
    fun bindView(view: ViewGroup) {
        val item = checkNotNull(requireArguments().getParcelable<LandscapeViewItem>(KEY_ITEM))
        view.findViewById<TextView>(R.id.title).text = LocaleStrings.translate("Landscape ID")
        view.findViewById<TextView>(R.id.summary).text =
            if (LandscapeInfo.isRemote(item.landscapeId)) item.shortId else item.landscapeId
    }

    companion object {
        private const val KEY_ITEM = "item"

        fun newInstance(item: LandscapeViewItem): ServerInfoFragment {
            val fragment = ServerInfoFragment()
            fragment.arguments = Bundle().apply { putParcelable(KEY_ITEM, item) }
            return fragment
        }
    }
}
