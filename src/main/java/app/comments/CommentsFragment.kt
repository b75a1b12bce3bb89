/*
 * Shows a landscape's comments as an expandable tree in a CommentsAdapter and keeps that tree in
 * step with CommentsViewModel events. Each top-level comment becomes a ChildItemNode group
 * wrapping a CommentItem whose toggle points back at that group; replies go into their parent's
 * group, either as plain items or as nested groups. bindAdapter must run first, because it sets
 * the lateinit adapter and view model and registers every callback. Deletion runs from the popup
 * menu through the view model back to a removal callback, which takes the row out at once and
 * shows an undo snackbar; the server delete is confirmed only when the snackbar closes without
 * undo.
 */
package app.comments

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.comments.model.CommentItem as CommentModel
import app.comments.model.CommentsViewModel
import app.core.DebugLog
import com.google.android.material.snackbar.Snackbar
import rs.lib.mp.locale.LocaleStrings
import yo.app.R
import yo.host.ui.landscape.state.model.LoadStatus

/**
 * Call bindAdapter before any list callback or menu runs; until then commentsAdapter and viewModel
 * are uninitialised and any access throws.
 */
class CommentsFragment : Fragment() {

    companion object {
        /**
         * The required short id is stored under "shortId". The "hex" key is written only for a
         * non-null id, so getHex returns null when none was given.
         */
        fun newInstance(shortLandscapeId: String, id: String?): CommentsFragment {
            val result = CommentsFragment()
            val args = Bundle()
            args.putString("shortId", shortLandscapeId)
            if (id != null) {
                args.putString("hex", id)
            }
            result.arguments = args

            return result
        }
    }

    /**
     * Receives every value the view model's status LiveData emits, from bindAdapter's observer;
     * stays silent while null.
     */
    var statusListener: ((LoadStatus) -> Unit)? = null
    private lateinit var commentsAdapter: CommentsAdapter
    private lateinit var viewModel: CommentsViewModel

    /**
     * Shared by the undo action and the dismiss callback of the current delete snackbar. It is
     * reset to false for each deletion, so an earlier undo cannot suppress a later confirm.
     */
    private var cancelled = false

    /**
     * Row callbacks from the adapter's items; the names do not match the actions, and the log tags
     * (onReply, onShowMore, onShowMenu) show what each one handles.
     */
    private val commentListener = object : ItemActions {
        override fun addItem(position: Int, item: CommentItem) {
            viewModel.onCommentShown(item.item)
        }

        override fun addChildItem(position: Int, item: CommentModel) {
            DebugLog.logTagged("CommentsFragment", "onReply: pos=$position, item=$item")
            viewModel.selectItem(position)
        }

        // Marks the row expanded before the load starts and redraws it at once. When loading ends,
        // the callback either keeps it expanded or, for any state other than 1, collapses it and
        // rebuilds its group.
        override fun removeItem(position: Int, item: CommentItem) {
            DebugLog.logTagged("CommentsFragment", "onShowMore: pos=$position, item=${item.item}")

            item.expanded = true
            commentsAdapter.notifyItemChanged(position)
            viewModel.loadMore(item.item) { resource ->
                DebugLog.logTagged("CommentsFragment", "onLoadMore: $resource")
                if (resource.state != 1) {
                    item.expanded = false
                    commentsAdapter.notifyItemChanged(position)
                    // The item is read again from the adapter, because the tree may have changed
                    // while loading. It is wrapped in a new group if it has none, or its old group
                    // is swapped for a fresh one.
                    val adapterItem = commentsAdapter.getItem(position) as CommentItem
                    if (adapterItem.toggle == null) {
                        wrapItemInGroup(adapterItem)
                    } else {
                        detachFromGroup(adapterItem)
                    }
                } else {
                    item.expanded = true
                    commentsAdapter.notifyItemChanged(position)
                }
            }
        }

        override fun bindItem(view: View, position: Int, item: CommentModel) {
            DebugLog.logTagged("CommentsFragment", "onShowMenu: pos=$position, item=$item")
            showCommentMenuFor(view, position, item)
        }
    }

