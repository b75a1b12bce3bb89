/*
 * Walks the user through dialogs that ask for location permission, including background access,
 * then stores an int result and fires resultSignal. On API 30 and above, a missing fine-location
 * grant leads to the foreground dialog first. Granting it moves to the background dialog, which
 * requests background location and opens app settings if it is denied. Below API 30, an existing
 * background grant ends the flow at once; otherwise the legacy dialog requests
 * LocationPermissions.getRequiredPermissions() and falls back to the background dialog on any
 * denial. Results used: 1 after a grant, 2 after Skip or a denial, 3 after a cancel, an empty
 * foreground or background result, or opening settings. Listeners read getResult and remindLater
 * after the signal.
 */
package yo.host;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import util.AppPermissions;
import util.MemoryInfo;
import app.event.Signal;

import rs.lib.mp.AppContext;
import rs.lib.mp.locale.LocaleStrings;

import yo.app.PermissionResultCallback;
import yo.app.PermissionUiController;
import yo.app.R;
import yo.lib.mp.model.location.LocationManager2;

public class LocationPermissionFlow {

    /**
     * Passed unchanged to every permission request this flow makes.
     */
    private final int requestCode;
    /**
     * Prefixed to the legacy dialog text, and to the background dialog text when foreground access
     * was not granted in this flow. It should be set via setAppName before start.
     */
    private String appName;
    /**
     * Dispatched with no payload by finishWithResult; the outcome is read through getResult.
     */
    public Signal<Void> resultSignal = new Signal<>();
    /**
     * Starts true and changes only when the "Remind Me Later" checkbox is shown and toggled.
     */
    public boolean remindLater = true;
    private final PermissionUiController host;
    private boolean finished = false;
    /**
     * True only after this flow's own fine-location request was granted; it drops the app-name
     * prefix from the background dialog.
     */
    private boolean foregroundGranted = false;
    /**
     * If this option is true, "Remind Me Later" checkbox will be displayed
     * in the alert dialog.
     */
    private boolean showRemindCheckbox = false;
    /**
     * Stays 0 until finishWithResult is called.
     */
    private int result = 0;

    public LocationPermissionFlow(PermissionUiController host, int requestCode) {
        this.host = host;
        this.requestCode = requestCode;
    }

    /**
     * Next-button handler of the legacy dialog. It forwards the permissions and callback given to
     * showLegacyPermissionDialog; the dialog arguments are ignored.
     */
    private void requestPermissions(String[] permissions, PermissionResultCallback callback, DialogInterface dialog, int which) {
        host.requestPermissionsWithCallback(requestCode, permissions, callback);
    }

    private void onDialogCancelled(DialogInterface dialog) {
        finishWithResult(3);
    }

    /**
     * Skip finishes with 2, Next requests fine location, and dismissing the dialog by cancelling
     * finishes with 3.
     */
    @TargetApi(30)
    private void showForegroundPermissionDialog(Activity activity) {
        String title = LocaleStrings.translate("Location permission required");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage( LocaleStrings.translate("Allow YoWindow to access your location"));
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp);
        builder.setCancelable(true);
        builder.setNegativeButton(LocaleStrings.translate("Skip"), (dialog, which) -> onForegroundDeclined(dialog, which));
        builder.setPositiveButton(LocaleStrings.translate("Next"), (dialog, which) -> onForegroundNext(activity, dialog, which));
        builder.setOnCancelListener(dialog -> onForegroundDialogCancelled(dialog));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Finishes with 3 right after launching settings. The choice the user makes there is not
     * observed by this flow.
     */
    private void openAppSettings(Activity activity) {
        activity.startActivity(MemoryInfo.createAppSettingsIntent(activity));
        finishWithResult(3);
    }

