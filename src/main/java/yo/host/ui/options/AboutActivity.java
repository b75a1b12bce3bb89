/*
 * Shows a single centred text: the app name and, when the package info can be read, a translated
 * Version label with the version name on a second line.
 */
package yo.host.ui.options;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import app.host.BaseActivity;

import rs.lib.mp.locale.LocaleStrings;

import yo.app.R;
import yo.host.HostManager;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity {

    public AboutActivity() {
        super(HostManager.getInstance().loadCallback);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(LocaleStrings.translate("About"));
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Without a version the text is the app name alone.
            version = null;
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(18);
        text.setText(getString(R.string.app_name) + (version != null ? "\n" + LocaleStrings.translate("Version") + " " + version : ""));
        setContentView(text);
    }
}
