/*
 * Shows the first onboarding screen on Android 6 and later, explaining why location access is
 * wanted before the system permission prompt appears. Next hands control to the controller's
 * onExplanationNext, which requests the permission. The illustration is hidden on phones in
 * landscape, and this is checked both when the view is built and on each later configuration
 * change.
 */
package yo.activity.locationonboarding

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.core.DeviceProfile
import rs.lib.mp.locale.LocaleStrings
import yo.activity.MainActivity
import yo.app.R
import yo.host.HostManager
import app.host.BaseFragment

class ExplanationFragment : BaseFragment() {
    init {
        logTag = "ExplanationFragment"
    }

    override fun canRestore(): Boolean = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change is assumed to arrive while the view exists; checkNotNull throws
        // IllegalStateException otherwise.
        val rootView = checkNotNull(view)
        updateImageVisibility(rootView)
    }

    private fun updateImageVisibility(view: View) {
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val imageView = view.findViewById<ImageView>(R.id.image)!!
        // Only phones in landscape lose the image: a landscape tablet or any portrait device keeps
        // it visible.
        imageView.visibility = if (!isPortrait && DeviceProfile.isPhone) View.GONE else View.VISIBLE
    }

    @SuppressLint("SetTextI18n")
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_permission_explanation_fragment, container, false)
        val button = view.findViewById<Button>(R.id.button)!!
        button.text = LocaleStrings.translate("Next")
        button.setOnClickListener { (activity as MainActivity).onboardingController.onExplanationNext() }
        val topTextView = view.findViewById<TextView>(R.id.top_text)!!
        topTextView.text = LocaleStrings.translate("Allow YoWindow to access your location")
        val bottomTextView = view.findViewById<TextView>(R.id.bottom_text)!!
        bottomTextView.text = LocaleStrings.translate("Get accurate weather forecast right for your location.")
        val backgroundInfoView = view.findViewById<TextView>(R.id.background_info)!!
        // The background-access note is shown only below API level 30; its text is still built and
        // assigned at any level.
        backgroundInfoView.visibility = if (Build.VERSION.SDK_INT >= 30) View.GONE else View.VISIBLE
        var text = LocaleStrings.translate("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        // The ads sentence is appended, joined by one space, only while the ads model reports
        // itself enabled.
        if (HostManager.getInstance().model.ads.isEnabled) {
            text += " " + LocaleStrings.translate("This data is also used to support ads.")
        }
        backgroundInfoView.text = text
        // Called here as well because onConfigurationChanged covers only changes that happen after
        // the view was created.
        updateImageVisibility(view)
        return view
    }
}
