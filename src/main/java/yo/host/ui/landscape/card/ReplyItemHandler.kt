/*
 * Responds to a reply tap on a comment by scrolling the fragment's list to that comment, then
 * opening the reply fragment with a localized "Reply to" title.
 */
package yo.host.ui.landscape.card

import app.comments.model.CommentItem
import app.core.DebugLog
import k.a.o.view.performAfterLayoutFinishes
import rs.lib.mp.locale.LocaleStrings

internal class ReplyItemHandler(
    private val fragment: LandscapeCardFragment
) : Function2<Int, CommentItem, Unit> {
    override fun invoke(index: Int, commentItem: CommentItem) {
        onReply(index, item = commentItem)
    }

    fun onReply(index: Int, item: CommentItem) {
        val replyingTo = LocaleStrings.format("Reply to {0}", item.commenter.name)
        fragment.scrollToComment(
            index,
            {
                // Deferred until the list's current layout pass ends, so the comment is brought
                // into view again after the reply fragment changes the layout.
                fragment.recyclerView.performAfterLayoutFinishes {
                    DebugLog.logTagged("LandscapeCardFragment", "onGlobalLayout: " + fragment.recyclerView + " " + fragment.recyclerView.height)
                    fragment.scrollItemIntoView(index)
                }
                fragment.replyFragment.show2(item, replyingTo)
            }
        )
    }
}
