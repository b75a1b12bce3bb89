/*
 * Redraws the whole comments adapter on every emitted Boolean, whatever its value.
 */
package app.comments

import androidx.lifecycle.Observer

internal class CommentsObserver<T>(private val adapter: CommentsAdapter) : Observer<Boolean> {

    override fun onChanged(t: Boolean?) {
        adapter.notifyDataSetChanged()
    }
}
