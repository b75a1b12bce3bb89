/*
 * Holds the state of a comments screen and runs its network work: it loads the commenter and the
 * comment list, pages in more top-level comments, posts comments and replies, and signs the user
 * in and out through CommentsRepository. Each request is a coroutine on the main dispatcher that
 * moves the repository call to the IO dispatcher and then publishes results through LiveData, the
 * loadingState flag or plain listener callbacks set from outside. Each coroutine has its own
 * exception handler, and each handler turns a failure into an error status, an error Resource or
 * an error message. Positions passed to listeners are indexes in a flattened pre-order walk of the
 * comment tree. setAppId must be called before any method that passes through
 * check(appId.isNotEmpty()), and a send made while signed out is kept in pendingAction until
 * sign-in finishes.
 */
package app.comments.model

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.core.DebugLog
import java.util.LinkedList
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.observable.MutableValue
import rs.lib.util.obscure
import yo.comments.api.commento.model.Commenter
import yo.host.startup.HostModel
import yo.host.startup.StoreConfig
import yo.host.ui.landscape.organizer.SingleEventLiveData
import yo.host.ui.landscape.state.model.LoadStatus
import yo.host.ui.landscape.repository.Resource

class CommentsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Pairs a comment with its position in the flattened pre-order walk of the tree, as returned
     * by findItemById.
     */
    private class ItemPosition(private val item: CommentItem, private val index: Int) {
        fun getItem(): CommentItem = item

        fun getIndex(): Int = index
    }
    /**
     * Deferred send, stored by postComment or replyToComment while signed out;
     * signInWithGoogleToken and updateNameAndFinishSignIn run it and then clear it once sign-in
     * succeeds.
     */
    internal var pendingAction: (() -> Unit)? = null
    /**
     * Only the delete coroutine is tracked, so onCleared can cancel it.
     */
    private var deleteJob: Job? = null
    private var retryAction: (() -> Unit)? = null
    private var onItemSelected: ((Int, CommentItem) -> Unit)? = null
    private var messageListener: ((String, Int) -> Unit)? = null
    private var onSignInCancelled: (() -> Unit)? = null
    private var onSignInRequested: (() -> Unit)? = null
    private var onItemsLoaded: ((List<CommentItem>) -> Unit)? = null
    internal var onStatusChanged: ((LoadStatus) -> Unit)? = null
    private var onProgressChanged: ((LoadStatus) -> Unit)? = null
    private var onCommentSent: ((Int, CommentItem) -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null
    private var onItemRemoved: ((Int) -> Unit)? = null
    private var onItemAction: ((Int, CommentItem) -> Unit)? = null
    private var onShareRequested: ((String, CharSequence) -> Unit)? = null
    private var onNameRequested: ((String) -> Unit)? = null
    /**
     * When non-null, requestComments fetches the tree under this comment instead of the top-level
     * list, and paging in onCommentShown is turned off.
     */
    private var replyToId: String? = null
    internal val repository = CommentsRepository()

    internal val signedIn = MutableLiveData<Boolean>()
    internal val signInFinished = MutableLiveData<Boolean>()

    /**
     * Set to false when a load or send starts and to true once results are shown or a send
     * finishes; refresh sets it from whether items are already cached.
     */
    private val loadingState = MutableValue(false)
    internal val status = SingleEventLiveData<LoadStatus>()
    internal val sending = SingleEventLiveData<Boolean>()
    /**
     * Current tree of comments; every index-based lookup (selectItem, shareItem, reply positions)
     * walks this value.
     */
    internal val commentItems = SingleEventLiveData<List<CommentItem>>()
    internal val commenter: MutableLiveData<Commenter> = SingleEventLiveData()

    /**
     * Empty until setAppId is called; requestComments, requestCommentsWithPaging and loadMore fail
     * their check while it stays empty.
     */
    private var appId: String = ""


    /**
     * Used when the user is signed in but the repository has no commenter yet, so the commenter
     * comes first and the comments are fetched only after it is known.
     */
    private fun loadCommenterInfoAndComments() {
        GlobalScope.launch(InitErrorHandler() + Dispatchers.Main) {
            loadingState.setCurrent(false)
            status.setValue(LoadStatus.PROGRESS)

            val commenterInfo = withContext(Dispatchers.IO) { repository.loadCommenter() }
            if (commenterInfo != null) {
                commenter.setValue(commenterInfo)
            }

            // A missing commenter is reported as a load error through showComments(null), and no
            // comments are fetched.
            if (commenterInfo != null) {
                requestComments()
            } else {
                showComments(null)
            }
        }
    }

    /**
     * A null list means the request failed: only the status becomes ERROR and the current items
     * are left as they are.
     */
    internal fun showComments(list: List<CommentItem>?) {
        if (list == null) {
            status.setValue(LoadStatus.ERROR)
            return
        }

        loadingState.setCurrent(true)
        status.setValue(LoadStatus.DEFAULT)
        commentItems.setValue(list)

        // The sign-in flag is refreshed with every successful load, so the UI matches the
        // repository state after each fetch.
        signedIn.setValue(repository.isSignedIn())
    }

    /**
     * Publishes repository.comments instead of list, while onItemsLoaded gets only the list just
     * returned for this page.
     */
    internal fun showCommentsAndNotify(list: List<CommentItem>?) {
        if (list == null) {
            status.setValue(LoadStatus.ERROR)
            return
        }

        loadingState.setCurrent(true)
        status.setValue(LoadStatus.DEFAULT)
        commentItems.setValue(repository.comments)
        onItemsLoaded?.invoke(list)
    }

    /**
     * Maps a null result to an error Resource with no data, and any other list to a success
     * Resource.
     */
    internal fun notifyCallback(list: List<CommentItem>?, callback: (Resource<List<CommentItem>>) -> Unit) {
        if (list == null) {
            callback(Resource.companion.error(null))
        } else {
            callback(Resource.companion.success(list))
        }
    }

    internal fun showReplies(list: List<CommentItem>?) {
        // A result that arrives after the reply target was cleared is dropped without any status
        // change.
        val replyId = replyToId ?: return
        if (list == null) {
            status.setValue(LoadStatus.ERROR)
            return
        }

        loadingState.setCurrent(true)
        status.setValue(LoadStatus.DEFAULT)
        commentItems.setValue(list)

        // After the thread is shown, the reply target is looked up in the new tree so the listener
        // can select it at its flattened position.
        val item = findItemById(replyId)
        if (item != null) {
            onItemSelected?.invoke(item.getIndex(), item.getItem())
        }

        signedIn.setValue(repository.isSignedIn())
    }

    internal fun requestComments() {
        check(appId.isNotEmpty())

        val ceh = RefreshErrorHandler()
        GlobalScope.launch(ceh + Dispatchers.Main) {
            loadingState.setCurrent(false)
            status.setValue(LoadStatus.PROGRESS)

            // replyToId is read once, so the repository call and the show method use the same
            // target.
            val replyTo = replyToId
            val list = withContext(Dispatchers.IO) {
                if (replyTo == null) {
                    repository.requestComments(appId)
                } else {
                    repository.requestCommentTree(appId, replyTo)
                }
            }
            if (replyTo != null) {
                showReplies(list)
            } else {
                showComments(list)
            }
        }
    }

    /**
     * Triggered only from onCommentShown when the last top-level item is displayed and the server
     * count says more comments exist.
     */
    private fun requestCommentsWithPaging() {
        check(appId.isNotEmpty())

        val ceh = LoadMoreErrorHandler()
        GlobalScope.launch(ceh + Dispatchers.Main) {
            loadingState.setCurrent(false)
            status.setValue(LoadStatus.PROGRESS)

            val list = withContext(Dispatchers.IO) { repository.requestCommentsWithPaging(appId) }
            showCommentsAndNotify(list)
        }
    }

    /**
     * Posts a top-level comment; a null response is turned into an exception, so
     * LoadStateErrorHandler resets sending and loadingState and reports the error.
     */
    internal fun sendComment(message: String) {
        val ceh = LoadStateErrorHandler()
        GlobalScope.launch(ceh + Dispatchers.Main) {
            onProgressChanged?.invoke(LoadStatus.PROGRESS)
            sending.setValue(true)
            loadingState.setCurrent(false)

            val response = withContext(Dispatchers.IO) { repository.postComment(appId, message) }
            sending.setValue(false)
            loadingState.setCurrent(true)

            if (response == null) {
                throw Exception("Error sending comment")
            }

            onProgressChanged?.invoke(LoadStatus.SUCCESS)
            // Index -1 tells the listener that the new comment has no parent in the list.
            onCommentSent?.invoke(-1, response)
        }
    }

    internal fun sendReply(message: String, replyItem: CommentItem) {
        val ceh = ErrorStateHandler()
        GlobalScope.launch(ceh + Dispatchers.Main) { sendReplyCoroutine(message, replyItem) }
    }

    /**
     * Walks the tree in pre-order by putting children at the front of the queue, counting
     * positions as it goes. Example: [A(B, C), D] is visited A=0, B=1, C=2, D=3, so looking up C
     * gives index 2. Returns null when there are no items or no match.
     */
    private fun findItemById(commentHex: String): ItemPosition? {
        val items = commentItems.getValue() ?: return null
        val queue = LinkedList(items)
        var index = 0
        while (!queue.isEmpty()) {
            val item = queue.removeFirst()
            if (item.getCommentHex() == commentHex) {
                return ItemPosition(item, index)
            }
            if (!item.getChildren().isEmpty()) {
                queue.addAll(0, item.getChildren())
            }
            index++
        }
        return null
    }

    /**
     * Inverse of the pre-order numbering in findItemById: with [A(B, C), D], index 3 returns D. An
     * index past the flattened count throws, and the message reports only the top-level count.
     */
    private fun getItemAt(index: Int, list: List<CommentItem>): CommentItem {
        val queue = ArrayList(list)
        var position = 0
        while (!queue.isEmpty()) {
            val item = queue.removeAt(0)
            if (position == index) {
                return item
            }
            if (!item.getChildren().isEmpty()) {
                queue.addAll(0, item.getChildren())
            }
            position++
        }
        throw RuntimeException("Item NOT found for index=${index}, count=${list.size}")
    }

    /**
     * Matches by comment hex, not by identity, and returns the same pre-order position that
     * getItemAt accepts; a missing item throws.
     */
    internal fun indexOfItem(item: CommentItem, list: List<CommentItem>): Int {
        val queue = ArrayList(list)
        var index = 0
        while (!queue.isEmpty()) {
            val current = queue.removeAt(0)
            if (item.getCommentHex() == current.getCommentHex()) {
                return index
            }
            if (!current.getChildren().isEmpty()) {
                queue.addAll(0, current.getChildren())
            }
            index++
        }
        throw RuntimeException("Item NOT found hex=${item.getCommentHex()}, count=${list.size}")
    }

    /**
     * Messages sent this way carry duration 0, while the sign-in error handlers pass
     * Toast.LENGTH_SHORT.
     */
    internal fun showMessage(message: String) {
        messageListener?.invoke(message, 0)
    }

    fun getCommenter(): LiveData<Commenter> = commenter

    fun getOnCommentSent(): ((Int, CommentItem) -> Unit)? = onCommentSent

    fun getOnStatusChanged(): ((LoadStatus) -> Unit)? = onStatusChanged

    fun getOnProgressChanged(): ((LoadStatus) -> Unit)? = onProgressChanged

    fun getOnNameRequested(): ((String) -> Unit)? = onNameRequested

    fun getOnMessage(): ((String, Int) -> Unit)? = messageListener

    fun getAppId(): String = appId

    fun getLoadingState(): MutableValue<Boolean> = loadingState

    fun getSignInFinished(): LiveData<Boolean> = signInFinished

    fun getSignedIn(): LiveData<Boolean> = signedIn

    fun getSending(): LiveData<Boolean> = sending

    /**
     * Loads the subtree under one comment and reports loading, success or error only through the
     * callback, leaving status and commentItems unchanged.
     */
    fun loadMore(item: CommentItem, callback: (Resource<List<CommentItem>>) -> Unit) {
        check(appId.isNotEmpty())

        val ceh = ReloadErrorHandler(callback)
        GlobalScope.launch(ceh + Dispatchers.Main) {
            callback(Resource.companion.loading())
            val list = withContext(Dispatchers.IO) { repository.requestSubTree(appId, item) }
            notifyCallback(list, callback)
        }
    }

    /**
     * Listeners are told first, and then the repository session is dropped.
     */
    fun onCancelSignIn() {
        DebugLog.logTagged("CommentsViewModel", "onCancelSignIn")
        onSignInCancelled?.invoke()
        repository.signOut()
    }

    /**
     * Paging starts only for top-level views (no reply target, level at most 1) when the status is
     * DEFAULT, so no second page request starts while one is still in progress.
     */
    fun onCommentShown(item: CommentItem) {
        if (replyToId != null) {
            return
        }
        if (item.getLevel() > 1) {
            return
        }
        if (status.getValue() != LoadStatus.DEFAULT) {
            return
        }

        val page = repository.commentCount
        // Example: with a server count of 50 and 20 comments loaded, paging goes on; a count of 0
        // or 50 loaded comments stops it.
        if (page.getCount() == 0 || repository.comments.size >= page.getCount()) {
            // all items were loaded - no need to load more
            return
        }
        val items = commentItems.getValue()
        if (items == null) {
            // DO NOTHING
            return
        }
        // Only the last top-level item triggers the next page; nested replies never match because
        // they are not in the top-level list.
        if (item == items[items.size - 1]) {
            // last item shown, request more
            DebugLog.logTagged("CommentsViewModel", "onCommentItemShown: last item shown $item")
            requestCommentsWithPaging()
        }
    }

    /**
     * With items already cached, this only republishes the repository list and sign-in state,
     * without a network call.
     */
    fun refresh() {
        loadingState.setCurrent(commentItems.getValue() != null)
        if (commentItems.getValue() != null) {
            commentItems.postValue(repository.comments)
            signedIn.setValue(repository.isSignedIn())
            return
        }

        // Re-emits PROGRESS so a newly attached observer sees a load that is still running.
        val currentStatus = status.getValue()
        if (currentStatus == LoadStatus.PROGRESS) {
            status.postValue(currentStatus)
        }

        if (repository.isSignedIn() && repository.commenter == null) {
            loadCommenterInfoAndComments()
        } else {
            requestComments()
        }
    }

    fun notifyItemRemoved(index: Int) {
        onItemRemoved?.invoke(index)
    }

    fun confirmDelete(commentItem: CommentItem) {
        // The repository call runs on the main dispatcher and only failure is reported; the item
        // stays in the list here, and removal goes through notifyItemRemoved.
        deleteJob = GlobalScope.launch(Dispatchers.Main) {
            val commentHex = commentItem.getCommentHex()
            val ok = repository.deleteComment(commentHex)
            if (!ok) {
                messageListener?.invoke(LocaleStrings.translate("Error"), 0)
            }
        }
    }

    fun cancelSignIn() {
        onSignInCancelled?.invoke()
    }

    /**
     * When signed out, the send is stored and sign-in is requested; the stored action is run after
     * sign-in completes.
     */
    fun postComment(message: String) {
        if (repository.isSignedIn()) {
            sendComment(message)
        } else {
            pendingAction = { sendComment(message) }
            onSignInRequested?.invoke()
        }
    }

    /**
     * The index is a flattened pre-order position, so it can point at a nested reply as well as a
     * top-level comment.
     */
    fun selectItem(index: Int) {
        val list = commentItems.getValue()
        if (list == null) {
            // DO NOTHING
            return
        }
        val item = getItemAt(index, list)
        onItemSelected?.invoke(index, item)
    }

    /**
     * Builds share text from the quoted comment, a link made from appId and the comment hex, and
     * the author, then passes it to the share listener.
     */
    fun shareItem(index: Int) {
        val list = commentItems.getValue()
        if (list == null) {
            // DO NOTHING
            return
        }
        val item = getItemAt(index, list)
        val sb = StringBuilder()
                .append("\"${item.getText()}\"").append("\n")
                .append("\n")
                .append("http://comments.example/l/$appId#commento-${item.getCommentHex()}").append("\n")
                .append("\n")
                .append("Author: ${item.getCommenter()}").append("\n")
                .append("\n").append("\n")
        onShareRequested?.invoke("Bad comment", sb.toString())
    }

    fun retryComments() {
        requestComments()
    }

    fun replyToComment(message: String, replyCommentItem: CommentItem) {
        if (repository.isSignedIn()) {
            sendReply(message, replyCommentItem)
        } else {
            // This stored action clears itself after running; the one from postComment is cleared
            // by the sign-in code instead.
            pendingAction = {
                sendReply(message, replyCommentItem)
                pendingAction = null
            }
            onSignInRequested?.invoke()
        }
    }

    /**
     * The sign-in path is picked by the build's store setting: Huawei tokens go through a name
     * prompt, and all other tokens sign in directly.
     */
    fun onSignInSuccess(token: String) {
        DebugLog.logFormat("CommentsViewModel", "onSignInSuccess: token=${obscure(token)}")
        if (StoreConfig.store == HostModel.Store.HUAWEI) {
            signInWithHuaweiToken(token)
        } else {
            signInWithGoogleToken(token)
        }
    }

    /**
     * Both flags are set to false so observers of either one see the signed-out state.
     */
    fun signOut() {
        repository.signOut()
        signedIn.setValue(false)
        signInFinished.setValue(false)
    }

    fun setReplyToId(id: String?) {
        replyToId = id
    }

    fun setOnItemsLoaded(listener: ((List<CommentItem>) -> Unit)?) {
        onItemsLoaded = listener
    }

    fun setOnCommentSent(listener: ((Int, CommentItem) -> Unit)?) {
        onCommentSent = listener
    }

    fun setOnStatusChanged(listener: ((LoadStatus) -> Unit)?) {
        onStatusChanged = listener
    }

    fun setOnItemAction(listener: ((Int, CommentItem) -> Unit)?) {
        onItemAction = listener
    }

    fun setOnProgressChanged(listener: ((LoadStatus) -> Unit)?) {
        onProgressChanged = listener
    }

    fun setOnShareRequested(listener: ((String, CharSequence) -> Unit)?) {
        onShareRequested = listener
    }

    /**
     * Clears most listeners and cancels a running delete; coroutines started with GlobalScope for
     * loads and sends are not cancelled here.
     */
    override fun onCleared() {
        loadingState.removeAll()
        onSignInRequested = null
        onSignInCancelled = null
        onDismiss = null
        onNameRequested = null
        messageListener = null
        onShareRequested = null
        deleteJob?.let {
            it.cancel()
            deleteJob = null
        }
        onProgressChanged = null
        retryAction = null
        onItemSelected = null
    }

    fun setOnNameRequested(listener: ((String) -> Unit)?) {
        onNameRequested = listener
    }

    fun setOnItemSelected(listener: ((Int, CommentItem) -> Unit)?) {
        onItemSelected = listener
    }

    fun setOnItemRemoved(listener: ((Int) -> Unit)?) {
        onItemRemoved = listener
    }

    fun setOnMessage(listener: ((String, Int) -> Unit)?) {
        messageListener = listener
    }

    fun setOnSignInRequested(listener: (() -> Unit)?) {
        onSignInRequested = listener
    }

    fun setOnSignInCancelled(listener: (() -> Unit)?) {
        onSignInCancelled = listener
    }

    /**
     * replace removes every occurrence of the prefix, not only a leading one.
     */
    fun setAppId(value: String) {
        // strip the package prefix
        appId = value.replace("com.yowindow.", "")
    }

    fun getReplyToId(): String? = replyToId

    fun getCommentItems(): LiveData<List<CommentItem>> = commentItems

    /**
     * Order matters: the commenter is published and moderator status updated before the pending
     * send runs, and the signedIn and signInFinished flags are set last.
     */
    fun signInWithGoogleToken(token: String) {
        DebugLog.logTagged("CommentsViewModel", "signInWithGoogleToken")

        val ceh = ProgressErrorHandler()
        GlobalScope.launch(ceh + Dispatchers.Main) {
            sending.setValue(true)

            val commenterInfo = withContext(Dispatchers.IO) { repository.signInWithGoogle(token) }

            // A failed token exchange resets both sign-in flags and the sending flag and leaves
            // pendingAction stored.
            if (commenterInfo == null) {
                signedIn.setValue(false)
                signInFinished.setValue(false)
                sending.setValue(false)
                return@launch
            }

            commenter.setValue(commenterInfo)

            withContext(Dispatchers.IO) { repository.updateModeratorStatus(appId) }
            pendingAction?.let {
                it()
                pendingAction = null
            }

            signedIn.setValue(true)
            signInFinished.setValue(true)
            sending.setValue(false)
        }
    }

    fun getStatus(): LiveData<LoadStatus> = status

    /**
     * Signs in only as far as asking for a display name; updateNameAndFinishSignIn completes the
     * sign-in and runs any pending send.
     */
    fun signInWithHuaweiToken(token: String) {
        DebugLog.logTagged("CommentsViewModel", "signInWithHuaweiToken")

        val ceh = SendErrorHandler()
        GlobalScope.launch(ceh + Dispatchers.Main) {
            sending.setValue(true)

            val result = withContext(Dispatchers.IO) { repository.signInWithHuawei(token) }

            if (result == null) {
                return@launch
            }

            // Suggested name: the stored custom name, replaced by the commenter's name unless that
            // name is empty or "anonymous"; the fallback is the empty string.
            var displayName = repository.customName ?: ""
            val commenterInfo = repository.commenter
            if (commenterInfo != null) {
                if (commenterInfo.name.isNotEmpty() && commenterInfo.name != "anonymous") {
                    displayName = commenterInfo.name
                }
            }

            sending.setValue(false)
            // Throws when no name listener is set, which sends control to SendErrorHandler and
            // signs the user out.
            checkNotNull(onNameRequested)
            onNameRequested?.invoke(displayName)
        }
    }

    fun getSettings(): ReplyState = repository.commentCount

    /**
     * Rejects an empty name before launching.
     */
    fun updateNameAndFinishSignIn(name: String) {
        DebugLog.logTagged("CommentsViewModel", "updateNameAndFinishSignIn: $name")
        check(name.isNotEmpty())

        val ceh = PostErrorHandler()
        GlobalScope.launch(ceh + Dispatchers.Main) {
            sending.setValue(true)

            val ok = withContext(Dispatchers.IO) { repository.updateProfileName(name) }
            // Success needs both a profile update and a commenter in the repository afterwards;
            // only then is the commenter published and the pending send run.
            val ok2 = ok && run {
                val commenterInfo = repository.commenter
                if (commenterInfo != null) {
                    commenter.setValue(commenterInfo)
                    true
                } else {
                    false
                }
            }
            if (ok2) {
                withContext(Dispatchers.IO) { repository.updateModeratorStatus(appId) }
                pendingAction?.let {
                    it()
                    pendingAction = null
                }
            }

            // The same value is written to both flags, so a failure reports signed out and an
            // unfinished sign-in.
            signedIn.setValue(ok2)
            signInFinished.setValue(ok2)
            sending.setValue(false)

            DebugLog.logTagged("CommentsViewModel", "updateNameAndFinishSignIn: finished ok=$ok2")
        }
    }

    //region SEND REPLY
    private suspend fun sendReplyCoroutine(text: String, parent: CommentItem) {
        // Progress and result are reported through onStatusChanged, not through status or sending.
        onStatusChanged?.invoke(LoadStatus.PROGRESS)
        val response = withContext(Dispatchers.IO) {
            repository.postComment(appId, text, parent.commentHex)
        }
        if (response != null) {
            onStatusChanged?.invoke(LoadStatus.SUCCESS)
            // A null item list throws here, and a parent that is not in the tree throws in
            // indexOfItem; both reach ErrorStateHandler.
            val comments = commentItems.value!!
            val commentIndex = indexOfItem(parent, comments)
            // The index is the parent's flattened pre-order position, so the listener can put the
            // reply under it.
            onCommentSent?.invoke(commentIndex, response)
        } else {
            onStatusChanged?.invoke(LoadStatus.ERROR)
        }
    }
    //endregion

    private inner class InitErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * Startup failures end in the same ERROR status as a failed comment fetch.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            showComments(null)
        }
    }

    private inner class ReloadErrorHandler(private val callback: (Resource<List<CommentItem>>) -> Unit) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * Reports the failure only to the subtree caller, as an error Resource.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            notifyCallback(null, callback)
        }
    }

    //region HANDLERS
    private inner class RefreshErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * Shares showComments(null) with InitErrorHandler; the current items stay and only the
         * status becomes ERROR.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            showComments(null)
        }
    }

    private inner class LoadMoreErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * A failed page sets ERROR status; onItemsLoaded is not called because the list is null.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            showCommentsAndNotify(null)
        }
    }

    private inner class LoadStateErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * Undoes the flags set at the start of sendComment, so the input is usable again after the
         * error.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            sending.value = false
            loadingState.setCurrent(true)
            onProgressChanged?.invoke(LoadStatus.ERROR)
            showMessage(LocaleStrings.translate("Error"))
        }
    }

    private inner class ErrorStateHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * Reply failures are reported through onStatusChanged, and sending and loadingState are
         * left unchanged.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            onStatusChanged?.invoke(LoadStatus.ERROR)
            showMessage(LocaleStrings.translate("Error"))
        }
    }

    private inner class ProgressErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * Google sign-in failures reset sending and signedIn without signing out of the repository
         * or showing a message.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            sending.value = false
            signedIn.value = false
        }
    }

    private inner class SendErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * A Huawei sign-in failure, including a missing name listener, also drops the repository
         * session and shows an error.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            sending.value = false
            signedIn.value = false
            repository.signOut()
            messageListener?.invoke(LocaleStrings.translate("Error"), Toast.LENGTH_SHORT)
        }
    }

    private inner class PostErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * Failure while saving the name ends the half-finished sign-in by signing out, so the next
         * attempt starts over.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            sending.value = false
            signedIn.value = false
            repository.signOut()
            messageListener?.invoke(LocaleStrings.translate("Error"), Toast.LENGTH_SHORT)
        }
    }
    //endregion
}
