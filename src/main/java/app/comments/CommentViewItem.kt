/*
 * Renders one comment as a Groupie row. bind indents the row by its depth (count), fills in the
 * message, author and buttons, and reports the row to ItemActions through addItem. The bound
 * GroupieViewHolder is kept in viewHolder so the private helpers can reach the views, and each
 * helper returns early if no holder is bound. Clicks on the action button, the reply link and the
 * more button go to listener with the row's adapter position read at click time. On leanback
 * devices the action button and reply link are left out.
 */
package app.comments

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.comments.model.CommentItem as CommentModel
import app.core.DeviceProfile
import app.comments.ItemViewsKt.findButton
import app.comments.ItemViewsKt.findHex
import app.comments.ItemViewsKt.findMessage
import app.comments.ItemViewsKt.findMoreButton
import app.comments.ItemViewsKt.findName
import app.comments.ItemViewsKt.findProgress
import k.a.o.view.setVisibleOrGone
import util.DensityUtils
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import rs.lib.mp.locale.LocaleStrings
import yo.app.R
import yo.host.startup.HostModel
import java.util.Locale

class CommentItem(
    private val prev: CommentModel?,
    val item: CommentModel,
    val count: Int = 0,
    val listener: ItemActions? = null,
    val holder: ChildItemNode? = null
) : Item<GroupieViewHolder>(), ExpandableItem {
    var toggle: ChildItemNode? = null
    var expanded = false
    /**
     * This depth limit caps the indentation and is also the threshold above which the author line
     * names the parent comment's author.
     */
    private val maxVisible = 3
    var viewHolder: GroupieViewHolder? = null
        private set

    private fun refreshBody() {
        val holder = this.viewHolder ?: return
        findMessage(holder).text = item.text
        findMessage(holder).isClickable = true
        // The more button is refreshed only while the row is collapsed.
        if (!expanded) {
            bindMoreButton(holder, item)
        }
    }


    override fun getLayout(): Int {
        return R.layout.comment_item_view
    }

    override fun setExpandableGroup(onToggleListener: ExpandableGroup) {
        // The cast fails with ClassCastException for any group that is not a ChildItemNode.
        toggle = onToggleListener as ChildItemNode
    }

    override fun bind(holder: GroupieViewHolder, position: Int) {
        this.viewHolder = holder
        val margin = DensityUtils.dpToPxInt(holder.itemView.context, 12)
        val verticalMargin =
            holder.itemView.context.resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val doubleMargin =
            holder.itemView.context.resources.getDimensionPixelSize(R.dimen.double_content_margin)
        // Replies are indented by their depth, capped at maxVisible levels
        val extraMargin =
            if (count >= maxVisible) doubleMargin * maxVisible else doubleMargin * (count - 1)
        // For example, with doubleMargin at 20px, count 2 adds 20px and count 5 adds 60px, on top
        // of the 12dp margin and the base margin.
        val leftMargin = margin + verticalMargin + extraMargin
        val root = holder.root
        ViewCompat.setPaddingRelative(root, leftMargin, root.paddingTop, verticalMargin, root.paddingBottom)

        findProgress(holder).setVisibleOrGone(expanded)
        // refreshBody writes the plain text first, and bindReplyLink later replaces it with the
        // linked version, so this order lets the link win where it applies.
        refreshBody()

        // The hex text is filled in, but its view stays hidden.
        findHex(holder).setVisibleOrGone(false)
        findHex(holder).text = item.commentHex

        bindAuthor(item)

        findButton(holder).setVisibleOrGone(!DeviceProfile.isLeanback)

        findButton(holder).setOnClickListener {
            listener?.bindItem(it, holder.bindingAdapterPosition, item)
        }

        listener?.addItem(position, this)

        if (!DeviceProfile.isLeanback) {
            bindReplyLink(holder, item)
        }
    }

    private fun bindMoreButton(holder: GroupieViewHolder, item: CommentModel) {
        // The button appears only for a level-3 comment flagged as having children, none of which
        // are loaded yet.
        val hasMore = item.hasChildren && item.children.isEmpty() && item.level == 3
        findMoreButton(holder).setVisibleOrGone(hasMore)
        if (!hasMore) return

        findMoreButton(holder).isEnabled = true
        findMoreButton(holder).text = LocaleStrings.translate("More") + "..."
        findMoreButton(holder).setOnClickListener {
            // The button stays disabled so repeat taps send no further requests; a later
            // refreshBody enables it again.
            findMoreButton(holder).isEnabled = false
            listener?.removeItem(holder.bindingAdapterPosition, this)
        }

    }

    private fun bindReplyLink(holder: GroupieViewHolder, item: CommentModel) {
        // ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
        findMessage(holder).movementMethod = LinkMovementMethod.getInstance()

        val replyText = LocaleStrings.translate("Reply")
        val replyText2 = replyText.uppercase(Locale.getDefault())
        val builder = SpannableStringBuilder()
        builder.append(item.text)
        builder.append("      ")
        builder.append(replyText2)
        // Every span covers the last replyText2.length characters. For example, "Hi" plus six
        // spaces plus "REPLY" is 13 characters, so the spans cover 8 to 13.
        builder.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    listener?.addChildItem(holder.bindingAdapterPosition, item)
                }

                override fun updateDrawState(ds: TextPaint) {
                    // The default link underline is turned off, leaving only the bold, size and
                    // color spans.
                    ds.isUnderlineText = false
                }
            }, builder.length - replyText2.length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            StyleSpan(Typeface.BOLD),
            builder.length - replyText2.length,
            builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            AbsoluteSizeSpan(11, true),
            builder.length - replyText2.length,
            builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            ForegroundColorSpan(Color.parseColor("#ff979797")),
            builder.length - replyText2.length,
            builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The space is added after the spans are set, so it stays outside them.
        builder.append(" ")
        findMessage(holder).text = builder
    }

    private fun bindAuthor(item: CommentModel) {
        val holder = this.viewHolder ?: return
        // Moderator comments show this fixed label instead of the commenter's name, and with
        // overrideFlag the name is added in parentheses.
        val authorText = if (HostModel.overrideFlag)
            "Skyview(${item.commenter.name})" else "Skyview"
        val name = if (item.isModerator) authorText else item.commenter.name
        val builder = SpannableStringBuilder()
        builder.append(name)
        if (item.isModerator) {
            applyHighlight(builder, 0, authorText.length)
        }
        prev?.let {
            // This test uses a strict comparison, while the indent uses >=. At count 3 the row is
            // fully indented, and the parent's author appears only from count 4 on.
            if (count > maxVisible) {
                var prevName = it.commenter.name
                if (it.isModerator) {
                    prevName = authorText
                }
                if (holder.itemView.context.resources.getBoolean(R.bool.is_rtl)) {
                    // In RTL the parent's name is inserted at the front. SpannableStringBuilder
                    // moves the spans already set, so the row author's highlight stays on the row
                    // author.
                    builder.insert(0, " <- ")
                    builder.insert(0, prevName)
                    if (it.isModerator) {
                        applyHighlight(
                            builder, 0, authorText.length
                        )
                    }
                } else {
                    // In LTR this reads, for example, "Ann -> Bob", and a moderator parent is
                    // highlighted at the end.
                    builder.append(" -> ")
                    builder.append(prevName)
                    if (it.isModerator) {
                        applyHighlight(
                            builder, builder.length - authorText.length,
                            builder.length
                        )
                    }
                }
            }
        }
        findName(holder).text = builder
    }

    private fun applyHighlight(
        builder: SpannableStringBuilder,
        at: Int,
        end: Int
    ) {
        // Without a bound holder the colour resource can't be resolved, so nothing is highlighted.
        val holder = this.viewHolder ?: return
        builder.setSpan(StyleSpan(Typeface.BOLD), at, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val color = ContextCompat.getColor(
            holder.itemView.context, R.color.yobrand_text_color
        )
        builder.setSpan(ForegroundColorSpan(color), at, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

}
