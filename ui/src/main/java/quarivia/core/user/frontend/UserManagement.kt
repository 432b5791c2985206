/*
 * Logs in against the backend and keeps the resulting token for later restarts.
 */
package quarivia.core.user.frontend

import quarivia.core.user.backend.api.LoginRequest
import quarivia.core.user.backend.api.UserSession
import quarivia.core.util.rpc.RpcClient

class UserManagement(private val rpcClient: RpcClient, private val credentialStore: CredentialStore) {
    /**
     * The backend checks the password; on success the login is stored.
     */
    suspend fun login(email: String, password: String): UserSession {
        // No token yet, so none is sent; a rejected password throws from the RPC client before
        // anything is stored.
        val session = rpcClient.post<LoginRequest, UserSession>("/user/login", LoginRequest(email, password), null)
        // Stores the email as the backend returned it, next to the new token.
        credentialStore.store(LoginCredentials(session.email, session.token))
        return session
    }
}