    /**
     * Takes the item's current index in its holder before removing it, then passes that index to
     * insertGroup. A holder is required; a top-level item has none, and this throws.
     */
    private fun wrapItemInGroup(item: CommentItem): ChildItemNode {
        val holder = item.holder ?: throw IllegalStateException("Required value was null.")
        val adapterPosition = holder.getPosition(item)
        holder.remove(item)
        return insertGroup(item, holder, adapterPosition)
    }

    private fun insertGroup(item: CommentItem, holder: ChildItemNode, adapterPosition: Int): ChildItemNode {
        val toggle = ChildItemNode(item)
        item.toggle = toggle
        // An index past the child count appends; any other index is shifted down by one. Example:
        // index 2 in a holder left with 3 children inserts at 1.
        if (adapterPosition > holder.childCount) {
            holder.add(toggle)
        } else {
            holder.add(adapterPosition - 1, toggle)
        }
        toggle.isExpanded = true
        return toggle
    }

    /**
     * Removes a row and returns its item so undo can put it back. A top-level item drops its whole
     * group; a reply with children drops its group from the holder; a leaf reply drops only
     * itself.
     */
    private fun toggleItem(position: Int): CommentItem {
        val item = commentsAdapter.getItem(position) as CommentItem
        if (item.holder == null) {
            val group = commentsAdapter.getGroupAtAdapterPosition(position)
            commentsAdapter.remove(group)
        } else if (item.item.children.isNotEmpty()) {
            item.toggle?.let { item.holder?.remove(it) }
        } else {
            item.holder?.remove(item)
        }
        return item
    }

    private fun getHex() = arguments?.getString("hex");

    /**
     * Looks up the child fragment by tag; null if none is attached. The cast throws if that tag
     * holds another fragment type.
     */
    private fun findEditFragment(): CommentEditFragment? {
        val fragment = childFragmentManager.findFragmentByTag("CommentEditFragment") ?: return null
        return fragment as CommentEditFragment
    }

    private fun getShortId() = arguments?.getString("shortId") ?: throw IllegalStateException("Required value was null.")

    fun bindAdapter(adapter: CommentsAdapter) {
        commentsAdapter = adapter

        // The view model comes from the parent fragment, so it is shared with anything else scoped
        // to that parent, and this fragment needs a parent.
        val vm = ViewModelProviders.of(parentFragment ?: throw IllegalStateException("Required value was null."))
            .get(CommentsViewModel::class.java)
        viewModel = vm
        vm.setAppId(getShortId())

        vm.status.observe(this, Observer {
            statusListener?.invoke(it)
        })

        vm.sending.observe(this, Observer {
            val isSending = it
            val commentEditFragment = findEditFragment()
            commentEditFragment?.isEnabled = !isSending
        })

        vm.setOnItemsLoaded { list ->
            populateList(list)
        }
        // This only fills an empty adapter, so a repeated emission of the list does not add every
        // group again.
        vm.commentItems.observe(this, Observer { list ->
            list ?: throw IllegalStateException("Required value was null.")
            if (adapter.itemCount == 0) {
                populateList(list)
            }
        })
        vm.setOnCommentSent { position, item ->
            updateComment(position, item)
        }

        vm.setOnItemAction { position, item ->
            addComment(position, item)
        }

        vm.signInFinished.observe(this, CommentsObserver<Boolean>(adapter))

        vm.setOnShareRequested { subject, message ->
            composeEmail(subject, message)
        }
        // Passes along the optional comment id from the arguments; it may be null.
        vm.setReplyToId(getHex())

        vm.refresh()
    }

