/*
 * Shows the location found by IP lookup and asks the user to accept it; Yes calls the controller's
 * onConfirmationOk and No calls onConfirmationNo, and both of those end onboarding.
 */
package yo.activity.locationonboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import rs.lib.mp.locale.LocaleStrings
import yo.activity.MainActivity
import yo.app.R
import app.host.BaseFragment
import yo.lib.mp.model.location.LocationInfoCollection

class ConfirmationFragment : BaseFragment() {
    init {
        logTag = "ConfirmationFragment"
    }

    override fun canRestore(): Boolean = false

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ip_location_confirmation_fragment, container, false)
        // The controller is taken from the hosting activity, so this fragment only works when that
        // activity is a MainActivity.
        val controller = (activity as MainActivity).onboardingController
        val rightButton = view.findViewById<Button>(R.id.right_button)!!
        // Marking the Yes button activated sets it apart from the No button.
        rightButton.isActivated = true
        rightButton.text = LocaleStrings.translate("Yes")
        rightButton.setOnClickListener { controller.onConfirmationOk() }
        val leftButton = view.findViewById<Button>(R.id.left_button)!!
        leftButton.text = LocaleStrings.translate("No")
        leftButton.setOnClickListener { controller.onConfirmationNo() }
        val topTextView = view.findViewById<TextView>(R.id.top_text)!!
        // The controller only shows this fragment from continueWithIpLocation after ipLocation is
        // set, so a null here throws rather than drawing an empty screen.
        val info = controller.ipLocation ?: throw NullPointerException("ipLocationInfo is null")
        // The location is looked up again in the collection by its server landscape id, and
        // requireInfo is expected to yield an entry for that id.
        val locationInfo = LocationInfoCollection.requireInfo(info.serverLandscapeId)
        topTextView.text = locationInfo.nameOrServerName
        val bottomTextView = view.findViewById<TextView>(R.id.bottom_text)!!
        bottomTextView.text = LocaleStrings.translate("Is this your location?")
        return view
    }
}
