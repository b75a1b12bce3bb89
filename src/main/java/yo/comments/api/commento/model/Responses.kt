/*
 * Response bodies decoded from the comment server's JSON. Every field has a default, so a missing
 * field reads as false, null, an empty string or "root", and SelfResponse's commenter is null when
 * absent.
 */
package yo.comments.api.commento.model

import kotlinx.serialization.Serializable

@Serializable
class CommonResponse(val success: Boolean = false, val message: String? = null)

@Serializable
class DeleteCommentResponse(val success: Boolean = false, val message: String? = null)

@Serializable
class NewTokenResponse(val success: Boolean = false, val commenterToken: String? = null)

@Serializable
class NewCommentResponse(val success: Boolean = false, val commentHex: String = "", val html: String = "")

@Serializable
class ContextResponse(val rootParentHex: String = "root")

@Serializable
class SelfResponse(val commenter: Commenter? = null)
