/*
 * Request bodies for the comment server, encoded as JSON. All but CommenterTokenInfo have no
 * constructor parameters: their properties are mutable, set one by one after construction, and
 * start as null or 0.
 */
package yo.comments.api.commento.model

import kotlinx.serialization.Serializable

@Serializable
class CommenterTokenInfo(val commenterToken: String)

@Serializable
class CommentApiRequestBody {
    var token: String? = null
    var path: String? = null
}

@Serializable
class RootCommentsRequestBody {
    var token: String? = null
    var path: String? = null
    /**
     * Page and perPage start at 0 unless the caller sets them.
     */
    var page: Int = 0
    var perPage: Int = 0
    var sort: String? = null
}

@Serializable
class SubTreeCommentsRequestBody {
    var token: String? = null
    var path: String? = null
    var parentHex: String? = null
}

@Serializable
class ContextRequestBody {
    var commentHex: String? = null
}

@Serializable
class CommentRequestBody {
    var lang: String? = null
    var token: String? = null
    var path: String? = null
    var comment: String? = null
    var parentHex: String? = null
}

@Serializable
class DeleteCommentBody {
    var token: String? = null
    var commentHex: String? = null
}

@Serializable
class UpdateNameRequest {
    var commenterToken: String? = null
    var name: String? = null
}
