/*
 * Shows a rating dialog for a MainFragment and marks the rate offer as seen, either when the user
 * votes or when the minute timer ticks. The "five_star_trick" flag chooses between two layouts. In
 * one, a star bar is shown and the vote button stays hidden until the rating changes; in the
 * other, only a plain vote button is shown. A vote passes the bar's rating to handleRating, which
 * either opens the review or store or hides the fragment's dialogs. show must run before
 * handleRating or onClick, because both read the lateinit dialog. hide detaches the timer listener
 * and stops the timer.
 */
package yo.host.nav

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import rs.lib.mp.Analytics2
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.time.MinuteTimer
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.app.R
import yo.host.HostManager
import yo.host.options.GeneralOptions
import yo.host.options.OfferOptions

class RateDialog(private val fragment: MainFragment) : DialogInterface.OnClickListener {
    /**
     * Ratings at or above this value count as top ratings in handleRating.
     */
    private val starThreshold = 5
    private val timer = MinuteTimer(1000)
    private val timerListener = TimerListener()
    /**
     * Set only in show; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var dialog: AlertDialog

    init {
        // The listener is attached at construction and removed only by hide.
        timer.onTick.addListener(timerListener)
    }

    private class TimerListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Any tick marks the offer as seen, even if the user has not acted.
            OfferOptions.markRateSeen()
        }
    }

    private class RatingChangeListener(private val button: Button) : RatingBar.OnRatingBarChangeListener {
        override fun onRatingChanged(bar: RatingBar, rating: Float, fromUser: Boolean) {
            // When the star bar is shown, the vote button stays hidden until the user changes the rating. It is shown on any
            // change, including a change made by code.
            button.visibility = View.VISIBLE
        }
    }

    private val mainActivity: MainActivity
        get() = fragment.mainActivity

    private fun handleRating(rating: Float) {
        // A rating of 0 goes the same way as 5, so a vote with no stars picked opens the review or
        // store, while 3 stars only hides the dialogs.
        if (rating == 0f || rating >= starThreshold) {
            GeneralOptions.markRateClicked()
            fragment.openReviewOrStore()
        } else {
            fragment.dialogsController.hide()
        }
        dialog.dismiss()
        OfferOptions.markRateSeen()
    }

    fun hide() {
        // Stopping alone would leave the listener attached, ready to fire if the timer started
        // again.
        timer.onTick.removeListener(timerListener)
        timer.stop()
    }

    @SuppressLint("InflateParams")
    fun show() {
        Analytics2.logEvent("show_rate_five_star", null)
        // The flag decides which layout is shown: the star bar with a delayed vote button, or the
        // plain vote button alone.
        val isFiveStarTrick = HostManager.getInstance().stateManager.isFlagEnabled("five_star_trick")

        val builder = AlertDialog.Builder(mainActivity)
        val inflator = LayoutInflater.from(mainActivity)
        // The null root leaves the view unattached; the builder places it in the dialog via
        // setView.
        val dialogView = inflator.inflate(R.layout.five_star_dialog_layout, null)
        val t = dialogView.findViewById<TextView>(R.id.title)!!
        t.text = LocaleStrings.translate("Rate YoWindow")
        val starBar = dialogView.findViewById<View>(R.id.ratingBar) as RatingBar
        if (isFiveStarTrick) {
            starBar.visibility = View.VISIBLE
        } else {
            starBar.visibility = View.GONE
        }
        val thanks = LocaleStrings.translate("Thank you!") + " :-)"
        val thanksText = dialogView.findViewById<TextView>(R.id.text_thanks)!!
        thanksText.text = thanks
        val rateButton = dialogView.findViewById<Button>(R.id.rate_button)!!
        rateButton.text = LocaleStrings.translate("Vote!")
        // Exactly one of the star bar and the vote button is visible at first.
        rateButton.visibility = if (isFiveStarTrick) View.GONE else View.VISIBLE
        rateButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                handleRating(starBar.rating)
                // handleRating has already dismissed the dialog, so this second dismiss follows
                // the first.
                dialog.dismiss()
            }
        })
        starBar.setOnRatingBarChangeListener(RatingChangeListener(rateButton))
        builder.setView(dialogView)
        builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialogInterface: DialogInterface) {
                // Cancelling stops the timer but keeps its listener. The offer is not marked seen
                // on this path unless a tick already happened.
                timer.stop()
            }
        })
        dialog = builder.create()
        dialog.show()
        // The timer starts only after the dialog is showing.
        timer.start()
    }

    /**
     * A dialog button routed here only dismisses the dialog, without marking the offer seen.
     */
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialog.dismiss()
    }

    companion object
}
