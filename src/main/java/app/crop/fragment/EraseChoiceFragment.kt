/*
 * Shows a prompt that asks whether the sky should reflect the weather. It fills the prompt label
 * with two translated sentences joined by a space, and labels the next button. Tapping that button
 * hands control to goNext from EraserBaseFragment.
 */
package app.crop.fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import rs.lib.mp.locale.LocaleStrings
import yo.app.R

class EraseChoiceFragment : EraserBaseFragment("EraseChoiceFragment") {
    /**
     * Both views are looked up with !!, so the layout must contain label_prompt and next.
     */
    protected override fun initViews(rootView: View) {
        val labelPrompt = rootView.findViewById<TextView>(R.id.label_prompt)!!
        labelPrompt.setText(LocaleStrings.translate("Do you want the sky to reflect the weather?") + " "
                + LocaleStrings.translate("Erase the sky - we will replace it with YoWindow Sky"))
        val nextButton = rootView.findViewById<Button>(R.id.next)!!
        nextButton.setText(LocaleStrings.translate("Erase the sky"))
        nextButton.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View?) {
                this@EraseChoiceFragment.goNext()
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.photo_welcome_fragment
    }
}
