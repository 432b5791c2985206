/*
 * Groups the UI's state-changing helpers as extensions on Dispatcher. The non-suspending ones pass
 * updateState a label and a lambda that copies the state with one or two fields replaced. The
 * suspending ones hand an action object to runUiAction.
 */
package quarivia.client.ui.action

import androidx.compose.runtime.MutableState
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.WorldState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.core.util.rpc.ApiState

fun Dispatcher.setApiState(apiState: ApiState) {
    updateState("Set apiState = $apiState") {
        copy(apiState = apiState)
    }
}

fun Dispatcher.setLoggedIn(loggedIn: Boolean) {
    // The label embeds the new value, so setLoggedIn(true) is recorded as "Set loggedIn = true".
    updateState("Set loggedIn = $loggedIn") {
        copy(loggedIn = loggedIn)
    }
}

fun Dispatcher.setActiveScreen(activeScreen: ActiveScreen) {
    updateState("Set activeScreen = $activeScreen") {
        copy(activeScreen = activeScreen)
    }
}

fun Dispatcher.requestShutdown() {
    updateState("requestShutdown") {
        // Clears the active screen as well, so no screen stays open once shutdown is requested.
        copy(activeScreen = ActiveScreen.NONE, shutdownRequested = true)
    }
}

fun Dispatcher.closeMgmtUi() {
    updateState("closeMgmtUi") {
        copy(activeScreen = ActiveScreen.NONE)
    }
}

/**
 * Suspending because it runs a UI action; the other helpers only update state.
 */
suspend fun Dispatcher.openMgmtUi() {
    runUiAction(OpenMgmtUiAction())
}

suspend fun Dispatcher.setSyncConnectionEnabled(sc: SyncConnectionState) {
    // Sends the inverse of the connection's current flag, so this toggles: an enabled connection
    // is sent false.
    runUiAction(UpdateSyncConnectionAction(sc.syncConnection.id, !sc.syncConnection.enabled))
}

suspend fun Dispatcher.deleteSyncConnection(sc: SyncConnectionState, confirmDeleteIfNull: MutableState<SyncConnectionState?>) {
    runUiAction(DeleteSyncConAction(sc))
    // Clearing happens only after runUiAction returns; if it throws, the pending confirmation
    // stays set.
    confirmDeleteIfNull.value = null
}
