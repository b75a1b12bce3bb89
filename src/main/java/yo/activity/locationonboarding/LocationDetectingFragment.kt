package yo.activity.locationonboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.host.BaseFragment
import rs.lib.mp.locale.LocaleStrings
import yo.app.R

/**
 * Screen shown while the onboarding finds the device's location; the controller moves on from it
 * when a location is found or detection gives up.
 */
class LocationDetectingFragment : BaseFragment() {
    init {
        logTag = "LocationDetectingFragment"
    }

    /**
     * Not restored; the controller's detection does not survive the process.
     */
    override fun canRestore(): Boolean = false

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_detecting_fragment, container, false)
        view.findViewById<TextView>(R.id.top_text)!!.text = LocaleStrings.translate("Detecting location...")
        return view
    }
}
