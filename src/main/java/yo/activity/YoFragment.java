/*
 * Abstract base for the app's fragments. Subclasses implement reset, incoming intent handling,
 * back handling and selected state, and they share rootView plus the active and visible flags;
 * isActive reads active.
 */
package yo.activity;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class YoFragment extends Fragment {
	protected View rootView;
	protected boolean active = false;
	protected boolean visible = true;

	public abstract void onReset();

	public abstract void handleIntent(Intent fragmentIntent);

	public abstract boolean handleBack();

	public abstract void setSelectedState(boolean b);

	public boolean isActive() {
		return active;
	}
}
