/*
 * Shows a discounted full-version offer as one guide step. When the step begins, it either opens
 * the direct-purchase screen or builds an alert dialog with a localized title, a discount line, a
 * feature summary, a pre-checked "Remind Me Later" box and a banner image chosen by discount and
 * language. The button and the image open the store listing and finish the step. Cancelling copies
 * the checkbox and, if it is ticked, pushes the next offer launch further out before finishing.
 * Every close tells the host fragment the dialog has closed, pairing with the onDialogOpen call
 * made just before show.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.DebugLog;

import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.ArrayUtil;

import yo.app.R;
import yo.host.HostManager;
import yo.host.options.DebugSettings;
import yo.host.options.GeneralOptions;
import yo.host.options.OfferOptions;
import yo.host.nav.PicassoUtil;
import yo.host.nav.UnlockNavigator;

public class SaleGuideStep extends SimpleGuideStep {
    /**
     * Copy of the checkbox state, refreshed on cancel, dismiss and image click; only onSkipped
     * reads it to decide whether to reschedule.
     */
    private boolean remindMe = false;
    /**
     * Whether the offer launch count was 0 just before showSaleDialog overwrote it with -1.
     */
    private boolean firstTime;

    public SaleGuideStep(GuideHost guide) {
        super(guide);
    }

    /**
     * The button path dismisses rather than cancels, so onCancel and the reschedule in onSkipped
     * do not run; onDismiss still runs and closes out the fragment's dialog state.
     */
    private void onGetFullVersionClick(Dialog dialog, View v) {
        openFullVersion();
        dialog.dismiss();
        finish();
    }

    /**
     * The checkbox is copied here, but dismiss() does not fire the cancel listener, so this path
     * also never reaches onSkipped.
     */
    private void onAlertIconClick(CheckBox checkbox, Dialog dialog, View v) {
        remindMe = checkbox.isChecked();
        openFullVersion();
        dialog.dismiss();
        finish();
    }

    /**
     * Runs on back press or on a touch outside the dialog (the dialog is cancelable and cancels on
     * outside touch); Android then also fires the dismiss listener, so onDismiss follows.
     */
    private void onCancel(CheckBox checkbox, DialogInterface dialog) {
        remindMe = checkbox.isChecked();
        onSkipped();
    }

    /**
     * Runs after every close, whether by button, image or cancel, balancing the onDialogOpen call
     * made before show.
     */
    private void onDismiss(CheckBox checkbox, DialogInterface dialog) {
        remindMe = checkbox.isChecked();
        guide.getFragment().onDialogClose();
    }

    private void onSkipped() {
        DebugLog.logDebug("skipped, remindMe=" + this.remindMe);

        // Schedules the next showing delta sessions ahead and doubles the delta, so each later
        // reminder waits twice as long; for example, count 10 and delta 5 give launch count 15 and
        // delta 10.
        if (remindMe) {
            long count = GeneralOptions.getActivitySessionCount();
            long delta = OfferOptions.getOfferLaunchDelta("sale");
            OfferOptions.setOfferLaunchDelta("sale", 2 * delta);
            OfferOptions.setOfferLaunchCount("sale", count + delta);
        }

        finish();
    }

    private void openFullVersion() {
        UnlockNavigator.openFreeStoreListing(guide.getFragment().getActivity());
    }

    private void showSaleDialog() {
        // Read before the next line overwrites the count.
        this.firstTime = OfferOptions.getOfferLaunchCount("sale") == 0;
        // Written before the dialog appears, so the offer is marked as shown even if the user
        // closes it without choosing; onSkipped may then replace it with a future session count.
        OfferOptions.setOfferLaunchCount("sale", -1);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.sale_dialog_layout, null);

        long discountPercents = HostManager.getInstance().getStateManager().getDiscountPercent();
        ((TextView)view.findViewById(R.id.name)).setText("WeatherScope" + " - " + LocaleStrings.translate("Full Version"));
        ((TextView)view.findViewById(R.id.sale)).setText(LocaleStrings.formatString("Sale! {0}% off", "" + discountPercents));
        TextView summaryTv = view.findViewById(R.id.summary);
        String defaultSummary = LocaleStrings.translate("No ads, no limitations, all landscapes available") + "\n" + "- " + LocaleStrings.translate("Forecast in notification area");
        String summary;
        // With no translation for the notification line, the combined default text is used;
        // otherwise the summary becomes three "- " bullet lines.
        if (LocaleStrings.getTranslation("Forecast in notification area") == null) {
            summary = defaultSummary;
        }
        else {
            summary = "- " + LocaleStrings.translate("No advertising") + "\n" +
                    "- " + LocaleStrings.translate("All landscapes available") + "\n" +
                    "- " + LocaleStrings.translate("Forecast in notification area");
        }
        summaryTv.setText(summary);

        CheckBox checkbox = (CheckBox)view.findViewById(R.id.alert_checkbox);
        checkbox.setVisibility(View.VISIBLE);
        // Starts checked, so a plain cancel schedules a reminder unless the user unticks the box.
        checkbox.setChecked(true);
        checkbox.setText(LocaleStrings.translate("Remind Me Later"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getApp().getActivity());
        builder
                .setView(view)
                .setCancelable(true);

        // Created before the listeners are attached so that the click lambdas can capture it.
        final Dialog dialog = builder.create();

        Button button = view.findViewById(R.id.add_button);
        button.setText(LocaleStrings.translate("Get Full Version"));
        button.setOnClickListener(v -> onGetFullVersionClick(dialog, v));

        ImageView icon = (ImageView)view.findViewById(R.id.image);
        icon.setOnClickListener(v -> onAlertIconClick(checkbox, dialog, v));
        // The discount number is appended to the base path, then "/<language>.png"; for example,
        // 30% with German gives the base followed by "30/de.png".
        String url = DebugSettings.toServerUrl("http://weatherscope.example/img/forever/sale", "/img/forever/sale") + discountPercents;
        String languageCode = LocaleStrings.getLanguageCode(LocaleStrings.getLanguage());
        // Ukrainian is served the Russian image, and any language missing from the list falls back
        // to "en".
        if ("uk".equals(languageCode)) {
            languageCode = "ru";
        }
        String supportedLanguages = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr";
        String[] list = supportedLanguages.split(",");
        if (!ArrayUtil.instance.contains(list, languageCode)) {
            languageCode = "en";
        }
        url += "/" + languageCode + ".png";
        guide.getFragment().getActivity();
        PicassoUtil.loadImage(url, R.drawable.ic_yowindow, icon);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(dialogInstance -> onCancel(checkbox, dialogInstance));
        dialog.setOnDismissListener(dialogInstance -> onDismiss(checkbox, dialogInstance));

        // Must come before show so that the close reported by onDismiss always has a matching
        // open.
        guide.getFragment().onDialogOpen();
        dialog.show();

    }

    private void showSaleIfNeeded() {
        // With direct purchase enabled, the step opens the full-version screen and returns without
        // showing the dialog, touching offer counters or finishing.
        if (HostManager.getInstance().getModel().getBillingModel().isDirectPurchaseEnabled()) {
            UnlockNavigator.openFullVersion(guide.getFragment().getContext(), true);
            return;
        }

        showSaleDialog();
    }

    @Override
    protected void onBegin() {
        this.showSaleIfNeeded();
    }

}
