/*
 * A single shared click listener that cancels whichever dialog it is attached to, whatever button
 * was pressed.
 */
package yo.host.ui.location.properties

import android.content.DialogInterface

internal object LocationPropertiesFragmentShowSeasonChangeConfirmationDialogClosure2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
