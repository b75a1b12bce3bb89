/*
 * A guide step that warns about alarms that cannot ring. It applies only on Android API 29+, when
 * stored alarms exist but app notifications or the "alarms" channel are disabled, and it offers a
 * button that opens notification settings. shouldShowAlarmTip decides whether the step is due,
 * using a shared timestamp in GeneralOptions to show the warning at most once per 24 hours.
 * showStep records that timestamp, then shows the dialog, and any dismissal of the dialog finishes
 * the step.
 */
package yo.activity.guide;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import util.MemoryInfo;

import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;

import yo.alarm.lib.provider.Alarm;
import yo.app.R;
import yo.host.options.GeneralOptions;

public class AlarmClockTutorialStep extends GuideStep {
    public AlarmClockTutorialStep(GuideController guide) {
        super(guide);
    }

    @TargetApi(29)
    public static AlertDialog.Builder createAlarmDialog(final Activity activity, boolean withSkip) {
        String title = LocaleStrings.translate("Alarm Clock");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(LocaleStrings.translate("Alarm Clock is not able to ring.") + " " +
                LocaleStrings.translate("Please, enable \"Alarm Clock\" notification"));

        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_alarm_gray600_24dp);
        builder.setCancelable(true);
        if (withSkip) {
            String text = LocaleStrings.translate("Skip");
            builder.setNegativeButton(text, (dialog, which) -> {
                // only closes the dialog
            });
        }

        builder.setPositiveButton(LocaleStrings.formatString("Open {0}", LocaleStrings.getOptionsLabel()), (dialog, which) -> {
            MemoryInfo.openNotificationSettings(activity);
        });
        return builder;
    }

    private void onDialogDismissed(DialogInterface dialog) {
        finish();
    }

    public static boolean shouldShowAlarmTip(Context ctx) {
        if (Build.VERSION.SDK_INT < 29) return false;
        ContentResolver cr = ctx.getContentResolver();
        // With no stored alarms there is nothing that could fail to ring, so no tip is shown.
        if (Alarm.getAlarms(cr, null, null, null).size() == 0) {
            return false;
        }
        boolean notificationsEnabled = MemoryInfo.areNotificationsEnabled(ctx);
        boolean canBringForeground = MemoryInfo.isNotificationChannelEnabled(ctx, "alarms");
        // Once both checks pass, the throttle timestamp is cleared to 0 and the tip is suppressed.
        if (notificationsEnabled && canBringForeground) {
            GeneralOptions.alarmClockTip.setTimestamp(0);
            return false;
        }
        long t = 86400000L;
        long now = Clock.now();
        long last = GeneralOptions.alarmClockTip.getTimestamp();
        // 86400000 ms is 24 hours. A tip last shown 23 hours ago is skipped, and one shown 25
        // hours ago, or never, is shown again.
        return Clock.isUnset(last) || now - last >= t;
    }

    private void showDialog() {
        AlertDialog.Builder builder = createAlarmDialog(guideHost.getFragment().getActivity(), true);
        // AlertDialog buttons and back-press cancelling all dismiss the dialog, so each way out
        // reaches onDialogDismissed and finishes the step.
        builder.setOnDismissListener(dialog -> {
            onDialogDismissed(dialog);
        });
        builder.create().show();
    }

    @Override
    protected void showStep() {
        long t = Clock.now();
        // The timestamp is stored before the dialog appears, so the 24-hour throttle counts from
        // when it was shown, however the user closes it.
        GeneralOptions.alarmClockTip.setTimestamp(t);
        showDialog();
    }
}
