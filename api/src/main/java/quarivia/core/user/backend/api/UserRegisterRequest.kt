/*
 * Bundles the registration fields, namely credentials, captcha response, Base64 key strings, an
 * optional partner code, contact and plan id, into one serializable value.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable
import quarivia.core.user.UserContact

/**
 * Under default kotlinx.serialization settings, partnerCode has no default, so it must appear even
 * when null.
 */
@Serializable
data class UserRegisterRequest(
    val email: String,
    val passwordHash: String,
    val captchaResponse: String,
    val publicKeyBase64: String,
    val privateKeyEncryptedBase64: String,
    val partnerCode: String?,
    val contact: UserContact,
    val planId: Int,
)
