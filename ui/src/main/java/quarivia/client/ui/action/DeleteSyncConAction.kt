/*
 * Deletes one sync connection: its engine is disabled, the connection is removed from the manager,
 * and UI state drops it and shows the connection list.
 */
package quarivia.client.ui.action

import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext

data class DeleteSyncConAction(private val sc: SyncConnectionState) : UiAction {

    override suspend fun execute(appContext: AppContext, dispatcher: Dispatcher) {
        appContext.syncEngineManager.getOrCreate(sc.syncConnection).setEnabled(false)
        appContext.syncConnectionManager.removeSyncConnection(sc.syncConnection.id)
        // Filters by id rather than by object, and labels the update with this data class's
        // toString().
        dispatcher.updateState(toString()) { it.copy(syncConnections = it.syncConnections.filter { s -> s.syncConnection.id != sc.syncConnection.id }, activeScreen = ActiveScreen.LIST_SYNC_CONS) }
    }

}
