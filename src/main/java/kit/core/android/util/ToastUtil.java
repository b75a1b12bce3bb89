package kit.core.android.util;

import android.widget.Toast;

/**
 * Toast helpers.
 */
public final class ToastUtil {
    private ToastUtil() {
    }

    /** Errors stay on screen longer than plain notices. */
    public static int getDuration(boolean isError) {
        return isError ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    }
}
