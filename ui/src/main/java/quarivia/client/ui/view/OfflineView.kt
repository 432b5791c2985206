/*
 * Full-screen notice that the backend cannot be reached, with a Retry button that runs a new
 * InitSessionAction through the dispatcher.
 */
package quarivia.client.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import quarivia.client.ui.action.InitSessionAction
import quarivia.client.ui.state.dispatcher.Dispatcher

@Composable
fun OfflineView(dispatcher: Dispatcher) {
    val coroutineScope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("The Quarivia backend cannot be reached right now.")
        // Each click launches a separate action in the view's composition scope, which is
        // cancelled when the view leaves the composition; repeated clicks can run several at once.
        Button(onClick = { coroutineScope.launch { dispatcher.runUiAction(InitSessionAction()) } }) { Text("Retry") }
    }
}
