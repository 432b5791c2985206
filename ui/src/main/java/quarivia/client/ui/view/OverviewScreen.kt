/*
 * Renders the client's main screen: a Scaffold whose content lists sync connections while the API
 * is reachable and falls back to OfflineView when it is not. A drawer holds feedback text, version
 * lines and a shutdown button. Every user action goes through Dispatcher extension calls, and the
 * suspending ones are launched in the composition's coroutine scope. Delete and shutdown first set
 * one of two local state holders, confirmDelete or confirmShutdown. Those holders drive the
 * confirmation dialogs drawn after the Scaffold, which run the real action. main shows the screen
 * through preview with sample arguments.
 */
package quarivia.client.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.DrawerValue
import androidx.compose.material.ExtendedFloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.rememberDrawerState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import quarivia.client.ui.action.deleteSyncConnection
import quarivia.client.ui.action.requestShutdown
import quarivia.client.ui.action.setActiveScreen
import quarivia.client.ui.action.setSyncConnectionEnabled
import quarivia.client.ui.common.H1
import quarivia.client.ui.common.H2
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.client.ui.util.preview
import quarivia.client.util.HostInfo
import quarivia.core.util.rpc.ApiState

/**
 * Top-level value, read once when this file's class loads, so every recomposition reuses the same
 * list in the drawer.
 */
private val versionInfos: List<String> = HostInfo.clientInfos

