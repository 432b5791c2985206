package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable

/**
 * A remote storage space of an account; sync connections point into one by its id.
 */
@Serializable
data class Space(
    val id: Int,
    val name: String,
    val defaultSpace: Boolean,
    val createdAutomatically: Boolean,
)

@Serializable
data class CreateSpaceRequest(
    val defaultSpace: Boolean,
    val createdAutomatically: Boolean,
)
