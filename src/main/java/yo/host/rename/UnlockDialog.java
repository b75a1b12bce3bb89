/*
 * Builds an "unlock full version" AlertDialog from a custom layout with a title, message, button
 * and optional image. The image and the button share the same handler: it runs the caller's click
 * callback and then opens the store listing on leanback devices or the unlock screen elsewhere. On
 * dismissal the dismiss callback runs, and both callbacks are cleared while clearOnDismiss is true
 * (its initial value). Callbacks are read through getters when each event fires, so they may be
 * set before or after createDialog().
 */
package yo.host.rename;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.DebugLog;
import app.core.DeviceProfile;

import k.a.o.view.ViewExtensionsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import yo.app.R;
import yo.host.nav.UnlockNavigator;

public final class UnlockDialog {

    private final Activity activity;
    /**
     * Starts true, so by default a dismissal drops both callbacks and a dialog made later needs
     * them set again.
     */
    private boolean clearOnDismiss = true;
    private Function0<Unit> dismissCallback;
    private Function0<Unit> clickCallback;

    public UnlockDialog(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }

    // Bit 8 of the mask means the drawable argument was omitted.
    public static AlertDialog createDialogWithDefaults$default(UnlockDialog unlockDialog, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, Drawable drawable, int i2, Object obj) {
        // Only this bit is checked; other bits and the trailing Object are ignored.
        if ((i2 & 8) != 0) {
            drawable = null;
        }
        return unlockDialog.createDialog(charSequence, charSequence2, charSequence3, drawable);
    }

    /**
     * Leanback devices get the store listing; all others get the unlock screen with argument 1.
     */
    private final void launchStore() {
        if (DeviceProfile.isLeanback) {
            UnlockNavigator.openStoreListing(this.activity);
        } else {
            UnlockNavigator.openUnlockScreen(this.activity, 1);
        }
    }

    /**
     * Title, message and button text must be non-null, and a null one throws at once; drawable may
     * be null, which leaves the image hidden and without a click handler.
     */
    public final AlertDialog createDialog(CharSequence title, CharSequence message, CharSequence buttonText, Drawable drawable) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(buttonText, "buttonText");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        View view = LayoutInflater.from(this.activity).inflate(R.layout.unlock_landscape_dialog, null, false);

        Resources resources = this.activity.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "activity.resources");
        // 1 is Configuration.ORIENTATION_PORTRAIT.
        boolean portrait = resources.getConfiguration().orientation == 1;
        View findViewById = view.findViewById(R.id.image);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.image)");
        ImageView imageView = (ImageView) findViewById;
        // Shown only with a drawable and when in portrait or not on a phone; e.g. a phone held in
        // landscape hides the image.
        ViewExtensionsKt.setVisibleOrGone(imageView, drawable != null && (portrait || !DeviceProfile.isPhone));
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.logTagged("UnlockDialog", "image clicked");
                    // The callback runs before the store opens, and a null callback is skipped.
                    Function0<Unit> callback = getClickCallback();
                    if (callback != null) {
                        callback.invoke();
                    }
                    launchStore();
                }
            });
        }
        View findViewById2 = view.findViewById(R.id.install_full_version);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.install_full_version)");
        Button button = (Button) findViewById2;
        button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.logTagged("UnlockDialog", "unlock button clicked");
                Function0<Unit> callback = getClickCallback();
                if (callback != null) {
                    callback.invoke();
                }
                launchStore();
            }
        });
        View findViewById3 = view.findViewById(R.id.title);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.title)");
        ((TextView) findViewById3).setText(title);
        View findViewById4 = view.findViewById(R.id.install_full_version_text);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.install_full_version_text)");
        ((TextView) findViewById4).setText(message);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                DebugLog.logTagged("UnlockDialog", "dismiss");
                Function0<Unit> callback = getDismissCallback();
                if (callback != null) {
                    callback.invoke();
                }
                // Clearing happens after the callback has run, so the callback still sees the
                // click callback it was given.
                if (getClearOnDismiss()) {
                    clearCallbacks();
                }
            }
        });

        Intrinsics.checkNotNullExpressionValue(dialog, "dialog");
        return dialog;
    }

    /**
     * Drops both callbacks; the dismiss handler calls it while clearOnDismiss is true.
     */
    public final void clearCallbacks() {
        this.dismissCallback = null;
        this.clickCallback = null;
    }

    public final Function0<Unit> getDismissCallback() {
        return this.dismissCallback;
    }

    public final Function0<Unit> getClickCallback() {
        return this.clickCallback;
    }

    public final boolean getClearOnDismiss() {
        return this.clearOnDismiss;
    }

    public final void setDismissCallback(Function0<Unit> aVar) {
        this.dismissCallback = aVar;
    }

    public final void setClickCallback(Function0<Unit> aVar) {
        this.clickCallback = aVar;
    }
}
