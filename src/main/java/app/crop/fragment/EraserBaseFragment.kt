package app.crop.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import rs.lib.mp.locale.LocaleStrings
import yo.app.animation.EraserFragmentLauncher

/**
 * A step before the sky eraser that asks how the sky should be cut out. Its layout comes from
 * getLayoutId, its views are set up in initViews, goNext opens the eraser and Back leaves the step
 * through onFinishFragment.
 */
abstract class EraserBaseFragment(logTag: String) : BaseValdeRoFragment(logTag) {

    protected abstract fun initViews(rootView: View)

    abstract fun getLayoutId(): Int

    override fun getPhotoRequestType(): Boolean = false

    override fun getActionBarTitle(): String = LocaleStrings.translate("New landscape")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(getLayoutId(), container, false)
        initViews(view)
        return view
    }

    fun getStepListener(): StepListener? = landscapeListener

    protected fun goNext() {
        EraserFragmentLauncher.openPreview(parentFragmentManager, true, false)
    }

    /**
     * Leaves the step: back to the one before it, or out of the editor when it came first.
     */
    open fun onFinishFragment() {
        if (!parentFragmentManager.popBackStackImmediate()) {
            activity?.finish()
        }
    }

    /**
     * The host asks this on Back; the step is left unless progress is shown.
     */
    override fun isProgressShown(): Boolean {
        if (!super.isProgressShown()) {
            onFinishFragment()
        }
        return true
    }
}
