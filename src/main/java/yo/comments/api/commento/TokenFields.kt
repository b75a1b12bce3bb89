package yo.comments.api.commento

import kotlinx.serialization.Serializable

/** The claims of an id token's payload that IdTokenParser decodes; unknown claims are ignored. */
@Serializable
class TokenFields
