/*
 * Gives an EditText focus and places the cursor after its last character, optionally also asking
 * for the soft keyboard.
 */
package yo.valdero.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextHelper {

	public static void focusEditText(EditText editText) {
		Editable text = editText.getText();
		// Null or empty text skips setSelection and leaves the cursor wherever focus puts it.
		boolean isEmpty = text == null || TextUtils.isEmpty(text.toString());
		editText.requestFocus();
		if (!isEmpty) {
			editText.setSelection(text.toString().length());
		}
	}

	public static void focusEditTextAndShowKeyboard(EditText editText) {
		Editable text = editText.getText();
		boolean isEmpty = text == null || TextUtils.isEmpty(text.toString());
		editText.requestFocus();
		if (!isEmpty) {
			editText.setSelection(text.toString().length());
		}
		InputMethodManager methodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's current state using the implicit flag, rather than
		// forcing the keyboard visible.
		methodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

}