    /**
     * A comment with no parentHex becomes its own top-level group at position, or is appended when
     * position is past the group count. Any other comment is treated as a reply to the adapter row
     * just above position.
     */
    private fun addComment(position: Int, comment: CommentModel) {
        if (comment.parentHex == null) {
            val item = CommentItem(null, comment, 1, commentListener)
            val group = ChildItemNode(item)
            item.toggle = group
            if (position >= commentsAdapter.groupCount) {
                commentsAdapter.add(group)
            } else {
                commentsAdapter.add(position, group)
            }
            group.isExpanded = true
            return
        }

        val parent = commentsAdapter.getItem(position - 1) as CommentItem
        // A reply with children gets a group of its own, so later replies have somewhere to go; a
        // reply without children stays a plain item.
        val reply = if (comment.children.isEmpty()) {
            CommentItem(parent.item, comment, parent.count + 1, commentListener, parent.toggle as? ChildItemNode)
        } else {
            val toggle = CommentItem(parent.item, comment, parent.count + 1, commentListener, parent.toggle as? ChildItemNode)
            val group = ChildItemNode(toggle)
            toggle.toggle = group
            group
        }

        // The insert index comes from the parent model's children list. If the comment is not in
        // it, or the parent has no toggle group, nothing is added.
        val index = parent.item.children.indexOf(comment)
        if (index == -1) return

        val group = parent.toggle
        group?.let {
            if (index >= group.childCount) {
                group.add(reply)
            } else {
                group.add(index, reply)
            }
            if (reply is ChildItemNode) {
                reply.isExpanded = true
            }
        }
    }

    private fun updateComment(position: Int, comment: CommentModel) {
        // Position -1 means a new top-level comment, which goes first in its own group (as
        // populateList adds them), so that replies to it have a group to go in.
        if (position == -1) {
            val item = CommentItem(null, comment, 1, commentListener)
            val group = ChildItemNode(item)
            item.toggle = group
            commentsAdapter.add(0, group)
            group.isExpanded = true
        } else {
            val item = commentsAdapter.getItem(position) as CommentItem

            // If the comment has more than one child, or the row already has a group, the new
            // CommentItem is appended to the row's group. A row whose toggle is not a
            // ChildItemNode gets nothing.
            if (comment.children.size > 1 || item.toggle != null) {
                (item.toggle as? ChildItemNode)?.let { toggle ->
                    toggle.add(CommentItem(item.item, comment, item.count + 1, commentListener, toggle))
                }
            } else {
                // A row with no holder is left alone here. Otherwise the row is swapped in place
                // for a new group wrapping it, using the same index rule as insertGroup.
                val holder = item.holder ?: return
                val statusIx = holder.getPosition(item)
                holder.remove(item)
                val group = ChildItemNode(item)
                item.toggle = group
                if (statusIx > holder.childCount) {
                    holder.add(group)
                } else {
                    holder.add(statusIx - 1, group)
                }
                group.isExpanded = true
            }
        }
    }


    /**
     * Appends one expanded group per comment, in list order, and logs how long it took in
     * milliseconds. Nothing is cleared first, so callers must start from an empty adapter to avoid
     * duplicate groups.
     */
    private fun populateList(list: List<CommentModel>) {
        val start = System.currentTimeMillis()
        for (comment in list) {
            val toggle = CommentItem(null, comment, 1, commentListener)
            val group = ChildItemNode(toggle)
            toggle.toggle = group
            commentsAdapter.add(group)
            group.isExpanded = true
        }
        val finish = System.currentTimeMillis()

        DebugLog.logTagged("CommentsFragment", "populateComments: fininshed in ${finish - start} ms ")
    }

    /**
     * Replaces the item's existing group with a fresh one at about the same index. An item without
     * a holder is skipped; an item without a toggle throws.
     */
    private fun detachFromGroup(item: CommentItem) {
        val holder = item.holder ?: return
        val toggle = item.toggle ?: throw IllegalStateException("Required value was null.")
        val statusIx = holder.getPosition(toggle)
        holder.remove(toggle)
        insertGroup(item, holder, statusIx)
    }

