package yo.tv.landscapes

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel

/**
 * The landscape organizer on TV: the browse screen of landscape categories, whose pick goes back
 * to the caller as the result, as on the phone.
 */
class TvLandscapeOrganizerActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is the activity's, so the browse fragment and this screen share it.
        val viewModel = ViewModelProviders.of(this).get(LandscapeOrganizerViewModel::class.java)
        viewModel.getResultData().observe(this) { result ->
            val intent = Intent()
            result.writeToIntent(intent)
            setResult(result.tabIndex, intent)
            finish()
        }
        if (savedInstanceState == null) {
            val fragment = LandscapeOrganizerBrowseFragment()
            fragment.arguments = intent.extras ?: Bundle()
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }
}
