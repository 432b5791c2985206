/*
 * Builds the real services on one RPC client and one credential file, both under the given app
 * data folder. The session store, user management and space service share that client and
 * credential store, so a login made through one is seen by the others. close stops the sync passes
 * and the RPC threads.
 */
package quarivia.context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.user.frontend.CredentialStore
import quarivia.core.user.frontend.SessionStore
import quarivia.core.user.frontend.UserManagement
import quarivia.core.util.rpc.ApiState
import quarivia.core.util.rpc.RpcClient
import quarivia.sync.SyncEngineManager
import quarivia.sync.syncconnection.SyncConnectionManager

/**
 * The app context against the Quarivia backend, keeping its stores in the app data folder.
 */
class CloudAppContext(appDataFolder: AppDataFolder) : AppContext, AutoCloseable {
    /**
     * Kotlin initialises properties in declaration order, so the settings must come before the RPC
     * client that reads backendUrl.
     */
    override val applicationProperties = ApplicationProperties.load()
    private val rpcClient = RpcClient(applicationProperties.backendUrl)
    /**
     * With a SupervisorJob one failing sync pass does not cancel the others; IO suits the blocking
     * folder walks.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override val credentialStore = CredentialStore(appDataFolder.path.resolve("credentials.json"))
    /**
     * Shares the credential store with user management, so a login stored there lets this store
     * restore the session.
     */
    override val sessionStore = SessionStore(rpcClient, credentialStore)
    override val userManagement = UserManagement(rpcClient, credentialStore)
    override val spaceFrontendService = SpaceFrontendService(rpcClient, sessionStore)
    override val syncConnectionManager = SyncConnectionManager(appDataFolder.path.resolve("sync-connections.json"))
    override val syncEngineManager = SyncEngineManager(syncScope)
    override val apiStateEventBus: Flow<ApiState> = rpcClient.apiStateEventBus

    /**
     * Sync passes are cancelled first, then the RPC executor stops; a pass still running would
     * otherwise keep sending events.
     */
    override fun close() {
        syncScope.cancel()
        rpcClient.close()
    }
}
