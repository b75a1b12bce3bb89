package yo.host.ui.location.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * A text field that tells its listener when the back key is pressed while the soft keyboard is up.
 */
public class EditTextWithBackListener extends EditText {
    public interface OnEditTextImeBackListener {
        /** True when the back key is used up here. */
        boolean onImeBack(EditTextWithBackListener ctrl, String text);
    }

    private OnEditTextImeBackListener onImeBackListener;

    public EditTextWithBackListener(Context context) {
        super(context);
    }

    public EditTextWithBackListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
        onImeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onImeBackListener != null
                && onImeBackListener.onImeBack(this, String.valueOf(getText()))) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