    /**
     * Undo path for toggleItem. A reply goes back into its old holder at position, or is appended
     * past the end; a reply that had a group comes back wrapped in a new one.
     */
    private fun insertItem(position: Int, item: CommentItem) {
        val holder = item.holder
        if (holder != null) {
            val expandable = if (item.toggle != null) {
                val group = ChildItemNode(item)
                item.toggle = group
                group
            } else {
                item
            }

            if (position >= holder.childCount) {
                holder.add(expandable)
            } else {
                holder.add(position, expandable)
            }

            if (expandable is ChildItemNode) {
                expandable.isExpanded = true
            }
        } else {
            // A top-level item is put back at its index in the view model's current list, not at
            // the adapter position. It is dropped if that list is null or no longer contains the
            // comment.
            if (position == -1) return

            val comment = item.item
            val group = ChildItemNode(item)
            item.toggle = group
            val comments = viewModel.commentItems.value ?: return
            val index = comments.indexOf(comment)
            if (index == -1) {
                return
            } else if (index >= commentsAdapter.groupCount) {
                commentsAdapter.add(group)
                group.isExpanded = true
            } else {
                commentsAdapter.add(index, group)
                group.isExpanded = true
            }
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. If none can handle
     * it, a toast is shown instead of a crash.
     */
    private fun composeEmail(subject: String, message: CharSequence) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.type = "message/rfc822"
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("abuse@support.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, message)
        try {
            startActivity(Intent.createChooser(intent, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showCommentMenuFor(view: View, position: Int, item: CommentModel) {
        // In right-to-left layouts the popup is themed with the RTL menu style; otherwise it uses
        // the activity directly, which must be attached.
        val popupMenu = if (resources.getBoolean(R.bool.is_rtl)) {
            PopupMenu(ContextThemeWrapper(activity, R.style.rtlMenuStyle), view)
        } else {
            PopupMenu(activity ?: throw IllegalStateException("Required value was null."), view)
        }
        popupMenu.inflate(R.menu.comment_menu)
        val menu = popupMenu.menu

        // isAuthor only means that a commenter is signed in. isOwn needs that commenter's hex to
        // match the comment's commenter.
        val commenter = viewModel.getCommenter().value
        val isAuthor = commenter != null
        val activity = activity ?: throw IllegalStateException("Required value was null.")
        val isOwn = if (commenter != null) {
            item.commenter.commenterHex == commenter.commenterHex
        } else {
            false
        }
        run {
            // Items are addressed by index, so this relies on comment_menu listing reply, delete
            // and report in that order.
            val menuItem = menu.getItem(0)
            menuItem.title = LocaleStrings.translate("Reply")
            menuItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_reply_24_v)
            menuItem.isVisible = true
        }

        run {
            val menuItem = menu.getItem(1)
            menuItem.title = LocaleStrings.translate("Delete")
            menuItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_delete_24)
            // Delete needs a signed-in commenter plus either the settings' isFlagged or ownership.
            // Example: signed out gives false, and a signed-in user on their own comment gives
            // true.
            menuItem.isVisible = (viewModel.getSettings().isFlagged || isOwn) && isAuthor
        }

        run {
            val menuItem = menu.getItem(2)
            menuItem.title = LocaleStrings.translate("Report")
            menuItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_report_problem_24_v)
            // Report is hidden only when a signed-in commenter looks at their own comment.
            menuItem.isVisible = !isOwn || !isAuthor
        }


        // Returning true marks every click as handled, including ids not listed here.
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.delete -> viewModel.notifyItemRemoved(position)
                R.id.reply -> viewModel.selectItem(position)
                R.id.report -> viewModel.shareItem(position)
            }
            true
        }
        // The view model keeps one removal callback, and each menu opening replaces it. The
        // snackbar and the confirmDelete target therefore come from the last menu shown.
        viewModel.setOnItemRemoved { pos ->
            val removed = toggleItem(pos)
            cancelled = false
            val snackbar = Snackbar.make(view, LocaleStrings.translate("Comment deleted"), Snackbar.LENGTH_SHORT)
            snackbar.setAction(LocaleStrings.translate("Undo")) {
                DebugLog.logTagged("CommentsFragment", "snackbar: undo")
                cancelled = true
                insertItem(pos, removed)
            }
            // The snackbar is dismissed after an undo as well, so the cancelled flag decides
            // whether confirmDelete runs.
            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                    DebugLog.logTagged("CommentsFragment", "snackbar: dismissed, pos=${position}, cancelled=$cancelled")
                    if (!cancelled) {
                        viewModel.confirmDelete(item)
                    }
                }
            })
            snackbar.show()
        }

        // MenuPopupHelper is a restricted AppCompat class, hence the lint suppression. Its force
        // flag makes the menu icons show.
        val menuBuilder = popupMenu.menu as MenuBuilder
        val menuHelper = MenuPopupHelper(activity, menuBuilder, view)
        menuHelper.setForceShowIcon(true)
        menuHelper.show()
    }
}
