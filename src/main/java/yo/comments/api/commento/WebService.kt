/*
 * Retrofit description of the comment server's endpoints. Each method maps to one relative path
 * under the client's base URL and returns an unexecuted Call for the caller to run. The two OAuth
 * callbacks are GETs that carry tokens in the query string. Every other endpoint sends a fixed
 * Origin header, and all of them except newToken also send a JSON model body.
 */
package yo.comments.api.commento

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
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

interface WebService {
    /**
     * Returns the raw ResponseBody, so no converter runs; CommentoWebClient only checks the
     * status.
     */
    @GET("oauth/yowindow/callback")
    fun callback(
        @Query("commenterToken") commenterToken: String,
        @Query("googleAccessToken") googleToken: String
    ): Call<ResponseBody>

    /**
     * The Origin default applies whenever the caller leaves the parameter out, which is how
     * CommentoWebClient calls every method that has it.
     */
    @POST("comment/delete")
    fun deleteComment(
        @Header("Origin") origin: String = "http://landscape.weatherapp.example",
        @Body body: DeleteCommentBody
    ): Call<DeleteCommentResponse?>

    @GET("oauth/yowindow/huawei_callback?")
    fun huaweiCallback(
        @Query("commenterToken") commenterToken: String,
        @Query("idToken") idToken: String
    ): Call<CommonResponse?>

    /**
     * A GET with no body; the new token comes back in the response model.
     */
    @GET("commenter/token/new")
    fun newToken(
        @Header("Origin") origin: String = "http://landscape.weatherapp.example"
    ): Call<NewTokenResponse?>

    /**
     * Paths have no leading slash, so Retrofit resolves them beneath the base URL's path; a
     * leading slash would resolve from the host root instead.
     */
    @POST("comment/list")
    fun commentList(
        @Header("Origin") origin: String = "http://landscape.weatherapp.example",
        @Body body: CommentApiRequestBody
    ): Call<CommentListResponse?>

    @POST("comment/context")
    fun context(
        @Header("Origin") origin: String = "http://landscape.weatherapp.example",
        @Body body: ContextRequestBody
    ): Call<ContextResponse?>

    @POST("comment/new")
    fun newComment(
        @Header("Origin") origin: String = "http://landscape.weatherapp.example",
        @Body body: CommentRequestBody
    ): Call<NewCommentResponse?>

    @POST("comment/rootlist")
    fun rootCommentList(
        @Header("Origin") origin: String = "http://landscape.weatherapp.example",
        @Body body: RootCommentsRequestBody
    ): Call<CommentListResponse?>

    @POST("commenter/self")
    fun self(
        @Header("Origin") origin: String = "http://landscape.weatherapp.example",
        @Body info: CommenterTokenInfo
    ): Call<SelfResponse?>

    /**
     * Shares CommentListResponse with comment/list and comment/rootlist, so all three list
     * endpoints decode to the same model.
     */
    @POST("comment/subtreelist")
    fun subTreeCommentList(
        @Header("Origin") origin: String = "http://landscape.weatherapp.example",
        @Body body: SubTreeCommentsRequestBody
    ): Call<CommentListResponse?>

    @POST("commenter/update-name")
    fun updateName(
        @Header("Origin") origin: String = "http://landscape.weatherapp.example",
        @Body request: UpdateNameRequest
    ): Call<CommonResponse?>
}
