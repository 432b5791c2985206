package quarivia.core.util.rpc

import kotlinx.serialization.Serializable

/**
 * Body of every error answer of the backend.
 */
@Serializable
data class ErrorAnswer(val message: String)