@Composable
fun OverviewScreen(
    syncConnections: List<SyncConnectionState>,
    trayIconWorking: Boolean,
    apiState: ApiState,
    dispatcher: Dispatcher) {

    // The drawer starts closed, and the same state object goes to the Scaffold and to
    // overviewScreenNavigationIcon.
    val scaffoldState = rememberScaffoldState(rememberDrawerState(DrawerValue.Closed))
    // The scope is tied to this composition and lets plain click lambdas start the suspending
    // dispatcher calls.
    val coroutineScope = rememberCoroutineScope()
    // Null means no delete dialog. Storing a connection opens the dialog for that connection, and
    // the holder itself is later passed to deleteSyncConnection.
    val confirmDelete = remember { mutableStateOf(null as SyncConnectionState?) }
    // True while the shutdown confirmation dialog is visible.
    val confirmShutdown = remember { mutableStateOf(false) }


    Scaffold(
        scaffoldState = scaffoldState,
        topBar = { TopAppBar(
            title = { Text("QuariVia") },
            navigationIcon = { overviewScreenNavigationIcon(coroutineScope, scaffoldState) }) },
        bottomBar = { Column {
            // The warning row appears only when the tray icon failed, and the surrounding Column
            // is otherwise empty.
            if (!trayIconWorking) Row(
                Modifier.fillMaxWidth().padding(4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top) {
                Icon(Icons.Default.Warning, null)
                Text("The tray icon is not working - app cannot run in background")
            }
        } },
        floatingActionButton = {
            if (apiState != ApiState.UNREACHABLE) ExtendedFloatingActionButton(
                text = { Text("Add Sync Connection") },
                onClick = remember(dispatcher) { { dispatcher.setActiveScreen(ActiveScreen.ADD_SYNC_CON) } },
                icon = { Icon(Icons.Default.Add, "Add Sync Configuration") })
        },
        drawerContent = {
            Column(modifier = Modifier.width(300.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                H1("Main menu")

                Column {
                    Text("Feedback", fontWeight = FontWeight.Bold)
                    Text("Do you have feedback for us? Please email us to support@company.example")
                }

                Column {
                    Text("Version", fontWeight = FontWeight.Bold)
                    versionInfos.forEach { Text(it) }
                }

                // A weight of 1 takes up all the free height, pushing the shutdown button to the
                // bottom of the drawer.
                Spacer(Modifier.weight(1.0f))

                // This button only raises the confirmation flag; requestShutdown runs from the
                // dialog.
                Button(
                    onClick = remember { { confirmShutdown.value = true } },
                    modifier = Modifier.align(Alignment.Start).padding(12.dp),
                    content = { Text("Shutdown QuariVia") })
            }
        },
        content = {
            if (apiState != ApiState.UNREACHABLE)
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                    // The index only decides where dividers go, so each gap between rows gets one:
                    // with three connections, dividers follow indexes 0 and 1 but not 2.
                    syncConnections.forEachIndexed { index: Int, sc: SyncConnectionState ->
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            val enabled = sc.syncConnection.enabled
                            // The switch shows the stored enabled flag, and its handler launches
                            // setSyncConnectionEnabled with sc. The lambda is remembered per
                            // scope, dispatcher and sc, so a changed connection state gets a new
                            // handler.
                            Switch(
                                checked = enabled,
                                onCheckedChange = remember(coroutineScope, dispatcher, sc) { { newValue ->
                                    coroutineScope.launch { dispatcher.setSyncConnectionEnabled(sc) }
                                } })

                            // Weight 1 lets the text column take the width left between the switch
                            // and the delete button.
                            Column(Modifier.weight(1.0f).padding(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                H2(sc.syncConnection.localDir.toString())
                                Text(sc.status)
                                // The remote path line is skipped when spaceDir is empty.
                                if (sc.syncConnection.spaceDir.isNotEmpty()) Text("Remote path: ${sc.syncConnection.spaceDir}")
                                // The selection line appears only when the selection text differs
                                // from this fixed pattern literal.
                                if (sc.syncConnection.selection != "+**,-.**,-**/.**,-**/*.tmp") Text("Selection: ${sc.syncConnection.selection}")
                            }

                            // The delete icon only stores sc for confirmation, so nothing is
                            // removed until Yes is pressed.
                            IconButton(
                                onClick = remember(sc) { { confirmDelete.value = sc } },
                                content = { Icon(Icons.Default.Delete, "Delete Sync Configuration") })
                        }

                        if (index < syncConnections.size - 1) Divider()
                    }
                }
            else OfflineView(dispatcher)
        })

    // The dialog stays up as long as a connection is stored. Yes launches deleteSyncConnection
    // with both the connection and the holder, so clearing the dialog after a delete is left to
    // that call. No and dismiss reset the holder to null right away.
    confirmDelete.value?.let { sc ->
        AlertDialog(
            onDismissRequest = remember { { confirmDelete.value = null } },
            confirmButton = { TextButton(
                content = { Text("Yes") },
                onClick = remember(coroutineScope, dispatcher, sc) { { coroutineScope.launch { dispatcher.deleteSyncConnection(
                    sc,
                    confirmDeleteIfNull = confirmDelete) }} })  },
            dismissButton = { Button(
                content = { Text("No") },
                onClick = remember { { confirmDelete.value = null } })
            },
            modifier = Modifier.width(300.dp),
            title = { Text("Delete Sync Connection") },
            text = { Text("Are you sure you want to delete the sync connection for ${sc.syncConnection.localDir}?") })
    }

    if (confirmShutdown.value) {
        // Yes clears the flag before requestShutdown, so the dialog closes even though the call's
        // result is not awaited here.
        AlertDialog(
            onDismissRequest = remember { { confirmShutdown.value = false } },
            confirmButton = { TextButton(
                content = { Text("Yes") },
                onClick = remember(dispatcher) { { confirmShutdown.value = false ; dispatcher.requestShutdown() } }) },
            dismissButton = { Button(
                content = { Text("No") },
                onClick = remember { { confirmShutdown.value = false } })
            },
            modifier = Modifier.width(300.dp),
            title = { Text("Shutdown QuariVia") },
            text = { Text("Are you sure you want to shutdown the QuariVia client?") })
    }
}

/**
 * The preview uses a reachable API, a failing tray icon and no connections, so it shows the
 * warning row, the add button and an empty list.
 */
fun main() = preview {
    OverviewScreen(
        apiState = ApiState.OKAY,
        trayIconWorking = false,
        syncConnections = emptyList(),
        dispatcher = Dispatcher())
}
