/*
 * Runs a comment editor overlay. setupViews binds the views, attaches to the parent fragment's
 * CommentsViewModel and wires the focus, text, back-key and send handlers. show2 then opens the
 * editor for a target comment, and hideInput closes it. Sending calls replyToComment, and the view
 * model's status callback shows the spinner and locks editing during PROGRESS, closes the editor
 * on SUCCESS and shows a toast on ERROR. setupViews must run before any other method, because
 * binding is lateinit and is set only there.
 */
package app.comments

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.comments.model.CommentItem
import app.comments.model.CommentsViewModel
import k.a.o.view.isVisible
import k.a.o.view.setVisibleOrGone
import rs.lib.mp.locale.LocaleStrings
import yo.host.ui.landscape.state.model.LoadStatus
import yo.host.ui.location.organizer.view.EditTextWithBackListener

class CommentInputFragment() : Fragment() {
    /**
     * Receives false when show2 opens the editor and true when hideInput closes it; onDestroyView
     * clears it.
     */
    var onVisibilityChanged: ((Boolean) -> Unit)? = null

    internal lateinit var binding: EditorViews
    internal var viewModel: CommentsViewModel? = null
    internal var item: CommentItem? = null
    private var showing = false

    /**
     * Returns true when the event is taken: while a send is in progress nothing changes, and an
     * open editor is closed. It returns false when neither applies.
     */
    internal fun dismissIfVisible(): Boolean {
        if (binding.progress.isVisible()) {
            return true
        }
        if (binding.editControl.visibility == View.VISIBLE) {
            hideInput()
            return true
        }
        return false
    }

    override fun onDestroyView() {
        // Detaches both callbacks so later view model updates and visibility changes no longer
        // reach the bindings of a destroyed view.
        viewModel?.onStatusChanged = null
        onVisibilityChanged = null
        super.onDestroyView()
    }

    fun hideInput() {
        binding.edit.clearFocus()
        val imm = binding.edit.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is dismissed before the editor goes GONE, while the edit field still has
        // its window token.
        imm.hideSoftInputFromWindow(binding.edit.windowToken, 0)
        binding.editControl.visibility = View.GONE
        binding.editBackground.setBackgroundColor(Color.parseColor("#00000000"))
        showing = false
        onVisibilityChanged?.invoke(true)
    }

    fun setupViews(view: ViewGroup) {
        // checkNotNull throws IllegalStateException unless the fragment is attached to an activity
        // and nested in a parent; the view model is scoped to that parent, so sibling fragments
        // share it.
        val activity = checkNotNull(this.activity)
        val parentFragment = checkNotNull(this.parentFragment)
        viewModel = ViewModelProviders.of(parentFragment).get(CommentsViewModel::class.java)
        viewModel?.let {
            // The callback reads binding only when a status arrives, so assigning binding a few
            // lines later is enough.
            it.onStatusChanged = { status: LoadStatus ->
                val progress = status == LoadStatus.PROGRESS
                binding.progress.setVisibleOrGone(progress)
                binding.button.setVisibleOrGone(!progress)
                binding.edit.isEnabled = !progress
                if (status == LoadStatus.SUCCESS) {
                    hideInput()
                }
                if (status == LoadStatus.ERROR) {
                    Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show()
                }
            }
        }
        binding = EditorViews(view)
        // The backdrop is dimmed while the field has focus or a send is running. A touch on it
        // goes to dismissIfVisible, whose result decides whether the touch is consumed.
        binding.edit.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            var color = Color.parseColor("#00000000")
            if (hasFocus || binding.progress.isVisible()) {
                color = Color.parseColor("#66000000")
                binding.editBackground.setOnTouchListener { _, _ ->
                    dismissIfVisible()
                }
            }
            binding.editBackground.setBackgroundColor(color)
        }
        binding.edit.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    // Sending is allowed only when trimmed text remains; for example "   " keeps
                    // the button disabled.
                    binding.button.isEnabled = s.trim().isNotEmpty()
                }
            }

        })
        binding.edit.setOnEditTextImeBackListener(object : EditTextWithBackListener.OnEditTextImeBackListener {

            override fun onImeBack(ctrl: EditTextWithBackListener?, text: String?): Boolean {
                hideInput()
                return false
            }
        })
        binding.button.setOnClickListener {
            val text = binding.edit.text?.trim().toString()
            // item is set by show2, so sending before show2 throws IllegalStateException.
            viewModel?.replyToComment(text, item ?: throw IllegalStateException("Required value was null."))
        }
        // Sets the starting button state before any typing happens.
        binding.button.isEnabled = binding.edit.text?.isNotEmpty() == true
    }

    fun isInputShown(): Boolean = binding.editControl.isVisible()

    fun show2(item: CommentItem?, replyTo: String?) {
        val c = context ?: throw IllegalStateException("Required value was null.")
        this.item = item
        // A null or empty replyTo hides both the addressee header and its divider.
        val isAnswer = replyTo != null && replyTo.isNotEmpty()
        binding.to.setVisibleOrGone(isAnswer)
        binding.divider.setVisibleOrGone(isAnswer)
        if (isAnswer) {
            binding.to.text = replyTo
        }

        binding.editControl.visibility = View.VISIBLE
        // Each opening starts from an empty field, discarding any earlier draft.
        binding.edit.setText("")
        binding.edit.requestFocus()
        binding.edit.hint = LocaleStrings.translate("Add a comment")
        val imm = c.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.edit, InputMethodManager.SHOW_IMPLICIT)
        showing = true
        onVisibilityChanged?.invoke(false)
    }

    companion object
}
