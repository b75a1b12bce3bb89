package app.comments

import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.comments.model.CommentsViewModel
import rs.lib.mp.locale.LocaleStrings
import yo.app.R

/**
 * The box for a new top-level comment: its button posts the text through the parent fragment's
 * comments view model, which asks for sign-in first when nobody is signed in.
 */
class CommentEditFragment : Fragment() {
    private var edit: EditText? = null
    private var button: View? = null

    /** Off while a comment is being sent. */
    var isEnabled = true
        set(value) {
            field = value
            edit?.isEnabled = value
            button?.isEnabled = value
        }

    fun bindView(view: View) {
        val edit = checkNotNull(view.findViewById<EditText>(R.id.edit))
        val button = checkNotNull(view.findViewById<View>(R.id.button))
        this.edit = edit
        this.button = button
        edit.hint = LocaleStrings.translate("Add a comment")
        button.setOnClickListener {
            val text = edit.text.trim().toString()
            if (text.isNotEmpty()) {
                val parentFragment = checkNotNull(parentFragment)
                ViewModelProviders.of(parentFragment).get(CommentsViewModel::class.java).postComment(text)
                edit.setText("")
            }
        }
    }
}
