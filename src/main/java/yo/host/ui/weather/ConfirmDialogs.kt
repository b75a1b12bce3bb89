package yo.host.ui.weather

import android.app.Activity
import android.app.AlertDialog
import rs.lib.mp.locale.LocaleStrings
import yo.host.nav.UnlockNavigator
import yo.lib.mp.model.location.Station

/**
 * The questions the weather settings ask before a choice is kept.
 */
class ConfirmDialogs {
    companion object {
        /**
         * Asks whether the forecast should come from the same weather service as the current
         * weather; each answer, and leaving the dialog, has its own action.
         */
        @JvmStatic
        @JvmOverloads
        fun show(activity: Activity, onYes: () -> Unit = {}, onNo: () -> Unit = {}, onCancel: () -> Unit = {}) {
            AlertDialog.Builder(activity)
                .setMessage(LocaleStrings.translate("Receive the weather forecast from the same weather service?"))
                .setPositiveButton(LocaleStrings.translate("Yes")) { _, _ -> onYes() }
                .setNegativeButton(LocaleStrings.translate("No")) { _, _ -> onNo() }
                .setOnCancelListener { onCancel() }
                .create()
                .show()
        }

        /** A station of a service that only the full version receives. */
        @JvmStatic
        fun showLockedDialog(activity: Activity) {
            AlertDialog.Builder(activity)
                .setMessage(LocaleStrings.translate("This weather station is available in the Full Version."))
                .setPositiveButton(LocaleStrings.translate("Unlock")) { _, _ -> UnlockNavigator.openUnlockScreen(activity, 0) }
                .setNegativeButton(LocaleStrings.translate("Cancel"), null)
                .create()
                .show()
        }

        /** A personal or amateur station, which may report wrong weather, is used only when confirmed. */
        @JvmStatic
        fun confirmStation(activity: Activity, station: Station, onConfirm: () -> Unit) {
            AlertDialog.Builder(activity)
                .setMessage(LocaleStrings.formatString("\"{0}\" is a personal weather station. Its data may be inaccurate. Use it?", station.getName() ?: ""))
                .setPositiveButton(LocaleStrings.translate("Yes")) { _, _ -> onConfirm() }
                .setNegativeButton(LocaleStrings.translate("No"), null)
                .create()
                .show()
        }
    }
}
