/*
 * Builds an AlertDialog with one text field for a location name and reports the outcome through
 * three optional callbacks. The field is pre-filled with the cursor at its end, and the buttons
 * depend on the flags. Once the dialog shows, the positive button's click is replaced: the name is
 * trimmed, and only a non-empty result goes to submitCallback before the dialog is dismissed.
 * Cancellation goes to cancelCallback, and every dismissal goes to dismissCallback.
 */
package yo.host.rename

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import rs.lib.mp.locale.LocaleStrings
import yo.app.R

class RenameLocationDialog(private val activity: Activity) {
    var submitCallback: ((String) -> Unit)? = null
    var cancelCallback: (() -> Unit)? = null
    var dismissCallback: (() -> Unit)? = null

    fun createDialog(title: String, hint: String, locationName: String?, flags: Int): AlertDialog {
       val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        val view = LayoutInflater.from(activity).inflate(R.layout.rename_location_dialog, null)
        val locationNameEdit = view.findViewById<EditText>(R.id.location_name)!!
        locationNameEdit.hint = hint
        locationNameEdit.setText(locationName)
        if (locationName != null && locationName.isNotEmpty()) {
            locationNameEdit.setSelection(locationName.length)
        }

        builder.setView(view)

        val dialog = builder.create()

        // Fires after submit, cancel or any other dismissal, so on a successful submit
        // dismissCallback runs after submitCallback.
        dialog.setOnDismissListener { dismissCallback?.invoke() }

        // Flag 0x10 shows a single "Next" button instead of "Ok" and "Cancel"
        if ((flags and 0x10) != 0) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleStrings.translate("Next"), NextClickListener)
        } else {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleStrings.translate("Ok"), OkClickListener)
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleStrings.translate("Cancel")) { _, _ ->
               cancelCallback?.invoke()
            }
        }
        // Covers cancellation such as the back key; the Cancel button reports through its own
        // handler above.
        dialog.setOnCancelListener {
            cancelCallback?.invoke()
        }

        dialog.setOnShowListener {
            val okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

            // Set on the view rather than through setButton because this listener bypasses
            // AlertDialog's automatic dismiss, so an empty name leaves the dialog open.
            okButton.setOnClickListener {
               var name: String = locationNameEdit.text.toString()
                if (!TextUtils.isEmpty(name)) {
                    // Strip leading and trailing whitespace and control characters
                    val len = name.length
                    var st = 0
                    var off = 0
                    var first = false
                    var line: Boolean
                    // Example: "  Home\t" (length 7) moves st to 2, then raises off to 1 at the
                    // tab and stops at 'e', giving subSequence(2, 6) = "Home".
                    while (st <= len - 1 - off) {
                        line = name[if (!first) st else len - 1 - off] <= ' '
                        if (!first) {
                            if (line) {
                                st++
                            } else {
                                first = true
                            }
                        } else {
                            if (!line) {
                                break
                            }
                            off++
                        }
                    }
                    name = name.subSequence(st, len - off).toString()
                }
                // An all-whitespace name leaves st equal to the length, so the result is empty and
                // nothing is submitted.
                if (name.isEmpty()) {
                    return@setOnClickListener
                }

                submitCallback?.invoke(name)
                dialog.dismiss()
            }

            // Added on show because the button only exists then; its enabled state is not updated
            // until the first edit.
            locationNameEdit.addTextChangedListener(ButtonEnablingTextWatcher(okButton))
            val imm = (okButton.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            imm.showSoftInput(locationNameEdit, 0)
        }
        // Posted so the keyboard call runs after the focus change settles; gaining focus shows the
        // keyboard, losing focus hides it.
        locationNameEdit.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            v.post(object : Runnable {
                override fun run() {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    if (hasFocus) {
                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
                    } else {
                        imm.hideSoftInputFromWindow(v.windowToken, 0)
                    }
                }
            })
        }

        locationNameEdit.requestFocus()
        return dialog
    }
}
