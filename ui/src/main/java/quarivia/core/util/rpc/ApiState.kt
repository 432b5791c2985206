package quarivia.core.util.rpc

/**
 * Whether the backend answered the last call.
 */
enum class ApiState {
    OKAY,
    UNREACHABLE,
}
