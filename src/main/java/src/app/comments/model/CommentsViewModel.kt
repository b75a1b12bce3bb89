/*
 * Holds the reply-posting step and the coroutine error handlers for a comments screen.
 * sendReplyCoroutine reports progress and posts the reply off the main thread. On success, it
 * finds the parent comment's position in the current list and passes that position and the
 * response to onCommentSent. Each handler is an inner class so that it can reach the view model's
 * state. Each one prints the stack trace, then either passes null to the matching comment-apply
 * method or resets the sending and sign-in flags and reports an error.
 */
package app.comments.model

import android.widget.Toast
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rs.lib.mp.locale.LocaleStrings
import yo.host.ui.landscape.state.model.LoadStatus

class CommentsViewModel {

    //region SEND REPLY
    private suspend fun sendReplyCoroutine(text: String, parent: CommentItem) {
        onStatusChanged?.invoke(LoadStatus.PROGRESS)
        // The post runs on the IO dispatcher. A null response counts as a failure and is reported
        // as ERROR without throwing.
        val response = withContext(Dispatchers.IO) {
            repository.postComment2(appId, text, parent.commentHex)
        }
        if (response != null) {
            onStatusChanged?.invoke(LoadStatus.SUCCESS)
            // The !! throws if the comment list has not been set yet. That exception propagates to
            // whatever launched this suspend function.
            val comments = commentItemsLive.value!!
            val commentIndex = findIndex(parent, comments)
            onCommentSent?.invoke(commentIndex, response)
        } else {
            onStatusChanged?.invoke(LoadStatus.ERROR)
        }
    }
    //endregion

    private inner class InitErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            applyComments(null)
        }
    }

    /**
     * Keeps the caller's callback so that a failed reload still answers it, with null, through
     * deliverMoreComments.
     */
    private inner class ReloadErrorHandler(private val callback: (comments: List<CommentItem>?) -> Unit) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            deliverMoreComments(null, callback)
        }
    }

    //region HANDLERS
    private inner class RefreshErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            applyComments(null)
        }
    }

    private inner class LoadMoreErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            applyPagedComments(null)
        }
    }

    /**
     * Besides clearing the sending flag, sets loadingState to true, reports ERROR through
     * onProgressChanged and shows a translated error message.
     */
    private inner class LoadStateErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            sendingLive.value = false
            loadingState.value = true
            onProgressChanged?.invoke(LoadStatus.ERROR)
            notifyMessage(LocaleStrings.translate("Error"))
        }
    }

    private inner class ErrorStateHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            onStatusChanged?.invoke(LoadStatus.ERROR)
            notifyMessage(LocaleStrings.translate("Error"))
        }
    }

    private inner class ProgressErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            sendingLive.value = false
            signedInLive.value = false
        }
    }

    /**
     * On a failed send, clears sendingLive and signedInLive, signs the repository out and shows a
     * short translated error toast. PostErrorHandler does exactly the same.
     */
    private inner class SendErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            sendingLive.value = false
            signedInLive.value = false
            repository.signOut()
            onMessage?.invoke(LocaleStrings.translate("Error"), Toast.LENGTH_SHORT)
        }
    }

    private inner class PostErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            sendingLive.value = false
            signedInLive.value = false
            repository.signOut()
            onMessage?.invoke(LocaleStrings.translate("Error"), Toast.LENGTH_SHORT)
        }
    }
    //endregion
}
