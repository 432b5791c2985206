/*
 * Sets a sync connection's enabled flag through the sync connection manager, then swaps the
 * returned connection into the matching entry of the world state's connection list.
 */
package quarivia.client.ui.action

import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.WorldState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext

data class UpdateSyncConnectionAction(private val syncConId: Int, private val enabled: Boolean) : UiAction {
    override suspend fun execute(appContext: AppContext, dispatcher: Dispatcher) {
        // State is updated from the connection the manager returns, so the list shows what it
        // stored, not a local edit.
        val newSyncCon = appContext.syncConnectionManager.modifySyncConnection(
            syncConId,
            enabled = enabled
        )
        // The data class's generated toString, which includes the id and flag, labels this state
        // update.
        dispatcher.updateState(this.toString()) { ws: WorldState ->
            ws.copy(
                syncConnections = ws.syncConnections.map { scs: SyncConnectionState ->
                    if (scs.syncConnection.id == syncConId) {
                        // copy keeps the entry's other state fields. If no id matches, the list is
                        // left unchanged.
                        scs.copy(syncConnection = newSyncCon)
                    } else {
                        scs
                    }
                }
            )
        }
    }
}
