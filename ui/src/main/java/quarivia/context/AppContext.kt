/*
 * The set of services that actions and the command line work through: settings, stored login,
 * session, spaces, sync connections, sync engines and the backend's reachability.
 */
package quarivia.context

import kotlinx.coroutines.flow.Flow
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.user.frontend.CredentialStore
import quarivia.core.user.frontend.SessionStore
import quarivia.core.user.frontend.UserManagement
import quarivia.core.util.rpc.ApiState
import quarivia.sync.SyncEngineManager
import quarivia.sync.syncconnection.SyncConnectionManager

/**
 * The services every action reaches the backend and the local stores through.
 */
interface AppContext {
    val applicationProperties: ApplicationProperties
    val credentialStore: CredentialStore
    val sessionStore: SessionStore
    val userManagement: UserManagement
    val spaceFrontendService: SpaceFrontendService
    val syncConnectionManager: SyncConnectionManager
    val syncEngineManager: SyncEngineManager
    /**
     * In CloudAppContext this is the RPC client's state flow, so a new collector gets the latest
     * OKAY or UNREACHABLE at once.
     */
    val apiStateEventBus: Flow<ApiState>
}
