/*
 * Picks what the management window shows from the world state's active screen, inside a Material
 * theme. Each screen gets the dispatcher and the parts of the state it reads. The add screen is
 * the only one that waits on the session: until it is ready, the backend's reachability decides
 * between an offline view and a spinner.
 */
package quarivia.client.ui.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.awt.Window
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.WorldState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.core.util.rpc.ApiState

/**
 * The screen that the state asks for. The add screen needs the account's spaces, so until the
 * session is ready it gives way to OfflineView or a progress indicator.
 */
@Composable
fun RootScreen(dispatcher: Dispatcher, state: WorldState, getWindow: () -> Window) = MaterialTheme {
    when (state.activeScreen) {
        // NONE draws nothing, which leaves the themed window empty.
        ActiveScreen.NONE -> {}
        ActiveScreen.LOGIN -> LoginScreen(dispatcher)
        ActiveScreen.LIST_SYNC_CONS -> OverviewScreen(state.syncConnections, state.trayIconWorking, state.apiState, dispatcher)
        ActiveScreen.ADD_SYNC_CON -> when {
            // A return screen is passed only when there are connections to list; with none it is
            // null.
            state.sessionReady -> AddSyncConScreen(
                account = state.accountState,
                cancelScreen = if (state.syncConnections.isNotEmpty()) ActiveScreen.LIST_SYNC_CONS else null,
                dispatcher = dispatcher,
                getWindow = getWindow,
            )
            // Checked only while the session is not ready; an OKAY API state keeps the spinner
            // showing.
            state.apiState == ApiState.UNREACHABLE -> OfflineView(dispatcher)
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
    }
}
