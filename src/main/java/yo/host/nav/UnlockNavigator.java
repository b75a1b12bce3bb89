/*
 * Builds and starts the intents that lead the user to unlock the full version, to a store listing,
 * or to other apps that view or pick images, and shows two alert dialogs about app editions. When
 * the host registry reports in-app purchase as available, unlock requests go to the app's unlock
 * screen. Otherwise they go to the upgrade URL. Store openings fall back from the given URL to a
 * fixed listing and then to a toast, and each attempt is logged to analytics.
 */
package yo.host.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.AndroidRuntimeException;
import android.widget.Toast;

import rs.lib.mp.Analytics2;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.locale.LocaleStrings;

import yo.activity.unlock.UnlockIntentBuilder;
import yo.host.HostManager;
import yo.host.startup.HostModel;
import yo.host.options.GeneralOptions;

public class UnlockNavigator {
    public static Intent getUnlockIntent(Context context, int featureId) {
        // featureId reaches the unlock screen only when purchase is available. The store path
        // ignores it.
        return !HostManager.getInstance().getModel().getInfoRegistry().isPurchaseAvailable() ? createPlayStoreIntent(context) : createUnlockIntent(context, featureId);
    }

    public static Intent createPhotoPickerIntent() {
        Intent picker = Intent.createChooser(new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI), LocaleStrings.translate("Photo source"));
        // An empty initial intents array adds no choices beyond the apps that answer the pick
        // action.
        picker.putExtra("android.intent.extra.INITIAL_INTENTS", new Parcelable[0]);
        return picker;
    }

    public static Intent createUnlockIntent(Context context, int featureId) {
        return UnlockIntentBuilder.build(context, featureId, false, false);
    }

    private static Intent createPlayStoreIntent(Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(268435456);
        intent.setData(Uri.parse(HostModel.getUpgradeUrl()));
        return intent;
    }

    private static Intent createViewIntent(Context context, String url) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(268435456);
        intent.setData(Uri.parse(url));
        return intent;
    }

    /**
     * Shows the image in an app that views images.
     */
    public static void openImage(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        // The read grant lets the receiving app open a content URI it could not access otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    public static void openUnlockScreen(Context context, int featureId) {
        // There is no catch here, unlike openFullVersion and openStoreUrl, so a failure to start
        // reaches the caller.
        context.startActivity(getUnlockIntent(context, featureId));
    }

    public static void openFullVersion(Context context, boolean finish) {
        if (HostManager.getInstance().getModel().getInfoRegistry().isPurchaseAvailable()) {
            // Unlike createUnlockIntent, this passes feature id 0, true as the third argument and
            // the caller's finish flag. A start failure is recorded rather than thrown.
            Intent intent = UnlockIntentBuilder.build(context, 0, true, finish);
            try {
                context.startActivity(intent);
            } catch (AndroidRuntimeException runtimeException) {
                Crashlytics.recordException(runtimeException);
            }
        } else {
            openStoreListing(context);
        }
    }

    public static void showUninstallFreeDialog(Activity activity) {
        // Does nothing unless the general option enables this alert.
        if (!GeneralOptions.isShowUnlimitedVsFreeAlert()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = LocaleStrings.translate("Uninstall \"YoWindow Free\"");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(LocaleStrings.translate("You have both Full and Free editions of YoWindow installed.")).append("\n");
        stringBuilder.append(LocaleStrings.translate("Please, uninstall YoWindow Free, to avoid the confusion."));
        // The dialog cannot be cancelled, so its single button is the only way out. It requests
        // removal of the free package and then finishes the activity.
        builder.setMessage(stringBuilder.toString()).setCancelable(false).setTitle(title).setPositiveButton(LocaleStrings.translate("Uninstall \"YoWindow Free\""), (dialog, which) -> {
            Intent intent = new Intent("android.intent.action.DELETE", Uri.fromParts("package", "yo.app.free", null));
            activity.startActivity(intent);
            activity.finish();
        });
        builder.create().show();
    }

    public static void showIncompatibleDialog(Activity activity, String beta) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = ":( " + beta;
        builder.setMessage(LocaleStrings.translate("This version of the app is not compatible with your device.") + " " + LocaleStrings.translate("Please, install YoWindow from Google Play."));
        builder.setTitle(title);
        builder.setPositiveButton(LocaleStrings.translate("Open Google Play"), (dialog, which) -> {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setFlags(268435456);
            intent.setData(Uri.parse(HostModel.getStoreUrl()));
            // If no activity handles the store URL, nothing opens and the dialog still closes.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        });
        AlertDialog alert = builder.create();
        // Any dismissal finishes the activity, including the one that follows the button.
        alert.setOnDismissListener(dialog -> activity.finish());
        alert.show();
    }

    public static void openFreeStoreListing(Context context) {
        openStoreUrl(context, "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free");
    }

    public static void openStoreListing(Context context) {
        openStoreUrl(context, HostModel.getUpgradeUrl());
    }

    public static void openStoreUrl(Context context, String url) {
        // Tries the given URL first, then a fixed store web address, then shows a toast. The two
        // analytics events below are logged in every case, even when nothing opened.
        Intent intent = createViewIntent(context, url);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent browser = new Intent("android.intent.action.VIEW");
            browser.setFlags(268435456);
            browser.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));

            try {
                context.startActivity(browser);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, "No Activity found to open the store", Toast.LENGTH_SHORT).show();
            }
        }
        Analytics2.logEvent("click_open_unlimited_in_store", null);
        HostManager.getInstance().eventsLogger.logEvent("click_open_unlimited_in_store");
    }

    public static void openUri(Activity activity, Uri uri) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(uri);
        intent.addFlags(268435456);

        // A missing handler shows a translated error toast and records the exception instead of
        // crashing.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LocaleStrings strings = LocaleStrings.INSTANCE;
            Toast.makeText(activity, LocaleStrings.translate("Error"), Toast.LENGTH_SHORT).show();
            Crashlytics.recordException(e);
        }
    }
}
