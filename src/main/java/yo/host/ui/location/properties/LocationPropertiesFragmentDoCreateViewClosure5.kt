/*
 * Shows each non-null Notice as a Toast on the activity, with the Toast duration taken from the
 * notice's isError flag through toInt.
 */
package yo.host.ui.location.properties

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.core.intent.util.toInt
import yo.host.ui.landscape.state.model.Notice

internal class LocationPropertiesFragmentDoCreateViewClosure5(private val activity: AppCompatActivity) : (Notice?) -> Unit {
    override fun invoke(n: Notice?) {
        n ?: return
        Toast.makeText(activity, n.message, n.isError.toInt()).show()
    }
}
