/*
 * Walks the user through granting storage access for landscapes. start reports OK immediately when
 * storage is already available and Flags.enabled is off; otherwise it shows a dialog whose text
 * depends on the Mode. Next launches the storage intent through ActivityResultController. A
 * successful result carrying a Uri initializes landscape storage and finishes with OK, while any
 * other result shows the dialog again. Cancelling the dialog finishes with CANCELLED, outcomes go
 * out through finishedEvent, and showAgain keeps the "Remind Me Later" choice.
 */
package yo.host;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import app.core.DebugLog;
import app.core.android.util.IntentUtil;
import app.event.Signal;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Flags;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.util.SystemUtils;
import rs.lib.util.CommonUtils;

import yo.app.ActivityResultController;
import yo.app.R;
import yo.host.ui.landscape.LandscapeStorage;

public final class StoragePermissionWizard {
    /**
     * Receives OK or CANCELLED each time finish runs; callers subscribe here for the outcome.
     */
    public final Signal<Result> finishedEvent;
    private final ActivityResultController resultController;
    private AlertDialog dialog;
    private Mode mode;
    /**
     * Starts true and is cleared on a successful grant or when storage is already available; while
     * the reminder checkbox is shown it follows the box.
     */
    private boolean showAgain;
    /**
     * Held weakly so the wizard does not keep the fragment alive; once it is gone, showDialog
     * shows no dialog.
     */
    private final WeakReference<Fragment> hostRef;
    private final EventListener<ActivityResultController.ActivityResultEvent> resultListener;

    public StoragePermissionWizard(Fragment host, ActivityResultController resultController) {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(resultController, "resultController");
        this.finishedEvent = new Signal<>();
        this.showAgain = true;
        this.hostRef = new WeakReference<>(host);
        this.resultController = resultController;

        this.resultListener = new EventListener<ActivityResultController.ActivityResultEvent>() {
            @Override
            public void onEvent(ActivityResultController.ActivityResultEvent event) {
                // A cancelled or data-less result shows the explanation again instead of
                // finishing, so the flow ends only through a grant or a cancel.
                if (event == null || !event.resultOk) {
                    showDialog();
                    return;
                }

                Intent data = event.resultData;
                if (data == null || data.getData() == null) {
                    showDialog();
                    return;
                }

                LandscapeStorage storage = HostManager.getInstance().getModel().getLandscapeManager();
                Uri uri = data.getData();
                if (uri == null) {
                    throw new IllegalStateException("Required value was null.");
                } else {
                    storage.initializeWithUri(uri);
                    // After access is granted there is nothing left to remind about, so showAgain
                    // is cleared before OK is reported.
                    showAgain = false;
                    finish(Result.OK);
                }
            }
        };
    }

