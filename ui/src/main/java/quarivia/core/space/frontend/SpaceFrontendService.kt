/*
 * Lists, creates and loads spaces through the backend. Each call first gets a session token from
 * the session store.
 */
package quarivia.core.space.frontend

import quarivia.core.space.backend.api.CreateSpaceRequest
import quarivia.core.space.backend.api.Space
import quarivia.core.user.frontend.SessionStore
import quarivia.core.util.error.StandardException
import quarivia.core.util.rpc.RpcClient

/**
 * The spaces of the logged-in account.
 */
class SpaceFrontendService(private val rpcClient: RpcClient, private val sessionStore: SessionStore) {
    suspend fun listSpaces(): List<Space> = rpcClient.get("/spaces", token())

    suspend fun createSpace(defaultSpace: Boolean, createdAutomatically: Boolean): Space =
        rpcClient.post("/spaces", CreateSpaceRequest(defaultSpace, createdAutomatically), token())

    /**
     * For id 7 this sends GET /spaces/7.
     */
    suspend fun loadSpace(id: Int): Space = rpcClient.get("/spaces/$id", token())

    /**
     * getSessionOrNull may restore the session from the stored token and throws
     * UnavailableException when the backend is down; with no session at all this throws Not logged
     * in.
     */
    private suspend fun token(): String =
        (sessionStore.getSessionOrNull() ?: throw StandardException("Not logged in")).token
}
