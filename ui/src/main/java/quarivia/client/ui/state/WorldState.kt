/*
 * Immutable snapshot of the client UI state: account data, API state, sync connections with their
 * current events, the visible screen and lifecycle flags.
 */
package quarivia.client.ui.state

import quarivia.core.space.backend.api.Space
import quarivia.core.util.rpc.ApiState
import quarivia.sync.SyncEngineEvent
import quarivia.sync.syncconnection.SyncConnection

data class WorldState(
    val accountState: AccountState,
    val apiState: ApiState,
    val syncConnections: List<SyncConnectionState>,
    val activeScreen: ActiveScreen,
    val loggedIn: Boolean,
    val shutdownRequested: Boolean,
    val trayIconWorking: Boolean = true,
    val sessionReady: Boolean = false,
)

data class AccountState(
    val licenseInfos: List<String> = listOf(),
    val spaces: List<Space> = listOf(),
)

enum class ActiveScreen {
    NONE,
    LOGIN,
    ADD_SYNC_CON,
    LIST_SYNC_CONS,
}

data class SyncConnectionState(
    val syncConnection: SyncConnection,
    val currentSyncEvent: SyncEngineEvent? = null,
) {
    /**
     * The current event when there is one, else whether the connection is disabled or up to date.
     */
    val status: String
        get() = when {
            // An event overrides the disabled state; its action text and path are joined by a
            // space, leaving out whichever is null, so "Uploading" and "a.txt" give "Uploading
            // a.txt".
            currentSyncEvent != null -> listOfNotNull(currentSyncEvent.action.text, currentSyncEvent.path).joinToString(" ")
            !syncConnection.enabled -> "Disabled"
            else -> "Up to date"
        }
}
