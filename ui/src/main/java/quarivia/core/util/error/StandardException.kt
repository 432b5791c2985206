package quarivia.core.util.error

/**
 * A failure with a message meant for the user in [details].
 */
open class StandardException(val details: String?, cause: Throwable? = null) : Exception(details, cause)

/**
 * The backend could not be reached.
 */
class UnavailableException(details: String, cause: Throwable? = null) : StandardException(details, cause)
