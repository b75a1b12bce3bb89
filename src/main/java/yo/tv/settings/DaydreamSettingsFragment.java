/*
 * Shows a daydream help step with no actions of its own. A custom guidance stylist inflates its
 * own layout and fills its help text view from an HTML string resource. Inline images in that HTML
 * are resolved through SettingsImageGetter, which maps the image source names "settings" and
 * "daydream" to small drawables and returns null for any other name.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.mp.locale.LocaleStrings;

import yo.app.R;

@SuppressLint("NewApi")
public class DaydreamSettingsFragment extends GuidedStepFragment {

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedState) {
        String title = LocaleStrings.translate("Daydream");
        String description = null;
        String breadcrumb = "YoWindow";
        return new GuidanceStylist.Guidance(title, description, breadcrumb, ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_system_daydream_white_48dp));
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, GuidanceStylist.Guidance guidance) {
                // The superclass inflates the layout given by onProvideLayoutId, so that layout
                // must contain a TextView with id help.
                View view = super.onCreateView(inflater, container, guidance);

                // FROM_HTML_MODE_COMPACT and this four-argument fromHtml both need API level 24;
                // the class-level NewApi suppression silences the lint check for them.
                int flags = android.text.Html.FROM_HTML_MODE_COMPACT;
                TextView helpText = (TextView) view.findViewById(R.id.help);
                // The null tag handler leaves tags without built-in support to Html's default
                // handling.
                Spanned parsed = Html.fromHtml(getString(R.string.daydream_help), flags, new SettingsImageGetter(), null);
                helpText.setText(parsed);

                return view;
            }

            @Override
            public int onProvideLayoutId() {
                return R.layout.tv_daydream_guidance;
            }
        };
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // No actions are added, so the step shows only the guidance panel.
        super.onCreateActions(actions, savedInstanceState);
    }

    private class SettingsImageGetter implements android.text.Html.ImageGetter {

        @Override
        public Drawable getDrawable(String src) {
            int resId;
            // The src string is the image source named inside the help HTML.
            switch (src) {
                case "settings": {
                    resId = R.drawable.ic_settings_white_24px;
                    break;
                }
                case "daydream": {
                    resId = R.drawable.ic_settings_system_daydream_white_24px;
                    break;
                }
                default: {
                    return null;
                }
            }

            Drawable drawable = getResources().getDrawable(resId);
            // An image span draws the drawable within its bounds, so they must be set before
            // returning; here they are the drawable's intrinsic size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }

    }
}
