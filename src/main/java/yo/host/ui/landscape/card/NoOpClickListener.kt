package yo.host.ui.landscape.card

import android.content.DialogInterface

// Dialog button listener that intentionally does nothing
internal object NoOpClickListener : DialogInterface.OnClickListener {
    /**
     * Pressing the button still dismisses the dialog; there is nothing else to do.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
