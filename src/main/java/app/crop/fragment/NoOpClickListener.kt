/*
 * Dialog button listener whose callback ignores every click.
 */
package app.crop.fragment

import android.content.DialogInterface

class NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