    @TargetApi(29)
    private void showBackgroundPermissionDialog(Activity activity) {
        String title = LocaleStrings.translate("Location permission required");
        String text = LocaleStrings.translate("Enable location access in YoWindow system settings.");
        View v = View.inflate(getActivity(), R.layout.alert_background_location, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // From API 30 the system's own label for the background option is appended to the message
        // and shown in bold.
        boolean showBackgroundPermission = Build.VERSION.SDK_INT >= 30;
        int boldStart = 0;
        int boldEnd = 0;
        if (!foregroundGranted) {
            text = appName + " " + text;
        }
        if (showBackgroundPermission) {
            CharSequence groupLabel = AppContext.context.getPackageManager().getBackgroundPermissionOptionLabel();
            // The +1 skips the space added below. Example: a 40-char text and a 17-char label give
            // a bold range of 41 to 58, which exactly covers the label.
            boldStart = text.length() + 1;
            boldEnd = boldStart + groupLabel.length();
            text += " " + groupLabel;
        }
        SpannableString spannableString = new SpannableString(text);
        if (showBackgroundPermission) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), boldStart, boldEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.setMessage(spannableString);
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp);
        builder.setCancelable(true);
        builder.setView(v);
        TextView backgroundInfoView = (TextView) v.findViewById(R.id.background_info);
        backgroundInfoView.setText(getBackgroundExplanation());
        // The checkbox is shown only when showRemindCheckbox is set. It starts checked, and its
        // listener copies the checked state into remindLater.
        final CheckBox checkbox = (CheckBox) v.findViewById(R.id.alert_checkbox);
        checkbox.setVisibility(showRemindCheckbox ? View.VISIBLE : View.GONE);
        if (showRemindCheckbox) {
            checkbox.setChecked(true);
            checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> onRemindCheckedChanged(checkbox, buttonView, isChecked));
            checkbox.setText(LocaleStrings.translate("Remind Me Later"));
        }
        builder.setNegativeButton(LocaleStrings.translate("Skip"), (dialog, which) -> onBackgroundDeclined(dialog, which));
        // The positive button is labelled with the platform's options/settings label, because on
        // older APIs it leads to app settings.
        builder.setPositiveButton(LocaleStrings.formatString("Open {0}", LocaleStrings.getOptionsLabel()), (dialog, which) -> onBackgroundNext(activity, dialog, which));
        builder.setOnCancelListener(dialog -> onBackgroundDialogCancelled(dialog));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Offers only Next and cancel, with no Skip button. Cancelling finishes with 3, while Next
     * issues the real request whose outcome the callback handles.
     */
    private void showLegacyPermissionDialog(String[] permission, PermissionResultCallback callback) {
        View v = View.inflate(getActivity(), R.layout.alert_background_location, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = LocaleStrings.translate("Location permission required");
        String text = appName + " " + LocaleStrings.translate("To grant location access, choose \"Allow all the time\" at the next step.");
        builder.setMessage(text);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp);
        builder.setView(v);
        final CheckBox checkbox = (CheckBox) v.findViewById(R.id.alert_checkbox);
        checkbox.setVisibility(showRemindCheckbox ? View.VISIBLE : View.GONE);
        if (showRemindCheckbox) {
            checkbox.setChecked(true);
            checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> onLegacyRemindCheckedChanged(checkbox, buttonView, isChecked));
            checkbox.setText(LocaleStrings.translate("Remind Me Later"));
        }
        TextView backgroundInfoView = (TextView) v.findViewById(R.id.background_info);
        backgroundInfoView.setText(getBackgroundExplanation());
        builder.setPositiveButton(LocaleStrings.translate("Next"), (dialog, which) -> requestPermissions(permission, callback, dialog, which));
        builder.setOnCancelListener(dialog -> onDialogCancelled(dialog));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The result is stored before the signal is dispatched, so listeners calling getResult see
     * this value.
     */
    private void finishWithResult(int result) {
        this.finished = true;
        this.result = result;
        resultSignal.dispatchNull();
    }

    /**
     * The ads sentence is appended only when the info registry reports the user as eligible.
     */
    private String getBackgroundExplanation() {
        String s = LocaleStrings.translate("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.");
        boolean adsEnabled = HostManager.getInstance().getModel().getInfoRegistry().isEligible();
        if (adsEnabled) {
            s += " " + LocaleStrings.translate("This data is also used to support ads.");
        }
        return s;
    }

    private Activity getActivity() {
        return host.getActivity();
    }

    private void onForegroundDeclined(DialogInterface dialog, int which) {
        finishWithResult(2);
    }

    private void onForegroundNext(Activity activity, DialogInterface dialog, int which) {
        // The location model's enabled state is refreshed before the grant result is inspected,
        // unless home is fixed. It becomes true only when system location is on and fine location
        // is held.
        host.requestPermissionsWithCallback(requestCode, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, new PermissionResultCallback() {
            @Override
            public void onResult(int[] grantResults) {
                LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
                if (!locationManager.hasFixedHome()) {
                    Activity activity = host.getActivity();
                    boolean isEnabled = MemoryInfo.isLocationEnabled(activity) && MemoryInfo.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
                    locationManager.setEnabled(isEnabled);
                }
                // A null or empty result, which the platform returns for an interrupted request,
                // finishes with 3.
                if (grantResults == null || grantResults.length == 0) {
                    finishWithResult(3);
                    return;
                }
                // Anything other than PERMISSION_DENIED counts as granted here.
                boolean granted = grantResults[0] != PackageManager.PERMISSION_DENIED;
                if (!granted) {
                    finishWithResult(2);
                    return;
                }
                // or follow foreground permission activity with background permission activity
                foregroundGranted = true;
                // Fine location alone does not end the flow. Background access is asked for next,
                // with foregroundGranted already set so the app-name prefix is dropped.
                showBackgroundPermissionDialog(activity);
            }
        });
    }

    private void onForegroundDialogCancelled(DialogInterface dialog) {
        finishWithResult(3);
    }

    private void onRemindCheckedChanged(CheckBox checkbox, CompoundButton buttonView, boolean isChecked) {
        remindLater = checkbox.isChecked();
    }

    private void onBackgroundDeclined(DialogInterface dialog, int which) {
        finishWithResult(2);
    }

    /**
     * Below API 30 no request is made and the user is sent to app settings, which finishes with 3.
     * From API 30 a grant finishes with 1, an empty result with 3, and a denial opens settings.
     */
    private void onBackgroundNext(Activity activity, DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT < 30) {
            openAppSettings(activity);
            return;
        }
        host.requestPermissionsWithCallback(requestCode, new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION }, new PermissionResultCallback() {
            @Override
            public void onResult(int[] grantResults) {
                if (grantResults.length == 0) {
                    finishWithResult(3);
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finishWithResult(1);
                    return;
                }
                openAppSettings(activity);
            }
        });
    }

    private void onBackgroundDialogCancelled(DialogInterface dialog) {
        finishWithResult(3);
    }

    private void onLegacyRemindCheckedChanged(CheckBox checkbox, CompoundButton buttonView, boolean isChecked) {
        remindLater = checkbox.isChecked();
    }

    public void release() {
    }

    public void setShowRemindCheckbox(boolean showRemindCheckbox) {
        this.showRemindCheckbox = showRemindCheckbox;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * On API 30 and above, the dialog shown depends only on whether fine location is already held.
     * Below 30, an existing background grant ends the flow at once with 1 and no dialog.
     */
    @TargetApi(29)
    public void start() {
        if (Build.VERSION.SDK_INT >= 30) {
            if (!AppPermissions.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                showForegroundPermissionDialog(getActivity());
                return;
            }
            showBackgroundPermissionDialog(getActivity());
            return;
        }
        boolean granted = AppPermissions.hasPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (granted) {
            finishWithResult(1);
            return;
        }
        showLegacyPermissionDialog(LocationPermissions.getRequiredPermissions(), new PermissionResultCallback() {
            @Override
            public void onResult(int[] grantResults) {
                // An empty result finishes with 2 in this legacy path, whereas the foreground and
                // background callbacks use 3.
                if (grantResults.length == 0) {
                    finishWithResult(2);
                    return;
                }
                boolean granted = true;
                // A single non-granted entry fails the whole request. Example: on API 29 with fine
                // granted and background denied, granted is false and the background dialog
                // follows.
                for(int r: grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    // On full success the location model's enabled state is refreshed, unless home
                    // is fixed, before finishing with 1.
                    LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
                    if (!locationManager.hasFixedHome()) {
                        Activity activity = host.getActivity();
                        boolean isEnabled = MemoryInfo.isLocationEnabled(activity) && MemoryInfo.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
                        locationManager.setEnabled(isEnabled);
                    }
                    finishWithResult(1);
                    return;
                }
                showBackgroundPermissionDialog(getActivity());
            }
        });
    }

    /**
     * Returns 0 until the flow has finished.
     */
    public int getResult() {
        return result;
    }

}
