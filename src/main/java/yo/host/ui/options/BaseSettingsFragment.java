/*
 * Base class for preference screens that runs the subclass's setup only when the host activity is
 * usable. onCreate is final. It records whether the activity is ready and calls onSettingsCreate
 * only in that case, so subclasses put their setup there rather than overriding onCreate. A host
 * that is not a BaseActivity counts as ready. A BaseActivity counts as ready only while its async
 * resources are active. The click and change handlers return false by default.
 */
package yo.host.ui.options;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.host.BaseActivity;

public abstract class BaseSettingsFragment extends PreferenceFragmentCompat implements
        androidx.preference.Preference.OnPreferenceClickListener,
        androidx.preference.Preference.OnPreferenceChangeListener
{
    private boolean activityReady;

    public BaseSettingsFragment() {
        this.setRetainInstance(false);
    };

    private boolean isActivityReady() {
        boolean ready = !(this.getActivity() instanceof BaseActivity) || ((BaseActivity)this.getActivity()).getAsyncResources().isActive();
        return ready;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityReady = isActivityReady();
        if (activityReady) {
            onSettingsCreate(savedInstanceState);
        }
    }

    protected abstract void onSettingsCreate(Bundle savedInstanceState);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A transparent divider with zero height removes the separators between preference rows.
        this.setDivider(new ColorDrawable(0));
        setDividerHeight(0);
        return view;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
