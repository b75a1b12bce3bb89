package yo.comments.api.commento.model

import kotlinx.serialization.Serializable

/** A page of comments with the commenters they name, keyed by commenterHex. */
@Serializable
class CommentListResponse(
    val comments: List<Comment> = emptyList(),
    val commenters: Map<String, Commenter> = emptyMap(),
    val isModerator: Boolean = false,
    val totalCount: Int = 0
)
