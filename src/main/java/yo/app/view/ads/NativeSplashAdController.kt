/*
 * Abstract base for splash-ad dialog controllers: a subclass builds the dialog from a layout view,
 * dispose marks the controller as finishing and drops its dialog, and openDialog here only runs
 * the retry callback.
 */
package yo.app.view.ads

import android.app.AlertDialog
import android.view.View
import yo.app.AppController
import yo.activity.MainFragment

/**
 * Base class for native splash ad controller.
 */
abstract class NativeSplashAdController(protected var fragment: MainFragment, val dialogLayoutId: Int, val adPlaceholderId: Int) {
    protected var isFinishing = false
    protected var dialog: AlertDialog? = null

    protected val app: AppController
        get() = this.fragment.appController

    protected abstract fun doBuildDialog(layout: View): AlertDialog.Builder

    open fun dispose() {
        this.isFinishing = true
        this.dialog = null
    }

    @JvmOverloads
    fun openDialog(tryAgainOnFail: Runnable? = null) {
        tryAgainOnFail?.run()
    }
}
