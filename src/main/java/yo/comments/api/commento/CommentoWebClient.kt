/*
 * Synchronous client for the comment server's API. The constructor builds one Retrofit proxy for
 * WebService. Each public method fills a request model, runs the matching call on the calling
 * thread, logs the status code and any error body, and returns the parsed body or null. Only
 * callback and huaweiCallback catch IOException; every other method lets network failures reach
 * its caller. The client keeps no state besides the proxy, and the caller passes tokens in on
 * every call.
 */
package yo.comments.api.commento

import app.log.Logger
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import rs.lib.mp.Crashlytics as ErrorReporter
import rs.lib.mp.Flags
import rs.lib.mp.download.HttpClientHolder
import rs.lib.mp.locale.LocaleStrings
import yo.comments.api.commento.model.CommentApiRequestBody
import yo.comments.api.commento.model.CommentListResponse
import yo.comments.api.commento.model.CommentRequestBody
import yo.comments.api.commento.model.CommenterTokenInfo
import yo.comments.api.commento.model.CommonResponse
import yo.comments.api.commento.model.ContextRequestBody
import yo.comments.api.commento.model.ContextResponse
import yo.comments.api.commento.model.DeleteCommentBody
import yo.comments.api.commento.model.DeleteCommentResponse
import yo.comments.api.commento.model.NewCommentResponse
import yo.comments.api.commento.model.NewTokenResponse
import yo.comments.api.commento.model.RootCommentsRequestBody
import yo.comments.api.commento.model.SelfResponse
import yo.comments.api.commento.model.SubTreeCommentsRequestBody
import yo.comments.api.commento.model.UpdateNameRequest
import yo.host.options.DebugSettings

class CommentoWebClient {
    /**
     * Created once in init and reused for every request; Retrofit's generated proxy turns each
     * interface call into an HTTP Call.
     */
    private val webService: WebService
    
    init {
        // Decoding is tolerant: fields the models don't declare are ignored instead of failing,
        // and lenient mode accepts loosely formatted JSON such as unquoted strings.
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        val mediaType = "application/json".toMediaType()
        // Converter order matters because Retrofit asks factories in the order they were added:
        // the scalars factory takes String and primitive bodies first, and every model type falls
        // through to the JSON converter. The base URL comes from DebugSettings.toServerUrl. The
        // default URL ends in a slash, which Retrofit requires, and the relative paths in
        // WebService are appended to it.
        val retrofit = Retrofit.Builder()
            .client(HttpClientHolder.client)
            .baseUrl(DebugSettings.toServerUrl("https://commento.weatherapp.example/api/", "/commento/api/"))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(json.asConverterFactory(mediaType))
            .build()
        webService = retrofit.create(WebService::class.java)
    }
    
    /**
     * Sends a commenter token and a Google access token to the server. The result only says
     * whether the HTTP status was 2xx; the response body is ignored.
     */
    fun callback(commenterToken: String, googleToken: String): Boolean {
        val call = webService.callback(commenterToken, googleToken)
        try {
            val response = call.execute()
            Logger.i("CommentoWebClient", "callback: response code=${response.code()}")
            // The error body can be read only once, and here it is consumed just to log it.
            if (!response.isSuccessful) {
                val errorBody = response.errorBody()
                if (errorBody != null) {
                    Logger.i("CommentoWebClient", "callback: error ${errorBody.string()}")
                }
            }
            return response.isSuccessful
        } catch (t: IOException) {
            Logger.i("CommentoWebClient", "callback: $t")
            t.printStackTrace()
        }
        return false
    }
    
