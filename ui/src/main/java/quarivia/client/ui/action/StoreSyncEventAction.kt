/*
 * Records a sync engine event against one sync connection in the UI state. Any event other than
 * SYNC_COMPLETED becomes that connection's currentSyncEvent. SYNC_COMPLETED leaves the state as it
 * is and instead launches a coroutine in the given scope that clears the shown event four seconds
 * later. Connections with other ids are passed through untouched.
 */
package quarivia.client.ui.action

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext
import quarivia.sync.SyncEngineAction
import quarivia.sync.SyncEngineEvent

data class StoreSyncEventAction(
    private val syncEvent: SyncEngineEvent,
    val syncConId: Int,
    private val coroutineScope: CoroutineScope
) : UiAction {

    override suspend fun execute(appContext: AppContext, dispatcher: Dispatcher) {
        dispatcher.updateState(this.toString()) {
            it.copy(
                syncConnections = it.syncConnections.map { syncConState ->
                    when (syncConState.syncConnection.id) {
                        syncConId -> mutateSyncConState(syncConState, dispatcher)
                        else -> syncConState
                    }
                }
            )
        }
    }

    private fun mutateSyncConState(
        oldState: SyncConnectionState,
        dispatcher: Dispatcher
    ): SyncConnectionState {
        var newState = oldState

        if (syncEvent.action != SyncEngineAction.SYNC_COMPLETED) {
            newState = oldState.copy(currentSyncEvent = syncEvent)
        } else {
            // With no current event there is nothing to clear, so no reset is scheduled.
            if (oldState.currentSyncEvent != null) {
                // newSyncEvent is the event _before_ SYNC_COMPLETED; thus the non-optional state
                scheduledReset(oldState.currentSyncEvent, dispatcher)
            }
        }

        return newState
    }

    private fun scheduledReset(newSyncEvent: SyncEngineEvent, dispatcher: Dispatcher) {
        // The reset coroutine runs in coroutineScope, so cancelling that scope also drops any
        // pending reset.
        coroutineScope.launch(CoroutineName("currentEvent-reset")) {
            delay(4000)
            dispatcher.updateState("Reset sync event") {
                it.copy(
                    syncConnections = it.syncConnections.map { syncState ->
                        val connectionMatches = syncState.syncConnection.id == syncConId
                        // The reset clears only the event seen at completion: if event A was shown
                        // when SYNC_COMPLETED came and event B arrived within the 4000 ms, B stays
                        // shown.
                        val eventsMatch = syncState.currentSyncEvent == newSyncEvent
                        if(connectionMatches && eventsMatch) {
                            syncState.copy(currentSyncEvent = null)
                        } else {
                            syncState
                        }
                    }
                )
            }
        }
    }
}
