/*
 * Does-nothing Ok-button listener; clicks are rehandled after the dialog shows.
 */
package yo.host.rename

import android.content.DialogInterface

internal object OkClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