    /**
     * Fetches the comments for one page path using the commenter token. execute() throws
     * IOException on network failure, and that is not caught here. A 2xx response with no body
     * also yields null, so null does not by itself mean an HTTP error.
     */
    fun commentList(token: String, path: String): CommentListResponse? {
        val body = CommentApiRequestBody().apply {
            this.token = token
            this.path = path
        }
        // Passing body by name leaves the Origin header at its WebService default.
        val response = webService.commentList(body = body).execute()
        Logger.i("CommentoWebClient", "commentList: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                Logger.i("CommentoWebClient", "commentList: error ${errorBody.string()}")
            }
            return null
        } else {
            return response.body()
        }
    }
    
    /**
     * Deletes the comment identified by its hex id under the given token; a non-2xx status returns
     * null.
     */
    fun deleteComment(token: String, commentHex: String): DeleteCommentResponse? {
        val body = DeleteCommentBody().apply {
            this.token = token
            this.commentHex = commentHex
        }
        val response = webService.deleteComment(body = body).execute()
        Logger.i("CommentoWebClient", "deleteComment: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                Logger.i("CommentoWebClient", "deleteComment: error ${errorBody.string()}")
            }
            return null
        } else {
            return response.body()
        }
    }
    
    /**
     * Same flow as callback but with an ID token, and it returns the parsed CommonResponse rather
     * than a flag. Both an HTTP error and an IOException give null.
     */
    fun huaweiCallback(commenterToken: String, idToken: String): CommonResponse? {
        val call = webService.huaweiCallback(commenterToken, idToken)
        try {
            val response = call.execute()
            Logger.i("CommentoWebClient", "huaweiCallback: response code=${response.code()}")
            if (!response.isSuccessful) {
                val errorBody = response.errorBody()
                
                if (errorBody != null) {
                    Logger.i("CommentoWebClient", "huaweiCallback: error ${errorBody.string()}")
                }
                return null
            } else {
                return response.body()
            }
        } catch (t: IOException) {
            Logger.i("CommentoWebClient", "huaweiCallback: $t")
            t.printStackTrace()
        }
        return null
    }
    
    /**
     * Asks the server for a fresh commenter token; it sends nothing besides the default Origin
     * header.
     */
    fun newToken(): NewTokenResponse? {
        val response = webService.newToken().execute()
        Logger.i("CommentoWebClient", "newToken: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                Logger.i("CommentoWebClient", "newToken: error ${errorBody.string()}")
            }
            return null
        } else {
            return response.body()
        }
    }
    
    /**
     * Posts a new comment or a reply. parentCommentHex names the comment being answered and is
     * sent as parentHex. The language code is read from the current locale at the moment of
     * posting.
     */
    fun postComment(token: String, path: String, comment: String, parentCommentHex: String): NewCommentResponse? {
        val body = CommentRequestBody().apply {
            lang = LocaleStrings.getLanguageCode(LocaleStrings.getLanguage())
            this.token = token
            this.path = path
            this.comment = comment
            this.parentHex = parentCommentHex
        }
        val response = webService.newComment(body = body).execute()
        Logger.i("CommentoWebClient", "self: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                Logger.i("CommentoWebClient", "self: error ${errorBody.string()}")
            }
            return null
        } else {
            return response.body()
        }
    }
    
    /**
     * Loads the context around one comment, addressed by its hex id alone, with no commenter
     * token.
     */
    fun requestContext(commentHex: String): ContextResponse? {
        val body = ContextRequestBody().apply {
            this.commentHex = commentHex
        }
        val response = webService.context(body = body).execute()
        Logger.i("CommentoWebClient", "requestContext: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                Logger.i("CommentoWebClient", "requestContext: error ${errorBody.string()}")
            }
            return null
        } else {
            return response.body()
        }
    }
    
    /**
     * Pages through top-level comments; sort defaults to newest, and page and perPage go to the
     * server unchanged.
     */
    fun rootCommentList(token: String, path: String, page: Int, perPage: Int, sort: String = "newest"): CommentListResponse? {
        // A negative page or page size is either fatal or only reported. With Flags.extraFlag set,
        // it throws IllegalStateException. Otherwise it reports an IllegalArgumentException and
        // still sends the request, so page = -1 reaches the server as -1.
        if (page < 0) {
            val error = "Negative page number - $page"
            if (Flags.extraFlag) {
                throw IllegalStateException(error.toString())
            }
            ErrorReporter.reportException(IllegalArgumentException(error))
        }
        if (perPage < 0) {
            val error = "Negative page size - $perPage"
            if (Flags.extraFlag) {
                throw IllegalStateException(error.toString())
            }
            ErrorReporter.reportException(IllegalArgumentException(error))
        }
        val body = RootCommentsRequestBody().apply {
            this.token = token
            this.path = path
            this.page = page
            this.perPage = perPage
            this.sort = sort
        }
        val response = webService.rootCommentList(body = body).execute()
        Logger.i("CommentoWebClient", "rootCommentList: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                Logger.i("CommentoWebClient", "rootCommentList: error ${errorBody.string()}")
            }
            return null
        } else {
            return response.body()
        }
    }
    
    /**
     * Looks up the commenter who owns the token; the token is wrapped in CommenterTokenInfo, which
     * forms the whole request body.
     */
    fun self(token: String): SelfResponse? {
        val info = CommenterTokenInfo(token)
        val response = webService.self(info = info).execute()
        Logger.i("CommentoWebClient", "self: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                Logger.i("CommentoWebClient", "self: error ${errorBody.string()}")
            }
            return null
        } else {
            return response.body()
        }
    }
    
    /**
     * Lists the replies below one comment; parentHex may be null and is passed into the request as
     * is.
     */
    fun subTreeCommentList(token: String, path: String, parentHex: String?): CommentListResponse? {
        val body = SubTreeCommentsRequestBody().apply {
            this.token = token
            this.path = path
            this.parentHex = parentHex
        }
        val response = webService.subTreeCommentList(body = body).execute()
        Logger.i("CommentoWebClient", "subTreeCommentList: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                Logger.i("CommentoWebClient", "subTreeCommentList: error ${errorBody.string()}")
            }
            return null
        } else {
            return response.body()
        }
    }
    
    /**
     * Renames the commenter tied to commenterToken and returns the server's CommonResponse, or
     * null on a non-2xx status.
     */
    fun updateName(commenterToken: String, name: String): CommonResponse? {
        val request = UpdateNameRequest().apply {
            this.commenterToken = commenterToken
            this.name = name
        }
        val response = webService.updateName(request = request).execute()
        Logger.i("CommentoWebClient", "updateName: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                Logger.i("CommentoWebClient", "updateName: error ${errorBody.string()}")
            }
            return null
        } else {
            return response.body()
        }
    }
}
