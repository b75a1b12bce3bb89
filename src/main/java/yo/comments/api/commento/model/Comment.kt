package yo.comments.api.commento.model

import kotlinx.serialization.Serializable

/** One comment as the comment server lists it; a top-level comment has the parent "root". */
@Serializable
class Comment(
    val commentHex: String = "",
    val commenterHex: String = "",
    val parentHex: String = "root",
    val markdown: String = "",
    val html: String = "",
    val creationDate: String = "",
    val repliesCount: Int = 0
) {
    val isRoot: Boolean get() = parentHex == "root"
}
