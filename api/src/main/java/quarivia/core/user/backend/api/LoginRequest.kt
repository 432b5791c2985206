package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)

/**
 * Answer to a login or a session restore; the token authorises the later calls.
 */
@Serializable
data class UserSession(
    val email: String,
    val token: String,
)
