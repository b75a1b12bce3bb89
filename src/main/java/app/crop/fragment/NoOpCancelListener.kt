/*
 * Dialog cancel listener whose callback does nothing at all.
 */
package app.crop.fragment

import android.content.DialogInterface

object NoOpCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
    }
}
