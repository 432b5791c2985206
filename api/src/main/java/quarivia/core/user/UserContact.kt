package quarivia.core.user

import kotlinx.serialization.Serializable

/**
 * Contact details given at registration.
 */
@Serializable
data class UserContact(
    val firstName: String,
    val lastName: String,
)
