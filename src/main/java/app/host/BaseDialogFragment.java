/*
 * Builds a dialog fragment's real dialog only when the host activity's async resources are ready;
 * otherwise it returns the default dialog and dismisses itself in onStart. The host activity is
 * cast to AsyncResourcesOwner, so any other host makes the cast throw a ClassCastException.
 */
package app.host;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.core.DebugLog;

import rs.lib.mp.Timer;

public abstract class BaseDialogFragment extends DialogFragment {

    private final String logTag = getClass().getSimpleName();

    protected abstract Dialog createDialog(Bundle savedInstanceState);

    private final boolean isReady() {
        FragmentActivity activity = getActivity();
        // Without an attached activity the fragment counts as not ready.
        if (activity == null) return false;
		Timer asyncResources = ((AsyncResourcesOwner)activity).getAsyncResources();
        // As in BaseActivity, a null timer counts as ready here.
        return asyncResources == null || asyncResources.isActive();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean isReady = isReady();
        DebugLog.logTagged(logTag, "onCreateDialog: ready=" + isReady);
        // The plain default dialog is only a placeholder here, since onStart dismisses it.
        if (!isReady) return super.onCreateDialog(savedInstanceState);

        return createDialog(savedInstanceState);
    }

	@Override
	public void onStart() {
		super.onStart();

		if (!isReady()) {
			dismiss();
		}
	}
}
