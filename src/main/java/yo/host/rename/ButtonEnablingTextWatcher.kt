/*
 * Keeps a button enabled only while the watched text is non-empty; the other two callbacks do
 * nothing.
 */
package yo.host.rename

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class ButtonEnablingTextWatcher internal constructor(private val button: Button) : TextWatcher {
    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        // Whitespace-only text still counts as non-empty here.
        button.isEnabled = sequence != null && sequence.isNotEmpty()
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(editable: Editable?) {
    }

}