    public final void start(Mode mode) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        SystemUtils.processQueue();
        DebugLog.logFormat("StoragePermissionWizard", "start");
        this.mode = mode;
        LandscapeStorage storage = HostManager.getInstance().getModel().getLandscapeManager();
        // With Flags.enabled set, the dialog is shown even when storage is already available.
        if (!Flags.enabled && storage.isStorageAvailable()) {
            DebugLog.logTagged("StoragePermissionWizard", "start: permissions already available");
            this.showAgain = false;
            finish(Result.OK);
        } else {
            showDialog();
        }
    }

    /**
     * Each mode ends with the same request to grant access at the next step. MIGRATION first warns
     * that the user's landscapes could be lost, and the other modes state what the access is
     * needed for.
     */
    private final StringBuilder buildMessage(Mode mode) {

        StringBuilder message;
        switch (mode) {
            case SAVE_LANDSCAPE:
                message = new StringBuilder();
                message.append(LocaleStrings.translate("YoWindow needs an access to the Storage to save the landscape."));
                message.append(" ");
                message.append(LocaleStrings.translate("Please grant a permission to access the Storage at the next step."));
                break;
            case MIGRATION:
                message = new StringBuilder();
                message.append(LocaleStrings.translate("The landscapes, that you have made, could be lost."));
                message.append(" ");
                message.append(LocaleStrings.translate("YoWindow needs an access to the Storage to preserve the landscapes."));
                message.append(" ");
                message.append(LocaleStrings.translate("Please grant a permission to access the Storage at the next step."));
                break;
            case RESTORATION:
                message = new StringBuilder();
                message.append(LocaleStrings.translate("YoWindow needs an access to the Storage to restore the landscapes."));
                message.append(" ");
                message.append(LocaleStrings.translate("Please grant a permission to access the Storage at the next step."));
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return message;
    }

    private final void finish(Result result) {
        DebugLog.logFormat("StoragePermissionWizard", "finish: showAgain=%b, result=%s", this.showAgain, result);
        this.finishedEvent.dispatch(result);
    }

    private final void requestPermission() {
        // The result listener is registered before the intent is launched, once per Next press, so
        // the returning result reaches it.
        this.resultController.resultEvent.addOnceListener(this.resultListener);

        Intent intent = IntentUtil.createStorageIntent();
        Fragment fragment = this.hostRef.get();
        this.resultController.startWithDefaultCode(fragment, intent);
    }

    private final void showDialog() {
        String title = LocaleStrings.translate("Storage");
        FragmentActivity activity;
        Fragment fragment = this.hostRef.get();
        if (fragment != null) {
            activity = fragment.getActivity();
        } else {
            activity = null;
        }

        // When the fragment or its activity is gone, the following branch is skipped and no dialog
        // appears.
        CommonUtils.throwIfNull(activity, "Activity null");
        if (activity != null) {
            Mode messageMode = this.mode;
            // mode is assigned by start; showing the dialog before start ends in the
            // uninitialized-property exception.
            if (messageMode == null) {
                Intrinsics.throwUninitializedPropertyAccessException("myMode");
            }

            StringBuilder message = this.buildMessage(messageMode);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message);
            builder.setTitle(title);
            builder.setIcon(R.drawable.ic_baseline_save_alt_grey_24px);
            View checkView = View.inflate(activity, R.layout.alert_check_box, null);
            builder.setView(checkView);

            CheckBox checkBox = (CheckBox) checkView.findViewById(R.id.alert_checkbox);
            Intrinsics.checkNotNullExpressionValue(checkBox, "checkBox");
            Mode visibilityMode = this.mode;
            if (visibilityMode == null) {
                Intrinsics.throwUninitializedPropertyAccessException("myMode");
            }

            // The reminder checkbox appears only in MIGRATION mode.
            checkBox.setVisibility(visibilityMode == Mode.MIGRATION ? View.VISIBLE : View.GONE);
            // When showAgain is already false, the box gets no listener or label and keeps its
            // layout defaults, so the reminder cannot be switched back on in this dialog.
            if (this.showAgain) {
                checkBox.setChecked(true);
                CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        StoragePermissionWizard wizard = StoragePermissionWizard.this;
                        CheckBox box = checkBox;
                        Intrinsics.checkNotNullExpressionValue(box, "checkBox");
                        wizard.showAgain = box.isChecked();
                    }
                };
                checkBox.setOnCheckedChangeListener(checkListener);
                checkBox.setText(LocaleStrings.translate("Remind Me Later"));
            }

            builder.setCancelable(true);
            // Next hands off to the storage intent; the result comes back through resultListener.
            builder.setPositiveButton(LocaleStrings.translate("Next"), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    StoragePermissionWizard.this.requestPermission();
                }
            });
            // With setCancelable(true), a back press or outside tap cancels the dialog, and that
            // path goes through cancel() to finish with CANCELLED.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    StoragePermissionWizard.this.cancel();
                }
            });

            AlertDialog created = builder.create();

            Intrinsics.checkNotNullExpressionValue(created, "builder.create()");
            // Kept so that cancel() can close it; each showDialog call replaces the reference with
            // the newest dialog.
            this.dialog = created;
            AlertDialog shownDialog = this.dialog;
            if (shownDialog == null) {
                Intrinsics.throwUninitializedPropertyAccessException("myDialog");
            }

            shownDialog.show();
        }
    }

    public final boolean isShowAgain() {
        return this.showAgain;
    }

    /**
     * Outcome delivered through finishedEvent.
     */
    public enum Result {
        OK(1),
        CANCELLED(2);

        private final int code;

        Result(int code) {
            this.code = code;
        }
    }

    /**
     * Chooses the explanation text, and whether the reminder checkbox is visible, which happens
     * only in MIGRATION mode.
     */
    public enum Mode {
        SAVE_LANDSCAPE(1),
        MIGRATION(2),
        RESTORATION(3);

        private final int code;

        Mode(int code) {
            this.code = code;
        }
    }

    /**
     * Cancel wizard flow.
     */
    public final void cancel() {
        // Closes the current dialog and reports CANCELLED. Calling this before any dialog was
        // shown throws, because the dialog reference is still unset.
        DebugLog.logFormat("StoragePermissionWizard", "cancel");
        Dialog dialog = this.dialog;
        if (dialog == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myDialog");
        }

        dialog.cancel();
        finish(Result.CANCELLED);
    }
}
