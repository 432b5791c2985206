package quarivia.core.user.frontend

import quarivia.core.user.backend.api.UserSession
import quarivia.core.util.error.StandardException
import quarivia.core.util.error.UnavailableException
import quarivia.core.util.rpc.RpcClient

class SessionStore(private val rpcClient: RpcClient, private val credentialStore: CredentialStore) {
    @Volatile
    private var session: UserSession? = null

    fun setSession(session: UserSession) {
        this.session = session
    }

    /**
     * The current session, else one restored from the stored token; null when there is none or the
     * backend rejects the token. Throws [UnavailableException] when the backend cannot be reached.
     */
    suspend fun getSessionOrNull(): UserSession? {
        session?.let { return it }
        val credentials = credentialStore.getLoginCredentialsOrNull() ?: return null
        return try {
            rpcClient.get<UserSession>("/user/session", credentials.token).also { session = it }
        } catch (e: UnavailableException) {
            throw e
        } catch (e: StandardException) {
            credentialStore.clear()
            null
        }
    }
}
