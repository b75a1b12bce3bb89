/*
 * Keeps a cached tree of comments for one landscape and the signed-in commenter. Both are fetched
 * through a Commento web client, and the token, profile JSON and custom name are stored in one
 * private shared-preferences file. Sign-in gets a new token, confirms it through a provider
 * callback, loads the self profile and then saves all three entries; signOut removes them.
 * requestComments and requestCommentTree replace the cached list and mark it loaded,
 * requestCommentsWithPaging appends to it, and postComment and deleteComment edit it in place
 * while commentCount tracks the total and the moderator flag. pageSize depends on both isLoaded
 * and that count, so its value changes after the first load.
 */
package app.comments.model

import android.content.Context
import android.content.SharedPreferences
import app.core.DebugLog
import app.log.Logger
import rs.lib.mp.Crashlytics
import rs.lib.mp.Flags
import rs.lib.mp.PlatformUtils
import yo.comments.api.commento.CommentoWebClient
import yo.comments.api.commento.model.CommentListResponse
import yo.comments.api.commento.model.Commenter
import yo.host.HostManager
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CommentsRepository() {
    /**
     * Stays false until a full load replaces the cache; until then pageSize returns the default of
     * 50 instead of a value capped by the count.
     */
    private var isLoaded: Boolean = false
    /**
     * Filled from the saved profile JSON, from the self request, or by sign-in. Each
     * CommentTreeBuilder gets it, and postComment requires it to be non-null.
     */
    var commenter: Commenter? = null
        private set
    /**
     * Only requestComments and requestCommentTree read this; when it is true they build sample
     * items instead of calling the client.
     */
    private var useFakeData = false
    private val context = HostManager.getInstance().context
    /**
     * Created on first use. Both sign-in methods build their own separate client instead of using
     * this one.
     */
    private val clientLazy = lazy { CommentoWebClient() }
    private val client: CommentoWebClient get() = clientLazy.value

    /**
     * Prints the stack trace of exceptions from coroutines it is attached to; deleteComment
     * combines it with Dispatchers.Default.
     */
    class ExceptionHandler() : CoroutineExceptionHandler,
        AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }

    }

    /**
     * Looked up again on every access. Token, token time, profile JSON and custom name all live in
     * this one file.
     */
    val preferences: SharedPreferences
        get() {
            return context.getSharedPreferences("comments_repo_prefs", Context.MODE_PRIVATE);
        }

    /**
     * A null value means signed out. Calls that need a login return early, while read calls send
     * "anonymous" in its place.
     */
    val commenterToken: String?
        get() {
            return preferences.getString("commenterToken", null)
        }

    fun signOut() {
        Logger.instance.log("CommentsRepository", "signOut")
        preferences
            .edit()
            .remove("commenterToken")
            .remove("commenterTokenGmt")
            .remove("commenter")
            .apply()
        // Clears the moderator flag and the in-memory commenter along with the credentials;
        // customName is left as it is.
        commentCount.isFlagged = false
        commenter = null
    }

    /**
     * Asks for page 1 with size 1 only to read isModerator. With no token it does nothing, and a
     * null response leaves the flag unchanged.
     */
    fun updateModeratorStatus(landscapeId: String ) {
        val logger = Logger.instance
        logger.log("CommentsRepository", "updateModeratorStatus: $landscapeId")
        val token = commenterToken
        if (token == null) {
            return
        }
        val response = client.rootCommentList(token, "/l/$landscapeId", 1, 1)
        if (response != null) {
            logger.log("CommentsRepository", "updateModeratorStatus: isModerator=${response.isModerator}")
            commentCount.isFlagged = response.isModerator
        }
    }

    /**
     * Returns true only when a token exists, the response is non-null and reports success. The
     * name is then also stored locally through setCustomName.
     */
    fun updateProfileName(name: String): Boolean {
        DebugLog.logTagged("CommentsRepository", "updateProfileName: $name")
        val token = commenterToken
        if (token == null) {
            return false
        }
        val data = client.updateName(token, name)
        if (data != null) {
            Logger.instance.log("CommentsRepository", "updateProfileName: success=${data.success}")
            if (!data.success) {
                return false
            }
            setCustomName(name)
            return true;
        }
        return false
    }

    /**
     * Builds one root item for the sample-data path, with a fixed hex and author derived from it.
     */
    fun createSampleComment(): CommentItem {
        val item = CommentItem()
        item.setTimestamp(System.currentTimeMillis())
        item.commentHex = "parent 1"
        item.commenter = Commenter("Author " + item.commentHex)
        item.setRepliesCount(1)
        item.text = "Message from " + item.commenter
        return item
    }

    /**
     * The returned list holds only the parent; the sample replies are attached as its children.
     * The loop runs from 1 to pageSize - 2, so with the unloaded pageSize of 50 it adds 48
     * children, and with a pageSize of 2 or less it adds none.
     */
    fun createSampleReplies(parentItem: CommentItem): List<CommentItem> {
        val list = mutableListOf<CommentItem>()
        list.add(parentItem)
        for (i in 1 until pageSize - 1) {
            val item = CommentItem()
            item.setTimestamp(System.currentTimeMillis())
            item.commentHex = "child " + i
            item.level = parentItem.level + 1
            item.parentHex = parentItem.commentHex
            item.commenter = Commenter("Author " + item.commentHex);
            item.setRepliesCount(1)
            item.text = "Reply message $i"
            parentItem.addChild(item)
        }
        return list
    }

    /**
     * Searches depth-first and stops at the first match, so at most one item is removed. The
     * parent gets a copied list without the match instead of changes to the list being iterated.
     */
    private fun removeChild(parent: CommentItem, commentHex: String): Boolean {
        val children = parent.children
        for (child in children) {
            if (child.commentHex == commentHex) {
                val newChildren = children.toMutableList()
                newChildren.remove(child)
                parent.children = newChildren
                return true;
            }
            if (child.children.isNotEmpty()) {
                if(removeChild(child, commentHex)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first search in pre-order: a child is checked before its own subtree, and the first
     * match wins.
     */
    private fun findInChildren(parent: CommentItem, commentHex: String): CommentItem? {
        val children = parent.children
        for (child in children) {
            if (child.commentHex == commentHex) {
                return child
            }
            if (child.children.isNotEmpty()) {
                val found = findInChildren( child, commentHex)
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds root items, with null as the parent, from the flat comment and commenter lists,
     * marking them against the current commenter.
     */
    private fun convertComments(response: CommentListResponse): List<CommentItem> {

        val builder = CommentTreeBuilder()
        builder.setCommenter(commenter)

        DebugLog.logTagged("CommentsRepository", "convertCommentListResponse: ${response.comments.size} comments")

        val t0 = PlatformUtils.currentTimeMillis()
        val items = builder.buildTree(response.comments, response.commenters, null)

        DebugLog.logTagged("CommentsRepository", "convertCommentListResponse: ${items.size} root items")
        val t1 = PlatformUtils.currentTimeMillis()
        DebugLog.logTagged("CommentsRepository", "convertCommentListResponse: " + "finished after ${((t1 - t0).toFloat() / 1000f)} ms")

        return items
    }

    /**
     * Checks each root and then its whole subtree before moving to the next root.
     */
    private fun findItem(commentHex: String): CommentItem?{
        for (comment in comments) {
            if (commentHex == comment.commentHex) {
                return comment;
            }
            val found = findInChildren( comment, commentHex);
            if (found != null) {
                return found;
            }
        }
        return null
    }

    /**
     * Needs a stored token. The cached profile JSON is used first; otherwise the self request is
     * made and its profile cached. If both fail, the commenter already in memory, possibly null,
     * is returned.
     */
    fun loadCommenter(): Commenter? {
        val token = commenterToken
        if (token == null) {
            return null
        }
        val savedCommenterData = preferences.getString("commenter", null)
        if (savedCommenterData != null) {
            val savedCommenter = Commenter.fromJson(savedCommenterData)
            if (savedCommenter != null) {
                commenter = savedCommenter
                return savedCommenter
            }
        }

        val self = client.self(token)
        if (self != null) {
            val newCommenter = self.commenter
            if (newCommenter != null) {
                val newData = newCommenter.toJson()
                commenter = self.commenter
                preferences.edit().putString("commenter", newData).apply()
            }

        }

        return commenter;
    }

    /**
     * Loads the whole thread that contains commentHex and replaces the cache with it. A null
     * context or response returns null and leaves the cache as it was.
     */
    fun requestCommentTree(landscapeId: String, commentHex: String): List<CommentItem>? {
        Logger.instance.log("CommentsRepository", "requestCommentTreeForHex: landscape=$landscapeId, hex=$commentHex")

        var data: List<CommentItem>
        if (!useFakeData) {
            val context = client.requestContext(commentHex)
            if (context == null) {
                return null
            }
            // A "root" parent means commentHex is itself a top-level comment. Otherwise its
            // top-level ancestor is fetched, so the result always starts at the thread's root.
            val parentHex: String? =
                if (context.rootParentHex == "root") commentHex else context.rootParentHex
            val token = commenterToken
            val response = client.subTreeCommentList(
                token ?: "anonymous",
                "/l/$landscapeId",
                parentHex
            )
            if (response == null) {
                return null
            }
            // For a signed-in user this path resets the moderator flag to false, while
            // requestComments takes it from the response.
            if (commenter != null) {
                commentCount.isFlagged = false
            }
            commentCount.count = response.totalCount
            data = convertComments(response)

        } else {
            val item = createSampleComment()
            commentCount.count = pageSize
            data = createSampleReplies(item)


        }
        // Copying into a new ArrayList gives the cache its own mutable list, which postComment and
        // deleteComment later change.
        comments = ArrayList(data)
        isLoaded = true
        return comments;
    }

    /**
     * Fetches page 1 and replaces the cache with it. Before any load pageSize is 50; after a load
     * it is capped by the last total count.
     */
    fun requestComments(landscapeId: String): List<CommentItem>? {
        Logger.instance.log(
            "CommentsRepository",
            "requestComments: landscape=$landscapeId, pageSize=$pageSize"
        )

        var data: List<CommentItem>
        if (useFakeData) {
            val item = createSampleComment();
            commentCount.count = pageSize;
            data = createSampleReplies(item)

        } else {
            val token = commenterToken
            val response = client.rootCommentList(token ?: "anonymous", "/l/$landscapeId",  1, pageSize);
            if (response == null) {
                return null;
            }
            // The moderator flag is only updated when a commenter is in memory; otherwise it keeps
            // its previous value.
            if (commenter != null) {
                commentCount.isFlagged = response.isModerator
            }
            commentCount.count = response.totalCount
            data = convertComments(response)
        }
        comments = ArrayList(data)
        isLoaded = true
        return comments;
    }

    /**
     * Always asks anonymously. The builder returns a list that should hold just the parent with
     * rebuilt replies.
     */
    fun requestSubTree(landscapeId: String, parentItem: CommentItem): List<CommentItem>? {

        Logger.instance.log("CommentsRepository", "requestSubTree: landscape=$landscapeId, parent=${parentItem.commentHex}")

        val response = client.subTreeCommentList("anonymous", "/l/$landscapeId", parentItem.commentHex)
        if (response == null) {
            return null
        }
        val treeBuilder = CommentTreeBuilder()
        treeBuilder.setCommenter(commenter)
        val children = treeBuilder.buildReplies(parentItem, response.comments, response.commenters)
        // Throws IllegalStateException unless exactly one item came back.
        check(children.size == 1);
        // The single returned item is the parent itself; take its rebuilt children
        parentItem.children = children.first().children;
        return children
    }

    /**
     * Steps in order: new token, provider callback with the access token, self profile, then
     * saving. A failure at any step returns null and stores nothing.
     */
    fun signInWithGoogle(accessToken: String): Commenter? {
        Logger.instance.log("CommentsRepository", "signInWithGoogleToken")

        val client = CommentoWebClient()
        val newToken = client.newToken();
        if (newToken == null || !newToken.success) {
            return null
        }

        val token = newToken.commenterToken;
        if (token == null) {
            return null
        }

        val success = client.callback(token, accessToken)
        if (!success) {
            return null
        }

        val self = client.self(token)
        if (self != null) {
            val newCommenter = self.commenter
            if (newCommenter != null) {
                val newData = newCommenter.toJson()
                // Token, its time and the profile are written together, so isSignedIn and
                // loadCommenter see a consistent state.
                preferences.edit()
                    .putString("commenterToken", token)
                    .putLong("commenterTokenGmt", PlatformUtils.currentTimeMillis())
                    .putString("commenter", newData)
                    .apply()
                commenter = self.commenter;
                return self.commenter
            }
        }

        return null;
    }

    /**
     * Follows the same sequence as the Google sign-in, but the callback result carries a message
     * that is logged when it fails.
     */
    fun signInWithHuawei(token: String): Commenter? {
        val logger = Logger.instance
        logger.log("CommentsRepository", "signInWithHuaweiTokenAndName")

        val client = CommentoWebClient()
        val newToken = client.newToken();
        if (newToken == null || !newToken.success) {
            return null
        }

        // This local name hides the property, so the token used below is the new one and not the
        // stored one.
        val commenterToken = newToken.commenterToken;
        if (commenterToken == null) {
            return null
        }

        val result = client.huaweiCallback(commenterToken, token)
        if (result == null) {
            return null;
        }

        if (!result.success) {
            logger.log("CommentsRepository", "signInWithHuaweiTokenAndName: error=${result.message}")
            return null
        }

        val self = client.self(commenterToken)
        if (self != null) {
            val commenter = self.commenter
            if (commenter != null) {
                val newData = commenter.toJson()
                preferences.edit()
                    .putString("commenterToken", commenterToken)
                    .putLong("commenterTokenGmt", PlatformUtils.currentTimeMillis())
                    .putString("commenter", newData)
                    .apply()
                // The qualifier is needed because the local commenter hides the property.
                this.commenter = commenter
                return self.commenter
            }
        }

        return null;
    }

    /**
     * Gives the same result as checking commenterToken for null.
     */
    fun isSignedIn(): Boolean {

            return preferences.getString("commenterToken", null) != null
        }

    /**
     * Throws if no token is stored or no commenter is in memory. A reply is attached under its
     * cached parent; a new root comment goes to the front of the cache.
     */
    fun postComment(
        landscapeId: String,
        text: String,
        parentHex: String? = null
    ): CommentItem?
    {
        val logger = Logger.instance
        logger.log("CommentsRepository", "postComment: $landscapeId")
        val response = client.postComment(checkNotNull(commenterToken), "/l/" + landscapeId, text, parentHex ?: "root")
        if (response == null) {
            return null;
        }
        // On failure only the token is removed, synchronously through commit, so isSignedIn turns
        // false; the saved profile and custom name stay.
        if (!response.success) {
            logger.log("CommentsRepository", "postComment: removing saved token")
            preferences.edit()
                .remove("commenterToken")
                .commit();
            return null
        }
        val commenter = checkNotNull(commenter)
        val builder = CommentTreeBuilder()
        builder.setCommenter(commenter)

        val comment = builder.createComment(commenter, response);
        // The new item takes the moderator flag from the shared state rather than from the
        // response.
        comment.isModerator = commentCount.isFlagged
        logger.log("CommentsRepository", "postComment: added comment ${response.commentHex}")
        // Replies leave the total count unchanged; the parent must be in the cache or checkNotNull
        // throws.
        if (parentHex != null) {
            val parent = checkNotNull(findItem(parentHex))
            parent.addChild(comment)
            return comment
        }
        commentCount.count += 1;
        comments.add(0, comment)
        return comment;
    }

    /**
     * The delete request runs on Dispatchers.Default. With no token the response is null and false
     * is returned.
     */
    suspend fun deleteComment(hex: String): Boolean {
        Logger.instance.log("CommentsRepository", "deleteComment: $hex")
        val response = withContext(ExceptionHandler() + Dispatchers.Default) {
            val token = commenterToken
            if (token == null) null else client.deleteComment(token, hex)
        }
        // The cached item is removed whatever the server answered, but at most one match is
        // removed, found at root level or by removeChild.
        for (comment in comments) {
            if (comment.commentHex == hex) {
                comments.remove(comment)
                break
            }
            if (removeChild(comment, hex)) {
                break
            }
        }
        val success = if (response != null) {
            if (!response.success) {
                // Only reported to Crashlytics when extraFlag is set and enabled is not.
                if (Flags.extraFlag && !Flags.enabled) {
                    Crashlytics.setString("message", response.message)
                    Crashlytics.setString("hex", hex)
                    Crashlytics.recordException(RuntimeException("Error deleting comment"))
                }
            }
            response.success
        } else false
        // The total drops by one only when the server reports success.
        if (success) {
            commentCount.count -= 1
        }
        return success
    }

    /**
     * Works out the next page from how many roots are cached. For example, 120 cached with
     * pageSize 50 gives 120 / 50 + 1 = 3; with 30 cached and a total of 30, pageSize is 30 and the
     * page is 2.
     */
    fun requestCommentsWithPaging(landscapeId: String): List<CommentItem>? {
        val currentCount = comments.size
        val page = currentCount / pageSize + 1
        Logger.instance.log("CommentsRepository", "requestCommentsWithPaging: landscape=${landscapeId}, page=$page, size=$pageSize")

        val response = client.rootCommentList("anonymous", "/l/$landscapeId", page, pageSize)
        if (response == null) {
            return null;
        }
        commentCount.count = response.totalCount

        val loadedComments = convertComments(response)
        // Guards against a page that repeats the cached tail, which would duplicate items.
        check(loadedComments.isEmpty() || comments.lastOrNull() != loadedComments.last())
        comments.addAll(loadedComments)
        Logger.instance.log("CommentsRepository", "requestCommentsWithPaging: total cached items count=${comments.size} of ${commentCount.count}")
        return loadedComments;
    }

    /**
     * Stored only on the device; signOut does not remove it.
     */
    val customName: String?
        get() {
            return preferences.getString("customName", null)
        }

    fun setCustomName(value: String?) {
        val logger = Logger.instance
        logger.log("CommentsRepository", "setting customName $value")
        preferences.edit()
            .putString("customName", value)
            .apply()
    }

    /**
     * Holds only root comments, with replies in their children. Full loads replace it, while
     * paging, posting and deleting change it in place.
     */
    var comments: MutableList<CommentItem>
        = mutableListOf<CommentItem>()
        private set

    /**
     * Shared total count and moderator flag, read by pageSize and changed by every load, post and
     * delete.
     */
    val commentCount = ReplyState()

    /**
     * Examples: 50 before any load; with a count of 12 after loading it is 12; with 200 it is 50;
     * with a loaded count of 0 it is 0.
     */
    val pageSize: Int get() {
        return if (commentCount.count == 0 && isLoaded) {
            0;
        } else {
            if (!isLoaded) 50 else min(50, commentCount.count)
        }
    }

}
